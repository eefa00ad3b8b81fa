/*
 * Tests the saveDocument round trip. The activity starts a document picker and holds the Result
 * until the picker answers. The tests therefore use send rather than call, answer the picker with
 * answerPicker, and only then await the reply that SaveDocumentTask posts.
 */
package com.ixlaren.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveDocumentTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void copiesSourceIntoPickedDocument() throws Exception {
        File source = dir.newFile("memos.zip");
        Files.write(source.toPath(), new byte[] {1, 2, 3, 4, 5});
        File document = new File(dir.getRoot(), "picked.zip");
        Host host = new Host();

        Host.Reply reply = host.send("platform", "saveDocument", Map.of("source", source.getPath(), "name", "memos.zip"));
        // A file URI, so the copy lands in document on disk.
        answerPicker(host, Activity.RESULT_OK, Uri.fromFile(document));

        assertEquals("success: true", Host.await(reply).toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(document.toPath()));
    }

    @Test
    public void pickerRequestCancelBusyAndFailedCopy() throws Exception {
        Host host = new Host();
        Host.Reply first = host.send("platform", "saveDocument", Map.of("source", "/no/such/file", "name", "backup.zip"));
        // peek leaves the request queued, so answerPicker below still finds this same picker.
        Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("backup.zip", picker.getStringExtra(Intent.EXTRA_TITLE));
        // No mime argument was sent, so the picker asks for application/zip.
        assertEquals("application/zip", picker.getType());
        // While the first save waits, a second one is refused at once with busy, so call gets its
        // reply without any picker answer.
        assertEquals("error busy: another save is in progress",
                host.call("platform", "saveDocument", Map.of("source", "/a", "name", "b")).toString());

        answerPicker(host, Activity.RESULT_CANCELED, null);
        // A cancel answers false, not an error.
        assertEquals("success: false", Host.await(first).toString());

        // The cancel ended the pending save; a copy that fails answers false too.
        Host.Reply second = host.send("platform", "saveDocument", Map.of("source", "/no/such/file", "name", "b", "mime", "audio/mp4"));
        // The reply stays pending until the picker is answered.
        assertFalse(second.done);
        answerPicker(host, Activity.RESULT_OK, Uri.fromFile(new File(dir.getRoot(), "b")));
        // The picker succeeded, but /no/such/file cannot be opened, so SaveDocumentTask answers
        // false.
        assertEquals("success: false", Host.await(second).toString());
    }

    private static void answerPicker(Host host, int resultCode, Uri document) {
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // A cancel carries no data intent; a pick carries the document URI as the intent's data.
        shadowOf(host.activity).receiveResult(picker, resultCode, document == null ? null : new Intent().setData(document));
    }
}
