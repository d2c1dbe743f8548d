/*
 * Opens links from the app: a link that a non-browser app handles goes to that app, otherwise it
 * opens in a Chrome Custom Tab built on the session from the shared VTTabSessionHandler.
 * initialize should run first, since it stores the context, host and log sink and starts the
 * service bind. Each VTCustomTab instance then points the shared connection and callback listener
 * at its own listener, so the most recently constructed instance receives connection and
 * navigation events. Failures in openUrl reach the listener as strings beginning with error:.
 */
package com.telvitro.lib.chrome;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VTCustomTab {
    /**
     * Static, so one builder, with its toolbar color, is shared by all instances and reused across
     * calls.
     */
    private static CustomTabsIntent.Builder _builder;
    private static CustomTabsIntent tabsIntent;
    private static CustomTabsSession _session;
    public static Context context;
    public static String hostname;
    public static VTTabSessionHandler SessionHandler;
    public static ValueCallback<String> logCallback;

    ValueCallback<String> _listener = null;

    public static void initialize(Context context, ValueCallback<String> logCallback, String hostname) {
        VTCustomTab.context = context;
        VTCustomTab.hostname = hostname;
        VTCustomTab.SessionHandler = new VTTabSessionHandler(VTCustomTab.context, false);
        VTCustomTab.logCallback = logCallback;
    }

    public static void log(String data){
        if (logCallback == null) {
            return;
        }

        logCallback.onReceiveValue(data);
    }

    public VTCustomTab(ValueCallback<String> listener) {
        setTabListener(listener);
    }

    /**
     * Until the service has connected this returns without change, so the builder keeps whatever a
     * previous call left; a first call makes the builder with no session.
     */
    private void setUp(String uri) {
        log("** setup");
        if (SessionHandler.tabsServiceWrapper.client == null && VTCustomTab._builder != null) return;
        VTCustomTab._session = SessionHandler.tabsServiceWrapper.session;

        // reuse the builder, only attaching the current session
        if (VTCustomTab._builder == null) {
            VTCustomTab._builder = new CustomTabsIntent.Builder(VTCustomTab._session);

            VTCustomTab._builder.setToolbarColor(Color.parseColor("#081C2B"));
        }
        else {
            // setSession replaces the session on the existing builder, so the next build ties the
            // tab to the connected service.
            VTCustomTab._builder.setSession(_session);
        }

        log("** session and builder created **");
    }

    private void setTabListener(ValueCallback<String> listener) {
        _listener = listener;

        if (VTCustomTab.SessionHandler == null) {
            VTCustomTab.SessionHandler = new VTTabSessionHandler(VTCustomTab.context, false);
            log("created session handler");
        }

        SessionHandler.tabsServiceWrapper.set_listener(_listener);
        SessionHandler.tabCallbackListener.set_listener(_listener);

        log("listener set on serviceWrapper and CallbackListener");
    }

    public void openUrl(String uri) {
        setUp(uri);

        // a non-browser app that handles the link takes precedence over the custom tab
        if (VTCustomTab.launchNativeApi(context, Uri.parse(uri))) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        try {
            // Chrome is looked up by package name because the session is bound to that package; a
            // missing package lands in the catch and a disabled one in the else, each reported
            // with the URL-encoded uri, e.g. error:chrome-not-installed:https%3A%2F%2Fa.b%2Fx.
            ApplicationInfo info = pm.getApplicationInfo(VTTabSessionHandler.CHROME, 0);
            if (info.enabled) {
                tabsIntent = VTCustomTab._builder.build();

                tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                        Uri.parse("android-app://" + context.getPackageName()));

                // The launch may come from a non-activity context, which needs a new task;
                // reorder-to-front brings an already running instance forward instead of stacking
                // another.
                tabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                tabsIntent.launchUrl(context, Uri.parse(uri));
            } else {
                _listener.onReceiveValue("error:chrome-not-enabled:" + URLEncoder.encode(uri));
            }
        } catch (PackageManager.NameNotFoundException e) {
            _listener.onReceiveValue("error:chrome-not-installed:" + URLEncoder.encode(uri));
        }
    }

    // opens the uri in an installed app that handles it, excluding plain browsers
    static boolean launchNativeApi(Context context, Uri uri) {
        PackageManager pm = context.getPackageManager();
        // Browsers are found by resolving a bare http URL with an empty host; any handler of the
        // real uri that is not among them counts as a native app.
        Set<String> browserPackages = extractPackageNames(pm.queryIntentActivities(
                new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts(
                        "http",
                        "",
                        null
                )), 0
        ));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        Set<String> packages = extractPackageNames(pm.queryIntentActivities(intent, 0));
        packages.removeAll(browserPackages);
        if (packages.isEmpty()) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With at least one native handler left, the unrestricted intent is started, and the
        // system resolves which app opens it.
        context.startActivity(intent);
        return true;
    }

    private static Set<String> extractPackageNames(List<ResolveInfo> resolveInfos) {
        Set<String> result = new HashSet<>();
        // A set collapses packages that contribute several activities; an empty list gives an
        // empty set.
        for (int i = 0; i < resolveInfos.size(); i++) {
            result.add(resolveInfos.get(i).activityInfo.packageName);
        }
        return result;
    }
}
