/*
 * Routes every WebView navigation. Subframe navigations are always cancelled. Main-frame export
 * links reach HubActivity.beginExport only when they are user-initiated from the workspace page
 * and under a length cap; otherwise they are swallowed. All other URLs go to the string overload,
 * which sends a fixed set of exact URLs to installed apps or the external browser and lets only
 * the two bundled pages load in the WebView.
 */
package com.lanretor.ipcphub;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class HubClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String raw = uri.toString();
        // Returning true cancels the load, so subframes can never navigate.
        if (!request.isForMainFrame()) return true;
        // This is a prefix match on the whole string, so data must be the first query parameter.
        // An export link with any other parameter first is not treated as an export and ends up
        // blocked by the final check of the other overload.
        if (!raw.startsWith("ipcp-hub://export/book?data=") && !raw.startsWith("ipcp-hub://export/read?data=")) {
            return shouldOverrideUrlLoading(view, raw);
        }
        // Exports are only honoured when started by a user gesture from the workspace page.
        if (request.hasGesture()) {
            String current = view.getUrl();
            // The bare page URL and any fragment form, such as the #Note one loaded on restore,
            // both count as the workspace.
            if (current != null && ("file:///android_asset/workspace.html".equals(current)
                    || current.startsWith("file:///android_asset/workspace.html#"))) {
                Context context = view.getContext();
                // The cap counts characters of the whole URL, 262144 of them. The cast relies on
                // the WebView's context being a HubActivity, which holds because HubActivity
                // creates the WebView with itself.
                if (raw.length() <= 1024 * 256) ((HubActivity) context).beginExport(uri);
                else Toast.makeText(context, "Buku terlalu besar. Gunakan Salin JSON.", Toast.LENGTH_SHORT).show();
            }
        }
        // Export links are always consumed, whether or not an export began.
        return true;
    }

    /** Known destinations open outside the WebView; only the bundled pages load inside it. */
    @Override @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only exact strings match. A trailing slash, an extra query or a change of case falls
        // through to the final check and is cancelled.
        if ("ipcp-hub://open/widget".equals(url)) { openInstalled(view, "id.pinlawidget.preview", null); return true; }
        if ("ipcp-hub://open/mpl".equals(url)) { openInstalled(view, "com.lanretor.mpl", "https://mpl.vendor.example/"); return true; }
        if ("ipcp-hub://open/mpb".equals(url)) { openInstalled(view, "com.lanretor.mpb.itimam", "https://mpb.vendor.example/"); return true; }
        if ("ipcp-hub://open/reader".equals(url)) { openInstalled(view, "com.lanretor.pinlareader", "https://reader.vendor.example/"); return true; }
        // Site roots match with or without a trailing slash and always open in the slash form.
        if ("https://www.vendor.example".equals(url) || "https://www.vendor.example/".equals(url)) {
            openBrowser(view, "https://www.vendor.example/");
            return true;
        }
        if ("https://studio.sample.example".equals(url) || "https://studio.sample.example/".equals(url)) {
            openBrowser(view, "https://studio.sample.example/");
            return true;
        }
        if ("https://mpl.vendor.example".equals(url) || "https://mpl.vendor.example/".equals(url)) {
            openBrowser(view, "https://mpl.vendor.example/");
            return true;
        }
        if ("https://mpb.vendor.example".equals(url) || "https://mpb.vendor.example/".equals(url)) {
            openBrowser(view, "https://mpb.vendor.example/");
            return true;
        }
        if ("https://reader.vendor.example".equals(url) || "https://reader.vendor.example/".equals(url)) {
            openBrowser(view, "https://reader.vendor.example/");
            return true;
        }
        if ("https://studio.sample.example/circuit.html?view=wixie".equals(url)) {
            openBrowser(view, "https://studio.sample.example/circuit.html?view=wixie");
            return true;
        }
        if ("https://studio.sample.example/circuit.html?view=galaxie".equals(url)) {
            openBrowser(view, "https://studio.sample.example/circuit.html?view=galaxie");
            return true;
        }
        if ("https://mpl.vendor.example/developer/".equals(url)) {
            openBrowser(view, "https://mpl.vendor.example/developer/");
            return true;
        }
        if ("https://www.vendor.example/vault/".equals(url)) {
            openBrowser(view, "https://www.vendor.example/vault/");
            return true;
        }
        if ("https://www.vendor.example/pembaruan/?terpasang=1.2.0".equals(url)) {
            openBrowser(view, "https://www.vendor.example/pembaruan/?terpasang=1.2.0");
            return true;
        }
        // False lets the WebView load the URL itself, which happens only for index.html and
        // workspace.html with or without a fragment. Anything else, including unlisted web links,
        // is cancelled silently.
        return !"file:///android_asset/index.html".equals(url) && !url.startsWith("file:///android_asset/index.html#")
                && !"file:///android_asset/workspace.html".equals(url) && !url.startsWith("file:///android_asset/workspace.html#");
    }

    private static void openInstalled(WebView view, String packageName, String fallback) {
        Context context = view.getContext();
        // A null launch intent means the package is absent or has no launcher activity; the catch
        // covers a start that still finds no target.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            try {
                context.startActivity(launch);
                return;
            } catch (ActivityNotFoundException ignored) {}
        }
        // Without a fallback the user gets only a toast; with one, the web version opens in the
        // browser.
        if (fallback == null) {
            Toast.makeText(context, "Aplikasi tujuan belum tersedia di perangkat ini.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "Aplikasi belum tersedia. Membuka versi web.", Toast.LENGTH_SHORT).show();
        openBrowser(view, fallback);
    }

    private static void openBrowser(WebView view, String url) {
        Context context = view.getContext();
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // BROWSABLE restricts the match to activities that accept links. When none does, a toast
        // replaces the otherwise uncaught exception.
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            context.startActivity(browser);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(context, "Browser untuk membuka tujuan ini belum tersedia.", Toast.LENGTH_SHORT).show();
        }
    }
}
