/*
 * Drives MainActivity without a device. Each Host builds a fresh activity. send routes a
 * MethodCall through the activity's invokeMethod with a Reply as the Result. await pumps the main
 * looper so that replies posted from worker threads to the activity's handler get delivered.
 * serveWav supplies an extractor track for a WAV file.
 */
package com.ixlaren.memo;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import audio.WavInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Dart side and the device for MainActivity under Robolectric: launches the activity,
 * sends method calls to the channels it registered and waits for each reply on the main thread.
 */
public final class Host {

    /**
     * setup() takes the activity through create, start and resume before any call is sent.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A reply as the Dart side sees it: not implemented, an error or a success value. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Volatile, and always written after the other fields, so once await reads done as true,
         * the values set along with it are visible too.
         */
        public volatile boolean done;
        public boolean notImplemented;
        public String code;
        public String message;
        public Object value;

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void success(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public String toString() {
            // A reply still pending when await times out prints as "no reply".
            if (!done) return "no reply";
            if (notImplemented) return "not implemented";
            return code != null ? "error " + code + ": " + message : "success: " + value;
        }
    }

    /** Sends a call on the channel com.ixlaren.memo/NAME without waiting for the reply. */
    public Reply send(String channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.invokeMethod("com.ixlaren.memo/" + channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Runs the main looper until the reply arrives, for 30 seconds at most. */
    public static Reply await(Reply reply) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!reply.done && System.currentTimeMillis() < end) {
            // idle runs every task queued on the main looper, which is where worker threads post
            // their replies; the short sleep gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return reply;
    }

    public Reply call(String channel, String method, Map<String, Object> arguments) throws InterruptedException {
        return await(send(channel, method, arguments));
    }

    /** As a device's extractor would, serves the samples of the 16-bit WAV at path as its audio track. */
    public static void serveWav(String path) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            WavInfo info = MainActivity.readWavInfo(path, raf);
            // readWavInfo gives null for PCM that is not 16-bit (see TranscodeTest), so this line
            // then throws NullPointerException, which Start catches.
            byte[] pcm = new byte[(int) info.dataLength];
            raf.seek(info.dataOffset);
            raf.readFully(pcm);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, info.sampleRate, info.channels);
            // Keyed by path, so an extractor that the activity opens on the same path finds this
            // track.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        }
    }
}
