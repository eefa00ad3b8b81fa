/*
 * Tests the platform channel's service, storage and settings methods. The activity only asks
 * Android to start or stop RecordingForegroundService, so runService builds the service
 * separately, gives it the intent that was started and reads the notification it put in the
 * foreground.
 */
package com.ixlaren.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void startsRecordingServiceInForegroundAndStopsIt() throws Exception {
        Host host = new Host();
        Host.Reply reply = host.call("platform", "startRecordingService", Map.of("title", "Memo 3", "channelName", "Memos"));
        assertEquals("success: true", reply.toString());

        // The service is run with the very intent that the activity started.
        Notification n = runService(shadowOf(host.activity).getNextStartedService());
        assertEquals("Memo 3", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Memos", channelName(host, n));
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.contentIntent);

        assertEquals("success: null", host.call("platform", "stopRecordingService", Map.of()).toString());
        // Only the stop request for the same component is checked; the built service is not
        // destroyed here.
        assertEquals(new ComponentName(host.activity, RecordingForegroundService.class),
                shadowOf(host.activity).getNextStoppedService().getComponent());
    }

    @Test
    public void notificationFallsBackToRecording() throws Exception {
        Host host = new Host();
        // An intent with a title but no channelName extra: the channel name falls back to
        // "Recording".
        Notification titled = runService(new Intent(host.activity, RecordingForegroundService.class).putExtra("title", "Memo 4"));
        assertEquals("Memo 4", titled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Recording", channelName(host, titled));
        // A null intent, which Android passes when it restarts a sticky service, makes the title
        // fall back too.
        Notification bare = runService(null);
        assertEquals("Recording", bare.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void availableStorageBytesOfFilesDirectory() throws Exception {
        Host host = new Host();
        // 100 total, 60 free and 40 available blocks for the files directory.
        ShadowStatFs.registerStats(host.activity.getFilesDir(), 100, 60, 40);

        // The answer is the available blocks times the block size, 40 * BLOCK_SIZE, not the 60
        // free ones.
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, host.call("platform", "availableStorageBytes", Map.of()).value);
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        Host host = new Host();

        assertEquals("success: null", host.call("platform", "openAppSettings", Map.of()).toString());
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.parse("package:com.ixlaren.memo"), opened.getData());
    }

    // Starts the service as Android would, with the intent that was sent, and returns its
    // foreground notification.
    private static Notification runService(Intent intent) {
        RecordingForegroundService service = Robolectric.buildService(RecordingForegroundService.class).create().get();
        service.onStartCommand(intent, 0, 1);
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String channelName(Host host, Notification n) {
        // Looks the channel up by the notification's id, so the test fails unless that channel was
        // created in the NotificationManager.
        return host.activity.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName().toString();
    }
}
