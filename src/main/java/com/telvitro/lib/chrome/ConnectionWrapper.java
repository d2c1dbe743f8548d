/*
 * Turns the Custom Tabs service connection into a session. It reports the connection to an
 * optional string listener and optionally warms the browser up. It then opens a session whose
 * navigation events go to the shared callback listener and, when a host is set, hints the host's
 * login pages. The public client and session stay null until this callback runs, and VTCustomTab
 * reads them when it builds its tab intent.
 */
package com.telvitro.lib.chrome;

import android.content.ComponentName;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectionWrapper extends CustomTabsServiceConnection {
    public CustomTabsClient client;
    public CustomTabsSession session;
    ValueCallback<String> _listener;
    Boolean _warmUp;
    CustomTabsCallbackListener _callback;

    public ConnectionWrapper(
            ValueCallback<String> listener,
            Boolean warmUp,
            CustomTabsCallbackListener callback
    ) {
        _listener = listener;
        _warmUp = warmUp;
        _callback = callback;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        JSONObject data = new JSONObject();

        try {
            data.put("name", name.flattenToString());

            if (_listener != null) {
                // Sent as "connect: " plus JSON with the flattened component name, e.g. connect:
                // {"name":"pkg/Cls"}; the disconnect message has no space after its colon.
                _listener.onReceiveValue("connect: " + data.toString());
            }
            if (_warmUp) {
                client.warmup(0L);
            }

            // newSession may give null, so the hints run only when a session exists; the client is
            // stored last, so a non-null client means this setup has finished.
            this.session = client.newSession(_callback);

            if (this.session != null) {
                if(VTCustomTab.hostname != null) {
                    this.session.mayLaunchUrl(Uri.parse(VTCustomTab.hostname + "/login"), null, null);
                    this.session.mayLaunchUrl(Uri.parse(VTCustomTab.hostname + "/login/institution"), null, null);
                    // Asks the browser to confirm that the app may use the host as its origin; the
                    // answer arrives in CustomTabsCallbackListener.onRelationshipValidationResult,
                    // which only logs it.
                    this.session.validateRelationship(
                        CustomTabsService.RELATION_USE_AS_ORIGIN,
                        Uri.parse(VTCustomTab.hostname),
                        null
                    );
                }
            }

            VTCustomTab.log("custom tab service connected");
            this.client = client;
        } catch (JSONException e) {
            VTCustomTab.log(Log.getStackTraceString(e));
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (_listener == null) {
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("name", name.flattenToString());
        } catch (JSONException e) {
            VTCustomTab.log(Log.getStackTraceString(e));
            e.printStackTrace();
        }

        _listener.onReceiveValue("disconnect:" + data.toString());
    }

    public void set_listener(ValueCallback<String> listener) {
        _listener = listener;
    }
}
