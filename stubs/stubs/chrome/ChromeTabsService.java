/*
 * Stand-in for Chrome's Custom Tabs service, for tests and the example only (not in the library's
 * jar). Robolectric has no Chrome: install() binds this service as the one that com.android.chrome
 * answers the Custom Tabs connection with. The served CustomTabsService does the binder work.
 */
package stubs.chrome;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class ChromeTabsService extends CustomTabsService {
    public static final String PACKAGE = "com.android.chrome";

    public CustomTabsSessionToken session;
    public final List<Uri> launchUrls = new ArrayList<>();

    /** Makes the service and answers binds to com.android.chrome's Custom Tabs action with it. */
    public static ChromeTabsService install(Application application) {
        ChromeTabsService service = Robolectric.setupService(ChromeTabsService.class);
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, ChromeTabsService.class.getName()), service.onBind(bind));
        return service;
    }

    /** Installs a com.android.chrome package in Robolectric's package manager. */
    public static void installPackage(Application application, boolean enabled) {
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = PACKAGE;
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = PACKAGE;
        chrome.applicationInfo.enabled = enabled;
        shadowOf(application.getPackageManager()).installPackage(chrome);
    }

    /** Sends a navigation event to the session, as Chrome does when its tab loads or is hidden. */
    public void sendNavigation(int navigationEvent, Bundle extras) {
        session.getCallback().onNavigationEvent(navigationEvent, extras);
    }

    @Override
    protected boolean warmup(long flags) {
        return true;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        session = sessionToken;
        return true;
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        launchUrls.add(url);
        return true;
    }

    /** No site can be checked here, so every relationship is reported as not validated. */
    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
        sessionToken.getCallback().onRelationshipValidationResult(relation, origin, false, extras);
        return true;
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
