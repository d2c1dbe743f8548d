/*
 * Tests VTCustomTab against ChromeTabsService answering the Custom Tabs bind for
 * com.android.chrome. Before each test the service is installed, the library is initialized with a
 * base URL, a tab is made, and the main looper is idled so the connection is delivered. The
 * connect message that results is always messages[0], so later checks read from index 1. Launches
 * are read from the application shadow, and whether Chrome is present is set per test with
 * installPackage.
 */
package com.telvitro.lib.chrome;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.chrome.ChromeTabsService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in answers for com.android.chrome's Custom Tabs service. */
@RunWith(RobolectricTestRunner.class)
public class VTCustomTabTest {
    /**
     * The space and query make the encoded form differ from the URL: ENCODED is its
     * form-urlencoded form, with ':' and '/' as %3A and %2F and the space as '+'.
     */
    private static final String URL = "https://bank.example/login?a=b c";
    private static final String ENCODED = "https%3A%2F%2Fbank.example%2Flogin%3Fa%3Db+c";

    /**
     * messages collects what the tab's listener gets, and log collects what initialize's logger
     * gets.
     */
    private final List<String> messages = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private Application app;
    private ChromeTabsService chrome;
    private ShadowApplication shadowApp;
    private VTCustomTab tab;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Installed before initialize so that the bind initialize makes is answered by this
        // service.
        chrome = ChromeTabsService.install(app);
        VTCustomTab.initialize(app, log::add, "https://bank.example");
        tab = new VTCustomTab(messages::add);
        // Service connections are posted to the main looper, so nothing is connected until it is
        // idled.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectionPrefetchesLoginAndForwardsNavigation() {
        // The connect message names the component the bind resolved to, with its slash escaped by
        // the JSON encoding.
        assertEquals("connect: {\"name\":\"com.android.chrome\\/stubs.chrome.ChromeTabsService\"}", messages.get(0));
        assertNotNull(chrome.session);
        // On connecting, the library asks for the base URL plus /login and /login/institution to
        // be prefetched, in that order.
        assertEquals(List.of(Uri.parse("https://bank.example/login"), Uri.parse("https://bank.example/login/institution")),
                chrome.launchUrls);
        // ChromeTabsService reports every relationship as not validated, and the logger gets the
        // origin, the result and the extras.
        assertTrue(log.contains("validation: https://bank.example - false\n-extras:\n{}"));

        Bundle extras = new Bundle();
        extras.putString("url", "https://bank.example/home");
        chrome.sendNavigation(2, extras);
        chrome.sendNavigation(6, null);
        shadowOf(getMainLooper()).idle();

        // Event 2 is forwarded as nav with its extras turned into a JSON string inside the JSON,
        // so the url's slashes are escaped twice; event 6 is forwarded as close with no extras.
        assertEquals(List.of("nav:{\"navigationEvent\":2,\"extras\":\"{\\\"url\\\":\\\"https:\\\\\\/\\\\\\/bank.example\\\\\\/home\\\"}\"}",
                "close:{\"navigationEvent\":6}"), messages.subList(1, 3));

        // Initializing again with a null base URL still leaves the static service wrapper with a
        // client once the looper idles.
        VTCustomTab.initialize(app, log::add, null);
        shadowOf(getMainLooper()).idle();
        assertNotNull(VTCustomTab.SessionHandler.tabsServiceWrapper.client);
    }

    @Test
    public void openUrlLaunchesTabInEnabledChrome() throws Exception {
        ChromeTabsService.installPackage(app, true);
        // a tab opened before the service connects has no session
        Field builder = VTCustomTab.class.getDeclaredField("_builder");
        builder.setAccessible(true);
        // _builder is a private static field, so reflection with setAccessible is needed to clear
        // it; after initialize runs again, the next openUrl happens before the looper idles.
        builder.set(null, null);
        VTCustomTab.initialize(app, log::add, "https://bank.example");
        tab.openUrl(URL);
        assertNull(shadowApp.getNextStartedActivity().getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        // Idling delivers the new connection, so the second open carries the session binder.
        shadowOf(getMainLooper()).idle();
        tab.openUrl(URL);

        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL), intent.getData());
        assertEquals(ChromeTabsService.PACKAGE, intent.getPackage());
        assertNotNull(intent.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));
        // The referrer names this app through an android-app URI, and the flags have to be exactly
        // NEW_TASK and REORDER_TO_FRONT.
        assertEquals(Uri.parse("android-app://" + app.getPackageName()), intent.getParcelableExtra(Intent.EXTRA_REFERRER));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        assertEquals(Color.parseColor("#081C2B"), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
    }

    @Test
    public void openUrlReportsDisabledOrMissingChrome() {
        // No com.android.chrome package is installed yet, so the first open reports
        // chrome-not-installed; the second comes after Chrome is installed but disabled.
        tab.openUrl(URL);
        ChromeTabsService.installPackage(app, false);
        tab.openUrl(URL);

        // Each error names its cause and carries the encoded URL, and neither open starts an
        // activity.
        assertEquals(List.of("error:chrome-not-installed:" + ENCODED, "error:chrome-not-enabled:" + ENCODED),
                messages.subList(1, 3));
        assertNull(shadowApp.getNextStartedActivity());
    }

    /**
     * Builds a resolve result that names its app only through activityInfo.packageName.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }

    @Test
    public void openUrlStartsNonBrowserAppThatHandlesIt() {
        ChromeTabsService.installPackage(app, true);
        // as on a device, each match names its app in activityInfo and leaves resolvePackageName null
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // web asks which apps open any http link, and link asks which apps open this URL;
        // org.browser answers both, so it counts as a browser, while com.bank.app answers only the
        // link.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).addCategory(Intent.CATEGORY_BROWSABLE);
        pm.addResolveInfoForIntent(web, handler("org.browser"));
        pm.addResolveInfoForIntent(link, handler("org.browser"));
        pm.addResolveInfoForIntent(link, handler("com.bank.app"));
        tab.openUrl(URL);

        // The link is started as a plain view Intent with no package, so the system picks the app,
        // and no second launch follows for Chrome.
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Uri.parse(URL), intent.getData());
        assertNull(intent.getPackage());
        assertNull(shadowApp.getNextStartedActivity());
    }
}
