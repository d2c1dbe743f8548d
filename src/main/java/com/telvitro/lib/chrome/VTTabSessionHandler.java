/*
 * Binds to Chrome's Custom Tabs service at construction and holds the connection wrapper and
 * callback listener that VTCustomTab later fills with listeners. The wrapper is given the callback
 * listener, so every session it opens reports to it.
 */
package com.telvitro.lib.chrome;

import android.content.Context;

import androidx.browser.customtabs.CustomTabsClient;

class VTTabSessionHandler {
    static String CHROME = "com.android.chrome";
    ConnectionWrapper tabsServiceWrapper = null;
    CustomTabsCallbackListener tabCallbackListener = null;
    int sessionId = 919;

    public VTTabSessionHandler(Context context, Boolean warmUp) {
        // listeners are attached later through set_listener
        tabCallbackListener = new CustomTabsCallbackListener(null);
        if (tabsServiceWrapper == null) {
            tabsServiceWrapper = new ConnectionWrapper(null, warmUp, tabCallbackListener);
        }

        CustomTabsClient.bindCustomTabsService(context, CHROME, tabsServiceWrapper);
    }
}
