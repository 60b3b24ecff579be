package com.lanretor.ipcphub;

import static com.lanretor.ipcphub.HubClientTest.asset;
import static com.lanretor.ipcphub.HubClientTest.request;
import static com.lanretor.ipcphub.HubClientTest.webOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HubActivityTest {
    /**
     * One chapter holding one page whose id starts with note-page. The refusal test derives each
     * invalid book from this by a single text replacement, so Judul, Isi, V1, ]}] and note-page
     * must each appear here.
     */
    static final String BOOK = "{\"schema\":\"MPB_PREVIEW_V1\",\"book\":{\"title\":\"Judul\"},"
            + "\"chapters\":[{\"pages\":[{\"id\":\"note-page-1\",\"html\":\"<p>Isi & 100%</p>\"}]}]}";
    /** Just the DOM that workspace.html's script touches; the typed note goes in before the taps. */
    private static final String PAGE = "var copied, selected, fields = {}, location = {};"
            + "var localStorage = {getItem: function () { return null; }, setItem: function () {}};"
            + "var document = {body: {appendChild: function () {}}, execCommand: function () { copied = selected.value; },"
            + " getElementById: function (id) { return fields[id] || (fields[id] = {value: ''}); },"
            + " createElement: function () { return {remove: function () {}, select: function () { selected = this; }}; }};";
    /**
     * Runs after the page script: sets the values of the title and note objects, fires the save
     * and copy onclick handlers, and evaluates to the navigation URL and the copied text joined by
     * a newline, which the test splits into sent[0] and sent[1].
     */
    private static final String TAPS = ";title.value = 'Judul'; note.value = '<Isi> & 100%';"
            + "document.getElementById('save').onclick(); document.getElementById('copy').onclick();"
            + "location.href + '\\n' + copied";
    private static final String WORKSPACE = "file:///android_asset/workspace.html";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backed by written in start(), so a pick of this URI captures the saved bytes in memory.
     */
    private final Uri file = Uri.parse("content://dokumen/catatan.json");
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private ActivityController<HubActivity> controller;
    private HubActivity activity;

    @Before public void start() {
        controller = Robolectric.buildActivity(HubActivity.class).setup();
        activity = controller.get();
        // Every test begins on the workspace page. The refusal test leaves it and comes back, and
        // the recreation test expects this URL plus #Note afterwards.
        webOf(activity).loadUrl(WORKSPACE);
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
    }

    static String link(String kind, String book) {
        return "ipcp-hub://export/" + kind + "?data=" + Uri.encode(book);
    }

    /**
     * Sends the URL as a main-frame navigation with a user gesture and requires the client to
     * consume it.
     */
    private void tap(String url) {
        WebView web = webOf(activity);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true, true)));
    }

    /**
     * Null when no picker was started since the last call, which the refusal assertions use to
     * show that a tap was turned down.
     */
    private IntentForResult picker() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Returns the picked location to the activity, then waits for the writer's notice. */
    private void pick(IntentForResult picker, Uri location) throws InterruptedException {
        // Counts toasts before the result so the loop below can tell when a new one appears.
        int toasts = ShadowToast.shownToastCount();
        // Clears earlier started activities so the peek below sees only one started by this
        // result, such as the reader.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(location));
        // The writer reports from its own thread by posting to the main looper, so this polls up
        // to 500 times, 10 ms apart (about five seconds), idling the looper each time until a
        // toast or a started activity shows up.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts
                && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void pressBack() {
        // Down then up makes one full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test public void launcherOpensTheIndexInAConfinedWebView() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.lanretor.ipcphub");
        assertEquals(HubActivity.class.getName(), launch.getComponent().getClassName());
        WebView web = webOf(Robolectric.buildActivity(HubActivity.class, launch).setup().get());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // File and content access are off, so the page reaches only what the client allows.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(shadowOf(web).getWebViewClient() instanceof HubClient);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * With two history entries the first back is spent going back; once nothing is left to go back
     * to, the second back finishes the activity.
     */
    @Test public void backGoesBackInTheWebViewThenLeaves() {
        shadowOf(webOf(activity)).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(webOf(activity)).pushEntryToHistory(WORKSPACE);
        pressBack();
        assertEquals(1, shadowOf(webOf(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test public void noteSavedFromTheWorkspaceIsWrittenAsCopied() throws Exception {
        // Greedy and DOTALL, so the group spans from the first <script> to the last </script>.
        Matcher script = Pattern.compile("<script>(.*)</script>", Pattern.DOTALL).matcher(asset("workspace.html"));
        assertTrue(script.find());
        String[] sent;
        try (Context js = Context.enter()) {
            js.setInterpretedMode(true);
            sent = Context.toString(js.evaluateString(js.initStandardObjects(), PAGE + script.group(1) + TAPS,
                    "workspace.html", 1, null)).split("\n");
        }
        // The saved link must carry exactly the copied text, so Save and Copy hand over the same
        // JSON.
        assertEquals(link("book", sent[1]), sent[0]);
        // The note's markup characters arrive escaped in the page HTML.
        assertTrue(sent[1].contains("&lt;Isi&gt; &amp; 100%"));
        tap(sent[0]);
        IntentForResult picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/json", picker.intent.getType());
        assertEquals("iPCP-Hub-Catatan.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        pick(picker, file);
        // The file holds the copied JSON byte for byte when read as UTF-8.
        assertEquals(sent[1], written.toString("UTF-8"));
        assertEquals("Buku JSON tersimpan.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void readExportOpensTheSavedBookInTheReader() throws Exception {
        tap(link("read", BOOK));
        pick(picker(), file);
        // The reader is not installed, but activity checking is still off, so the view intent is
        // simply recorded.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.lanretor.pinlareader", open.getPackage());
        assertEquals(file, open.getData());
        assertEquals("application/json", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(link("read", BOOK));
        IntentForResult picker = picker();
        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves, so
        // opening the reader fails after the save and the toast reports both.
        shadowOf(app).checkActivities(true);
        pick(picker, file);
        assertEquals("Buku JSON tersimpan. PINLA Reader belum dapat membukanya.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void refusedExportsEndAsTheCodeSaysAndFreeTheNext() throws Exception {
        String link = link("book", BOOK);
        WebView web = webOf(activity);
        // A navigation without a gesture is still consumed, but it opens no picker; neither does a
        // tap made while index.html is loaded, as the null below shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(link, false, true)));
        web.loadUrl("file:///android_asset/index.html");
        tap(link);
        web.loadUrl(WORKSPACE);
        assertNull(picker());
        // 262144 characters of data get the size toast instead of a picker.
        tap("ipcp-hub://export/book?data=" + "x".repeat(256 * 1024));
        assertEquals("Buku terlalu besar. Gunakan Salin JSON.", ShadowToast.getTextOfLatestToast());
        // Blank title, a page of 25000 euro signs (75000 bytes in UTF-8), schema V2, an extra
        // chapter with no pages, and a page id without note-page.
        for (String bad : new String[] {BOOK.replace("Judul", " "), BOOK.replace("Isi", "\u20ac".repeat(25000)),
                BOOK.replace("V1", "V2"), BOOK.replace("]}]", "]},{\"pages\":[]}]"), BOOK.replace("note-page", "page")}) {
            // Reset so the latest toast belongs to this tap alone.
            ShadowToast.reset();
            tap(link("book", bad));
            assertEquals(bad, "Ekspor belum tersedia. Gunakan Salin JSON.", ShadowToast.getTextOfLatestToast());
        }
        assertNull(picker());

        tap(link);
        IntentForResult picker = picker();
        // While a picker is pending, a second export opens none; the cancelled result then frees
        // the next one.
        tap(link);
        assertNull(picker());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        tap(link);
        // A file: location is refused with a request to pick another place.
        pick(picker(), Uri.parse("file:///sdcard/catatan.json"));
        assertEquals("Lokasi berkas belum tersedia. Pilih lokasi lain.", ShadowToast.getTextOfLatestToast());

        Uri broken = Uri.parse("content://dokumen/rusak.json");
        shadowOf(app.getContentResolver()).registerOutputStream(broken, new OutputStream() {
            // Every write fails, and OutputStream's array write goes through this method, so the
            // save reports failure.
            @Override public void write(int b) throws IOException { throw new IOException("Penuh"); }
        });
        tap(link);
        pick(picker(), broken);
        assertEquals("Buku JSON belum dapat disimpan. Gunakan Salin JSON.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pendingBookSurvivesRecreation() throws Exception {
        tap(link("book", BOOK));
        IntentForResult picker = picker();
        // The pending book outlives recreation: the new activity reloads the workspace at #Note,
        // and the old picker's result still writes BOOK.
        activity = controller.recreate().get();
        assertEquals(WORKSPACE + "#Note", shadowOf(webOf(activity)).getLastLoadedUrl());
        pick(picker, file);
        assertEquals(BOOK, written.toString("UTF-8"));
    }
}
