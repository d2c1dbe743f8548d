/*
 * Extends WebViewClient to pass page lifecycle events, load errors and selected URL loads to
 * optional string callbacks held in its public fields. Each lifecycle event is logged and, when
 * logCallback is set, also sent to it. Errors are turned into JSON text by makeErrorString. URLs
 * are tested against the regexes added with addPattern, and a match is reported through
 * shouldInterceptCallback; a navigation is overridden only when that report succeeds. Every
 * callback reads the fields afresh, so they can be set or replaced after the client is attached.
 */
package com.telvitro.lib;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VTWebviewClient extends WebViewClient {

    /**
     * Passed to the view's loadUrl each time a page's content becomes visible; null skips this
     * step.
     */
    public String                               vtScript;
    public ValueCallback<String>                pageStartedCallback;
    public ValueCallback<String>                pageFinishedCallback;
    public ValueCallback<String>                logCallback;
    public ValueCallback<String>                onErrorCallback;
    /**
     * Receives each URL that matches a pattern; while it is null, no URL is overridden or
     * reported, whatever patterns are set.
     */
    public ValueCallback<String>                shouldInterceptCallback;
    /**
     * Stays null until addPattern or clearAllRegexes creates it; a null list and an empty list
     * both match nothing.
     */
    public ArrayList<Pattern>                   overrideRegexes;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(this.getClass().getName(), ">>> started >>> " + url);
        if (logCallback != null)
          logCallback.onReceiveValue(">>> started >>> " + url);
      
        if (pageStartedCallback != null)
          pageStartedCallback.onReceiveValue(url);
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.d(this.getClass().getName(), ">>> finished >>> " + url);
        if (logCallback != null)
          logCallback.onReceiveValue(">>> finished >>> " + url);
        
        if (pageFinishedCallback != null)
          pageFinishedCallback.onReceiveValue(url);
    }
    
    @Override
    public void onPageCommitVisible(WebView view, String url) {
      Log.d(this.getClass().getName(), ">>> committed >>> " + url);
      if (logCallback != null)
        logCallback.onReceiveValue(">>> committed >>> " + url);
      
      // Runs the script as soon as the new content is first visible. The URL then also goes to
      // pageFinishedCallback, so that callback can fire both here and in onPageFinished for one
      // load.
      if (vtScript != null)
        view.loadUrl(vtScript);
      
      if (pageFinishedCallback != null)
        pageFinishedCallback.onReceiveValue(url);
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      // The description and code are wrapped in single quotes: "Host not found" with code -2
      // becomes 'Host not found(-2)'.
      if (onErrorCallback != null)
        onErrorCallback.onReceiveValue(makeErrorString(failingUrl, "'" + description + "(" + errorCode + ")'"));
    }
    
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      if (onErrorCallback != null)
        onErrorCallback.onReceiveValue(makeErrorString(request.getUrl().toString(), "'" + error.getDescription() + "(" + error.getErrorCode() + ")'"));
    }
    
    /**
     * Logs the error, then returns it as JSON text with "failingUrl" and "error" keys; if
     * JSONException is thrown, it returns a single-quoted fallback string holding the exception
     * text instead.
     */
    protected String makeErrorString(String failingUrl, String error) {
      try {
        Log.e(this.getClass().getName(), ">>> received webview error >>> " + failingUrl + " (" + error + ")");
        if (logCallback != null)
          logCallback.onReceiveValue(">>> received webview error >>> " + failingUrl + " (" + error + ")");
        
        JSONObject jsonError = new JSONObject();
        jsonError.put("failingUrl", failingUrl);
        jsonError.put("error", error);
        
        return jsonError.toString();
      } catch (JSONException e) {
        return "{'error': '" + e.toString() + "'}";
      }
    }
    
    /*
     * Add a regex to the list of compiled regexes for this object.
     */
    public void addPattern(String patternStr) {
        if (overrideRegexes == null)
            overrideRegexes = new ArrayList<Pattern>();
        
        Log.d(this.getClass().getName(), ">>> patternStr >>> " + patternStr);
        if (logCallback != null)
          logCallback.onReceiveValue(">>> patternStr >>> " + patternStr);
        // Pattern.compile throws PatternSyntaxException for an invalid expression; the log lines
        // have already run, and the list is left unchanged.
        overrideRegexes.add(Pattern.compile(patternStr));
    }
    
    /*
     * Remove all the currently set regexes for this object.
     */
    public void clearAllRegexes() {
        // Swaps in a new list instead of emptying the old one, so a list read from overrideRegexes
        // earlier keeps its patterns.
        overrideRegexes = new ArrayList<Pattern>();
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads share one check; returning true stops the WebView from loading the URL
      // itself.
      return _shouldOverrideUrl(request.getUrl().toString());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
      return _shouldOverrideUrl(pageUrl);
    }

  /**
   * Returns true only when a pattern matches, shouldInterceptCallback is set and that callback
   * returns without throwing. Because the callback is invoked here, every caller also reports the
   * matched URL.
   */
  protected boolean _shouldOverrideUrl(String pageUrl) {
      boolean override = false;
      
      if (overrideRegexes != null) {
          Pattern pattern;
          for (int i = 0; i < overrideRegexes.size(); i++) {
              pattern = overrideRegexes.get(i);
              Log.d(this.getClass().getName(), ">>> should override >>>" + pattern.pattern() + ":" + pageUrl);
              if (logCallback != null)
                logCallback.onReceiveValue(">>> should override >>>" + pattern.pattern() + ":" + pageUrl);
              // lookingAt anchors at the start of the URL and allows trailing text, so the pattern
              // "custom:" matches "custom:open?id=1" but not "x-custom:open".
              if (pattern.matcher(pageUrl).lookingAt()) {
                  String message = ">>> overriding url >>> " + pageUrl + ";\n>>>> with pattern >>> " + pattern.pattern();
                  Log.d(this.getClass().getName(), message);
                  if (logCallback != null)
                    logCallback.onReceiveValue(message);
                  
                  override = true;
                  // The first matching pattern wins; later patterns are neither tried nor logged.
                  break;
              }
          }
      }
      
      if (shouldInterceptCallback != null && override) {
        try {
          shouldInterceptCallback.onReceiveValue(pageUrl);
          return true;
        } catch (Exception e) {
          Log.e(this.getClass().getName(), "Failed to report url that should have been overriden: " + pageUrl);
          if (logCallback != null)
            logCallback.onReceiveValue("Failed to report url that should have been overriden: " + pageUrl);
        }
      }
      
      return false;
  }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      String pageUrl = request.getUrl().toString();
      // A null response lets the WebView fetch the resource itself, so a matched resource still
      // loads; the check only reports its URL. This method runs off the UI thread, so the
      // callbacks it triggers run there too.
      if (shouldInterceptCallback != null && _shouldOverrideUrl(pageUrl)) {
        return null;
      } else {
        return super.shouldInterceptRequest(view, request);
      }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String pageUrl) {
      if (shouldInterceptCallback != null && _shouldOverrideUrl(pageUrl)) {
        return null;
      } else {
        return super.shouldInterceptRequest(view, pageUrl);
      }
    }
}
