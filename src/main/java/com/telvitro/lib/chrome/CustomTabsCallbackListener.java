/*
 * Passes browser tab callbacks to the app: navigation events become one-line strings for a
 * listener that can be replaced at any time, while relationship validation results go only to the
 * shared log.
 */
package com.telvitro.lib.chrome;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.browser.customtabs.CustomTabsCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards tab navigation events to the listener as "key:{json}". The key is "close" for TAB_HIDDEN
 * and "nav" for every other event.
 */
class CustomTabsCallbackListener extends CustomTabsCallback {
    ValueCallback<String> _listener;

    public CustomTabsCallbackListener(ValueCallback<String> listener) {
        _listener = listener;
    }

    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        if (_listener == null) {
            return;
        }

        JSONObject data = new JSONObject();

        try {
            data.put("navigationEvent", navigationEvent);

            // The extras are flattened with JSONObject.wrap and stored as a JSON string inside
            // data, so a reader must parse the extras field a second time, e.g.
            // "extras":"{\"k\":1}".
            if (extras != null) {
                JSONObject extrasData = new JSONObject();
                for (String key : extras.keySet()) {
                    extrasData.put(key, JSONObject.wrap(extras.get(key)));
                }
                data.put("extras", extrasData.toString());
            }

        } catch (JSONException e) {
            VTCustomTab.log(Log.getStackTraceString(e));
            e.printStackTrace();
        }

        String key = "nav";

        if (navigationEvent == TAB_HIDDEN) {
            key = "close";
        }

        // A JSON failure above still reaches here, so the listener gets whatever fields were
        // filled before it.
        _listener.onReceiveValue(key + ":" + data.toString());
    }

    public void set_listener(ValueCallback<String> listener) {
        _listener = listener;
    }

    @Override
    public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
        // If extras is null, the swallowed exception leaves extrasData empty, so the log shows "{}".
        JSONObject extrasData = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                extrasData.put(key, JSONObject.wrap(extras.get(key)));
            }

        }
        catch (Exception ignored) {}

        // Logged whether or not a listener is set; result tells whether the origin relation was
        // confirmed.
        VTCustomTab.log("validation: " + requestedOrigin.toString() + " - " + result + "\n-extras:\n" + extrasData.toString());
    }
}
