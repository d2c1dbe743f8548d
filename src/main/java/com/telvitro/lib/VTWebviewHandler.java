/*
 * Bridges page JavaScript to native code: handleEvent wraps an event name and its data string into
 * JSON text for eventHandler, and drops the event when no handler is set.
 */
package com.telvitro.lib;

import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class VTWebviewHandler {

    public ValueCallback<String> eventHandler;

    @JavascriptInterface
    public void handleEvent(String eventName, String data) {
        if (eventHandler == null)
            return;
        
        try {
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("eventName", eventName);
            jsonEvent.put("data", data);
            eventHandler.onReceiveValue(jsonEvent.toString());
        } catch (JSONException e) {
            String error = "{'error': '" + e.toString() + "'}";
            eventHandler.onReceiveValue(error);
        }
    }
}
