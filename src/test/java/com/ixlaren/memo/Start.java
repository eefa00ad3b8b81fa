/*
 * Runs an interactive session rather than assertions. It parses -Dcalls into method calls, sends
 * each through Host and prints each reply. Around each call it plays the device's side: it serves
 * a WAV file's samples to the extractor before a decode, reports the machine's real free space,
 * answers the document picker, runs the recording service and reports the settings screen that was
 * opened.
 */
package com.ixlaren.memo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side and the device. Not
 * part of the default test run; the README shows how to start it. -Dcalls holds the calls, sent
 * in order and separated by ";", each "CHANNEL METHOD key=value ..." with CHANNEL decoder,
 * platform or transcoder; -Dpick answers the document picker with a document URI, or "cancel".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.activity;
        String pick = System.getProperty("pick", "cancel");
        ServiceController<RecordingForegroundService> service = null;
        // With no -Dcalls, the single empty string gives one empty word and is skipped below.
        for (String line : System.getProperty("calls", "").split(";")) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) continue;
            String method = words[1];
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                // The limit of 2 keeps any further "=" in the value; a word without "=" gets an
                // empty value.
                String[] pair = words[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                // Nine digits always fit an int, so bitRate=64000 becomes Integer 64000; longer
                // numbers stay strings.
                arguments.put(pair[0], value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value);
            }
            Object input = arguments.get("input");
            // Only an existing file is served; any other input leaves the extractor without a
            // track for it.
            if (method.equals("decodeToF32") && input instanceof String && new File((String) input).isFile()) {
                try {
                    Host.serveWav((String) input);
                } catch (Exception e) {
                    System.out.println("host: " + input + " is no 16-bit WAV, the extractor finds no track in it");
                }
            }
            if (method.equals("availableStorageBytes")) {
                File files = activity.getFilesDir();
                int block = ShadowStatFs.BLOCK_SIZE;
                // Sizes become whole blocks of BLOCK_SIZE, so the answer is the machine's usable
                // space rounded down to a block.
                ShadowStatFs.registerStats(files, (int) (files.getTotalSpace() / block),
                        (int) (files.getFreeSpace() / block), (int) (files.getUsableSpace() / block));
                System.out.println("host: the machine has " + files.getUsableSpace() + " bytes free at " + files);
            }
            Host.Reply reply = host.send(words[0], method, arguments);
            // Only a save still without a reply is waiting on the picker; one already answered
            // needs no picker answer.
            if (method.equals("saveDocument") && !reply.done) {
                Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("host: document picker " + picker.getAction() + " for "
                        + picker.getStringExtra(Intent.EXTRA_TITLE) + " (" + picker.getType() + ") answers " + pick);
                boolean cancel = pick.equals("cancel");
                shadowOf(activity).receiveResult(picker, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        cancel ? null : new Intent().setData(Uri.parse(pick)));
            }
            System.out.println(line.trim() + " -> " + Host.await(reply));
            // Only a true answer means a start was requested; the controller then creates the
            // service and delivers the started intent with flags 0 and startId 1.
            if (method.equals("startRecordingService") && Boolean.TRUE.equals(reply.value)) {
                service = Robolectric.buildService(RecordingForegroundService.class,
                        shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
                Notification n = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("host: foreground notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" on channel \"" + activity.getSystemService(android.app.NotificationManager.class)
                        .getNotificationChannel(n.getChannelId()).getName() + "\", ongoing: "
                        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0));
            }
            // The stopped-service request is taken first; the controller is destroyed only when a
            // stop was requested and a service is running here.
            if (method.equals("stopRecordingService") && shadowOf(activity).getNextStoppedService() != null && service != null) {
                service.destroy();
                // Cleared so that a later stop without a new start does nothing.
                service = null;
                System.out.println("host: recording service stopped");
            }
            if (method.equals("openAppSettings")) {
                Intent opened = shadowOf(activity).getNextStartedActivity();
                System.out.println("host: opened " + opened.getAction() + " " + opened.getData());
            }
        }
    }
}
