/*
 * Tests VTWebviewClient by calling the WebView callbacks on it directly, and VTWebviewHandler by
 * calling its bridge method as a page would. Each callback value is recorded in received, and the
 * whole list is compared at once. A fresh WebView with a new client attached is made before each
 * test.
 */
package com.telvitro.lib;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plays the WebView's part towards the client and the page's part towards the bridge. */
@RunWith(RobolectricTestRunner.class)
public class VTWebviewClientTest {
    /**
     * Every callback under test appends here, so one assertion checks both the values and their
     * order.
     */
    private final List<String> received = new ArrayList<>();
    private WebView webView;
    private VTWebviewClient client;

    @Before
    public void attach() {
        webView = new WebView(RuntimeEnvironment.getApplication());
        client = new VTWebviewClient();
        webView.setWebViewClient(client);
    }

    /**
     * A minimal request for the WebResourceRequest overloads; only getUrl carries test data.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void pageEventsReachCallbacksAndScriptLoadsOnCommit() {
        client.pageStartedCallback = url -> received.add("started " + url);
        client.pageFinishedCallback = url -> received.add("finished " + url);
        client.onErrorCallback = received::add;
        client.vtScript = "javascript:window.vt=1";

        client.onPageStarted(webView, "https://a.example/", null);
        client.onPageCommitVisible(webView, "https://a.example/");
        // onPageCommitVisible makes the client load vtScript into the WebView, which is why it is
        // the last loaded URL.
        assertEquals("javascript:window.vt=1", shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, "https://a.example/");
        client.onReceivedError(webView, -2, "Host lookup", "https://b.example/");
        // The request-based error overload is expected to report in the same form as the older one
        // taking a code, description and URL.
        client.onReceivedError(webView, request("https://c.example/"), new WebResourceError() {
            public int getErrorCode() { return -8; }
            public CharSequence getDescription() { return "Timeout"; }
        });

        // pageFinishedCallback is expected twice for the one page, and each error arrives as JSON
        // with the failing URL (slashes escaped as \/) and the error as 'description(code)' in
        // quotes.
        assertEquals(List.of("started https://a.example/", "finished https://a.example/", "finished https://a.example/",
                "{\"failingUrl\":\"https:\\/\\/b.example\\/\",\"error\":\"'Host lookup(-2)'\"}",
                "{\"failingUrl\":\"https:\\/\\/c.example\\/\",\"error\":\"'Timeout(-8)'\"}"), received);
    }

    @Test
    public void patternMatchingTheStartOfUrlIsHandedToCallback() {
        client.addPattern("https://pay\\.");
        // A matching URL still gives false while no shouldInterceptCallback is set.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pay.example/checkout")));

        client.shouldInterceptCallback = received::add;
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://pay.example/checkout")));
        // The pattern has to match at the start of the URL; here it appears only later, so the
        // result is false.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/https://pay.example"));
        // shouldInterceptRequest hands matching URLs to the callback but returns null, leaving the
        // WebView to load the resource itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://pay.example/logo.png")));
        assertEquals(List.of("https://pay.example/checkout", "https://pay.example/logo.png"), received);

        client.shouldInterceptCallback = url -> { throw new IllegalStateException(url); };
        // An exception thrown by the callback is caught and the URL is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));

        client.shouldInterceptCallback = received::add;
        client.clearAllRegexes();
        // After clearAllRegexes no URL matches.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));
    }

    @Test
    public void handlerSendsEventsAsJsonOnlyWithAHandler() {
        VTWebviewHandler handler = new VTWebviewHandler();
        webView.addJavascriptInterface(handler, "vt");
        // With no eventHandler set, the event is dropped and nothing is recorded.
        handler.handleEvent("ignored", "{}");

        handler.eventHandler = received::add;
        handler.handleEvent("tap", "{\"x\":1}");

        // The event arrives as JSON whose data field is the data string itself, so its quotes come
        // through escaped.
        assertEquals(List.of("{\"eventName\":\"tap\",\"data\":\"{\\\"x\\\":1}\"}"), received);
    }
}
