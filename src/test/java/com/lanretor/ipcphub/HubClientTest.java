/*
 * Tests how the WebView client routes single navigations: each test builds a hub activity, takes
 * its WebView and client, and calls shouldOverrideUrlLoading with a hand-made request. A false
 * return means the page loads inside the WebView. A true return means the client handled the URL,
 * and the test then checks the intent recorded by Robolectric or the toast shown. The static
 * helpers webOf, asset and request are shared with HubActivityTest.
 */
package com.lanretor.ipcphub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView web;
    private HubClient client;

    static WebView webOf(Activity activity) {
        // Expects the WebView to be the first child of the activity's content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String asset(String name) throws IOException {
        return new String(RuntimeEnvironment.getApplication().getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A navigation as the WebView reports it to its client. */
    static WebResourceRequest request(String url, boolean gesture, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Before public void start() {
        web = webOf(Robolectric.buildActivity(HubActivity.class).setup().get());
        client = (HubClient) shadowOf(web).getWebViewClient();
    }

    /**
     * A user tap on a top-level link.
     */
    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(web, request(url, true, true));
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void bundledPagesShipAndEveryIndexLinkGoesSomewhere() throws Exception {
        assertTrue(asset("workspace.html").contains("id=\"Note\""));
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(asset("index.html"));
        int links = 0;
        for (; href.find(); links++) {
            String url = href.group(1).contains(":") ? href.group(1) : "file:///android_asset/" + href.group(1);
            int toasts = ShadowToast.shownToastCount();
            boolean cancelled = tap(url);
            // A link passes if it loads inside, or if consuming it started an activity or showed a
            // new toast.
            assertTrue(url, !cancelled || started() != null || ShadowToast.shownToastCount() > toasts);
        }
        // Fixed link count, so adding or removing an index link means changing this number.
        assertEquals(15, links);
    }

    @Test public void partnerAppsOpenWhenInstalledElseTheirWebVersion() throws Exception {
        ComponentName reader = new ComponentName("com.lanretor.pinlareader", "com.lanretor.pinlareader.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the reader package lets open/reader start it;
        // open/mpl has nothing registered and falls back to its web address with a toast, while
        // open/widget has no fallback and only toasts.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, launcher);
        assertTrue(tap("ipcp-hub://open/reader"));
        assertEquals(reader, started().getComponent());

        assertTrue(tap("ipcp-hub://open/mpl"));
        assertEquals("Aplikasi belum tersedia. Membuka versi web.", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("https://mpl.vendor.example/"), started().getData());

        assertTrue(tap("ipcp-hub://open/widget"));
        assertEquals("Aplikasi tujuan belum tersedia di perangkat ini.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test public void sitesOpenInTheBrowserOrToastWithoutOne() {
        assertTrue(tap("https://studio.sample.example"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The started URI carries a trailing slash the tapped one lacked.
        assertEquals(Uri.parse("https://studio.sample.example/"), browser.getData());

        // Unresolvable intents now throw, which turns into the no-browser toast.
        shadowOf(app).checkActivities(true);
        assertTrue(tap("https://www.vendor.example/vault/"));
        assertEquals("Browser untuk membuka tujuan ini belum tersedia.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Only the two bundled pages load inside; other asset pages and other sites are consumed and
     * start nothing.
     */
    @Test public void onlyTheBundledPagesLoadInside() {
        assertFalse(tap("file:///android_asset/workspace.html#Note"));
        assertFalse(tap("file:///android_asset/index.html"));
        assertTrue(tap("https://www.vendor.example/lain/"));
        assertTrue(tap("file:///android_asset/lain.html"));
        assertNull(started());
        // Even index.html is consumed when the request is not for the main frame.
        assertTrue(client.shouldOverrideUrlLoading(web, request("file:///android_asset/index.html", true, false)));
    }
}
