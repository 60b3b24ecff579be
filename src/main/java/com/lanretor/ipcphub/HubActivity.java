/*
 * Hosts the bundled pages in a WebView and runs the native half of exporting a note book.
 * HubClient passes gesture-started export links to beginExport, which validates the JSON, stores
 * its bytes and opens the system save picker. onActivityResult then hands the bytes and the chosen
 * content URI to BookWriter.save. pendingBook and pendingRequest track the single in-flight export
 * and survive recreation.
 */
package com.lanretor.ipcphub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubActivity extends Activity {
    private static final int REQUEST_CREATE = 71;
    private static final int REQUEST_READ = 72;

    private WebView web;
    /**
     * Non-null only while a save picker is open; it turns further export taps into no-ops and
     * holds the bytes that are written when the picker returns.
     */
    private byte[] pendingBook;
    private int pendingRequest;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        web.setWebViewClient(new HubClient());
        setContentView(web);
        if (saved != null) {
            pendingBook = saved.getByteArray("pendingBook");
            pendingRequest = saved.getInt("pendingRequest", REQUEST_CREATE);
            // With an export still pending after recreation, the workspace page loads instead of
            // the index, so the user lands back on the note.
            if (pendingBook != null) { web.loadUrl("file:///android_asset/workspace.html#Note"); return; }
        }
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (pendingBook != null) {
            out.putByteArray("pendingBook", pendingBook);
            out.putInt("pendingRequest", pendingRequest);
        }
    }

    /** Accepts only a single-chapter, single-note preview book and asks where to save it. */
    void beginExport(Uri uri) {
        if (pendingBook != null) return;
        try {
            String data = uri.getQueryParameter("data");
            if (data == null) throw new Exception("Missing");
            byte[] bytes = data.getBytes("UTF-8");
            // The cap is on UTF-8 bytes, 65536 of them. For example, 30000 three-byte characters
            // make 90000 bytes and are rejected, though they are well under HubClient's character
            // cap.
            if (bytes.length > 64 * 1024) throw new Exception("Large");
            JSONObject book = new JSONObject(data);
            // A missing key or a wrong type makes the getX call throw JSONException, which ends in
            // the same catch as the explicit checks.
            if (!"MPB_PREVIEW_V1".equals(book.getString("schema"))) throw new Exception("Schema");
            if (book.getJSONObject("book").getString("title").trim().isEmpty()) throw new Exception("Title");
            JSONArray chapters = book.getJSONArray("chapters");
            if (chapters.length() != 1) throw new Exception("Chapter");
            JSONArray pages = chapters.getJSONObject(0).getJSONArray("pages");
            if (pages.length() != 1) throw new Exception("Page");
            JSONObject page = pages.getJSONObject(0);
            if (!page.getString("id").startsWith("note-page-")) throw new Exception("Page id");
            // The page must carry an html field.
            page.getString("html");
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, "iPCP-Hub-Catatan.json");
            pendingBook = bytes;
            // An export/read link has the path /read; every other accepted link is a plain save.
            pendingRequest = "/read".equals(uri.getPath()) ? REQUEST_READ : REQUEST_CREATE;
            startActivityForResult(intent, pendingRequest);
            return;
        } catch (Exception ignored) {}
        // Reached on any validation or picker-launch failure; the state set just before the launch
        // is cleared so later exports are not blocked.
        pendingBook = null; pendingRequest = 0;
        Toast.makeText(this, "Ekspor belum tersedia. Gunakan Salin JSON.", Toast.LENGTH_SHORT).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A result is used only if its code matches the pending one, so foreign or stale results
        // leave the state alone.
        if ((REQUEST_CREATE == request || REQUEST_READ == request) && pendingRequest == request) {
            byte[] book = pendingBook;
            // The state is cleared before the outcome is checked, so a cancelled picker also frees
            // the next export.
            pendingBook = null; pendingRequest = 0;
            if (Activity.RESULT_OK == result && book != null) {
                Uri out = data == null ? null : data.getData();
                if (out != null && "content".equals(out.getScheme())) {
                    BookWriter.save(this, out, book, REQUEST_READ == request);
                    return;
                }
                Toast.makeText(this, "Lokasi berkas belum tersedia. Pilih lokasi lain.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
