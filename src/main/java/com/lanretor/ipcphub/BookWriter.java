/*
 * Writes an exported book to the content URI chosen in the save picker. The write runs on its own
 * thread, since a document provider can be slow, and its outcome is posted to the main thread as
 * an ExportNotice. The notice holds the application context, which outlives the activity.
 */
package com.lanretor.ipcphub;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;

final class BookWriter {
    private BookWriter() {}

    /** Writes book to target, then reports it; openInReader hands the saved file to the reader. */
    static void save(Context context, Uri target, byte[] book, boolean openInReader) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (OutputStream out = app.getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException("No stream");
                out.write(book);
            } catch (IOException | SecurityException failed) {
                main.post(new ExportNotice(app, "Buku JSON belum dapat disimpan. Gunakan Salin JSON.", null));
                return;
            }
            main.post(new ExportNotice(app, "Buku JSON tersimpan.", openInReader ? target : null));
        }).start();
    }
}
