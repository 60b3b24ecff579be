/*
 * Runnable that reports an export result. With no reader target it shows the given message as a
 * long toast. Otherwise it tries to open the target as JSON in one fixed reader package, and if
 * that launch throws it shows a fixed toast instead.
 */
package com.lanretor.ipcphub;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Shows the export result, or hands the saved book to the reader app when a target is given. */
public final class ExportNotice implements Runnable {
    private final Context context;
    private final String message;
    private final Uri readerTarget;
    ExportNotice(Context context, String message, Uri readerTarget) {
        this.context = context; this.message = message; this.readerTarget = readerTarget;
    }
    @Override public void run() {
        String text = message;
        // When a target is set, the caller's message is never shown; the fixed text replaces it
        // for the failure toast.
        if (readerTarget != null) {
            text = "Buku JSON tersimpan. PINLA Reader belum dapat membukanya.";
            try {
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setPackage("com.lanretor.pinlareader");
                open.setDataAndType(readerTarget, "application/json");
                open.setClipData(ClipData.newRawUri("Buku JSON", readerTarget));
                // NEW_TASK lets the start succeed from a context that is not an activity.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
                return;
            } catch (RuntimeException ignored) {}
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
