/*
 * Finishes a save once the document picker has answered. run streams the file at path into the
 * content resolver's output stream for uri, and try-with-resources closes both streams before the
 * outcome is read. It then boxes the outcome and posts result.success to activity.handler, so the
 * Result is never answered from the copying thread.
 */
package tasks;

import android.net.Uri;

import com.ixlaren.memo.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the file at path into the document the picker returned, on the thread onActivityResult
 * starts, then answers on the activity's handler: true once it is written, false when the copy
 * fails.
 */
public final class SaveDocumentTask implements Runnable {

    // 1 copies path into uri; onActivityResult starts only that kind
    public final int kind;
    public final MainActivity activity;
    public final Uri uri;
    public final String path;
    public final MethodChannel.Result result;

    public SaveDocumentTask(MainActivity activity, Uri uri, String path, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.uri = uri;
        this.path = path;
        this.result = result;
    }

    @Override
    public final void run() {
        boolean copied = false;
        try (InputStream in = new FileInputStream(path);
             OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            byte[] buf = new byte[65536];
            // read returns -1 at end of file, which ends the loop; it never returns 0 here because
            // buf is not empty.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            copied = true;
        } catch (Exception e) {
            // A missing source, an unwritable document or a null stream all answer false.
        }
        // copied is reassigned above, so the lambda below needs this effectively final copy.
        final Boolean outcome = Boolean.valueOf(copied);
        activity.handler.post(() -> result.success(outcome));
    }
}
