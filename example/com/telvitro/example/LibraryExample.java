/*
 * Runs each library class once as an app would, inside one Robolectric test, and prints what each
 * returned or reported. run() makes one Activity and uses its cache folder as the work folder for
 * every step. The steps then run in order: archives are built and extracted, a content URI is
 * copied to a file, a vector view is drawn into a bitmap and sampled, WebView events are played
 * into the client and the JavaScript bridge, and a Custom Tabs session is connected to
 * ChromeTabsService, opened and sent navigation events. Output goes to standard out through
 * printer callbacks and plain prints, and nothing is asserted.
 */
package com.telvitro.example;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvitro.lib.VTWebviewClient;
import com.telvitro.lib.VTWebviewHandler;
import com.telvitro.lib.VectorGraphicsView;
import com.telvitro.lib.chrome.VTCustomTab;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telvitro.DeviceImportUtils;
import org.telvitro.Zip;

import stubs.chrome.ChromeTabsService;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does an app's part with each of the library's classes under Robolectric and prints what they
 * gave. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryExample {
    /**
     * One folder entry, one file inside that folder and one file at the top, so each extractor has
     * to handle a folder, a nested file and a top-level file; names ending in "/" are written as
     * folder entries with no data.
     */
    private static final String[] ENTRIES = {"notes/", "notes/todo.txt", "readme.txt"};

    private Activity activity;
    private File work;

    @Test
    public void run() throws Exception {
        // setup() takes the Activity through its start-up lifecycle so its context, resources and
        // content resolver are usable; its cache folder becomes the work folder that each step
        // below writes into.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        work = activity.getCacheDir();
        // The steps share only activity and work, so both fields must be set before any of them
        // runs.
        zip();
        deviceImport();
        vectorGraphics();
        webview();
        customTab();
    }

    /**
     * Turns a value callback into a labelled line on standard out, so each callback the library
     * fires shows up in the printed output under its prefix.
     */
    private static ValueCallback<String> printer(String prefix) {
        return value -> System.out.println(prefix + value);
    }

    /**
     * File contents are "text of " plus the entry name, so each extracted file shows which entry
     * it came from; for "readme.txt" the text is "text of readme.txt".
     */
    private static byte[] text(String name) {
        return ("text of " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static void printTree(File dir) throws Exception {
        // Files.walk keeps the folder open until the stream is closed, hence the
        // try-with-resources; only regular files are listed, sorted so the output order is stable.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // The cast to Iterable lets the for loop walk the sorted stream through its iterator.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator)
                System.out.println("  " + dir.toPath().relativize(file) + ": " + Files.readString(file));
        }
    }

    private void zip() throws Exception {
        File zip = new File(work, "sample.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : ENTRIES) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/"))
                    out.write(text(name));
            }
        }
        File tarGz = new File(work, "sample.tar.gz");
        // The tar stream writes through gzip, and closing the outer stream finishes both.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(tarGz)))) {
            for (String name : ENTRIES) {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // A tar header states the entry's size before its data is written, so folders get
                // 0 and files the byte length of their text.
                entry.setSize(name.endsWith("/") ? 0 : text(name).length);
                out.putArchiveEntry(entry);
                if (!name.endsWith("/"))
                    out.write(text(name));
                // Each tar entry has to be closed before the next one is put.
                out.closeArchiveEntry();
            }
        }

        File fromZip = new File(work, "from-zip"), fromTar = new File(work, "from-tar");
        Zip.unzip(zip.getPath(), fromZip.getPath());
        System.out.println("Zip.unzip gave:");
        printTree(fromZip);
        Zip.unGZip(tarGz.getPath(), fromTar.getPath());
        System.out.println("Zip.unGZip gave:");
        printTree(fromTar);
    }

    private void deviceImport() throws Exception {
        Uri picked = Uri.parse("content://com.telvitro.example.files/picked.txt");
        // The shadow content resolver answers opens of this URI with these bytes, so
        // copyFileFromUri reads "text of " followed by the URI without a real provider.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(text(picked.toString())));
        File copy = new File(work, "imported.txt");

        // The copy is read back so the printed text can be matched against the registered bytes.
        boolean copied = DeviceImportUtils.copyFileFromUri(activity, picked, copy.getPath());
        System.out.println("DeviceImportUtils.copyFileFromUri gave " + copied + ", the copy holds: " + Files.readString(copy.toPath()));
    }

    private void vectorGraphics() {
        VectorGraphicsView view = new VectorGraphicsView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        // One shape per line, as the trailing notes say; colours are given as 0xRRGGBB numbers
        // inside the float array.
        view.setCommands(new float[] {
                0, 0xFF0000, 1, 5, 10, 10, 40, 30,                                // solid red rect
                8, 2, 3, 0x0000FF, 1, 0, 0, 4, 3, 120, 30, 20,                    // stroked blue circle
                1, 0, 2, 0x00FF00, 0x000000, 1, 1, 0, 1, 10, 0, 190, 0, 5, 10, 80, 180, 30, // green-to-black gradient
                8, 2, 0, 0, 0, 0, 0, 0, 0, 0xFFFF00, 1, 7, 9, 1, 100, 130, 2, 190, 190, 2, 10, 190, 0, // yellow triangle path
        });
        // An EXACTLY spec pins the view to 200 by 200 pixels, matching the 200 by 200 bitmap it is
        // drawn into.
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Density is printed because shape coordinates are scaled by it, which decides where each
        // shape lands in pixels.
        System.out.println("VectorGraphicsView drew, at density " + activity.getResources().getDisplayMetrics().density + ":");
        // Each point's colour is printed as ARGB hex; a pixel no shape covers reads #00000000,
        // since a freshly made ARGB_8888 bitmap is transparent.
        int[][] points = {{30, 25}, {120, 10}, {120, 30}, {15, 95}, {185, 95}, {100, 180}, {5, 5}};
        for (int[] p : points)
            System.out.printf("  pixel (%d,%d) = #%08X%n", p[0], p[1], bitmap.getPixel(p[0], p[1]));
    }

    private void webview() {
        // Each callback prints what the client hands it; vtScript is the URL the client loads once
        // a page becomes visible, and the pattern marks pay.example URLs for interception.
        VTWebviewClient client = new VTWebviewClient();
        client.pageStartedCallback = printer("  pageStartedCallback: ");
        client.pageFinishedCallback = printer("  pageFinishedCallback: ");
        client.onErrorCallback = printer("  onErrorCallback: ");
        client.shouldInterceptCallback = printer("  shouldInterceptCallback: ");
        client.vtScript = "javascript:window.vtReady=true";
        client.addPattern("https://pay\\.example/");
        VTWebviewHandler handler = new VTWebviewHandler();
        handler.eventHandler = printer("  eventHandler: ");
        WebView webView = new WebView(activity);
        webView.setWebViewClient(client);
        // The handler is registered under the name vt, the name a page would call it by.
        webView.addJavascriptInterface(handler, "vt");

        System.out.println("VTWebviewClient and VTWebviewHandler, with the example as the WebView:");
        // Robolectric loads no pages, so the events a WebView would raise are called by hand on
        // the client the WebView holds; the handler is later fetched back from the WebView the
        // same way.
        WebViewClient attached = shadowOf(webView).getWebViewClient();
        String page = "https://shop.example/cart";
        attached.onPageStarted(webView, page, null);
        attached.onPageCommitVisible(webView, page);
        // After onPageCommitVisible this prints vtScript, the last URL the client asked the
        // WebView to load.
        System.out.println("  the WebView was asked to load: " + shadowOf(webView).getLastLoadedUrl());
        attached.onPageFinished(webView, page);
        attached.onReceivedError(webView, -2, "Host lookup", "https://cdn.example/app.js");
        // With a callback set, a URL starting with the pattern prints true and reaches
        // shouldInterceptCallback, while the shop URL does not match and prints false.
        System.out.println("  override https://pay.example/checkout: " + attached.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));
        System.out.println("  override https://shop.example/item: " + attached.shouldOverrideUrlLoading(webView, "https://shop.example/item"));
        ((VTWebviewHandler) shadowOf(webView).getJavascriptInterface("vt")).handleEvent("checkout", "{\"total\":42}");
    }

    private void customTab() {
        // install() makes the service answer the Custom Tabs bind for com.android.chrome, and
        // installPackage with true adds an enabled Chrome package so openUrl can launch.
        ChromeTabsService chrome = ChromeTabsService.install(activity.getApplication());
        ChromeTabsService.installPackage(activity.getApplication(), true);

        System.out.println("VTCustomTab, with the stand-in answering for " + ChromeTabsService.PACKAGE + ":");
        VTCustomTab.initialize(activity.getApplication(), printer("  log: "), "https://bank.example");
        VTCustomTab tab = new VTCustomTab(printer("  listener: "));
        // The bind started by initialize and the constructor is delivered only once the main
        // looper is idled; after that the service has recorded the URLs it was asked to prefetch.
        shadowOf(getMainLooper()).idle();
        System.out.println("  the stand-in was asked to preload: " + chrome.launchUrls);

        tab.openUrl("https://bank.example/login");
        // openUrl starts the activity through the application, so the Intent is read back from the
        // application's shadow.
        Intent launched = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("  launched: " + launched + " with extras " + launched.getExtras());

        Bundle extras = new Bundle();
        extras.putString("url", "https://bank.example/home");
        // Event 2 with a url extra and event 6 with none reach the listener as nav and close
        // messages, printed only after the looper idles.
        chrome.sendNavigation(2, extras);
        chrome.sendNavigation(6, null);
        shadowOf(getMainLooper()).idle();
    }
}
