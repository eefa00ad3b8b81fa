/*
 * Tests decoding and resampling under Robolectric. The decode tests register raw PCM tracks with
 * ShadowMediaExtractor for a file path, call the decoder channel through Host and read back the
 * little-endian float32 output. The resampler test drives LinearResampler and SampleWriter
 * directly into memory.
 */
package com.ixlaren.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import app.audio.FloatSink;
import app.audio.LinearResampler;
import app.audio.SampleWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DecodeTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void decodesStereo48kTrackTo16kMonoFloats() throws Exception {
        // 480 stereo frames whose both channels hold i * 64.
        ByteBuffer pcm = ByteBuffer.allocate(480 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 480; i++) pcm.putShort((short) (i * 64)).putShort((short) (i * 64));
        // The file stays empty; the extractor serves the track registered for its path, not its
        // contents.
        String in = dir.newFile("in.m4a").getPath();
        File out = new File(dir.getRoot(), "out.f32");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 48000, 2), pcm.array());

        Host.Reply reply = new Host().call("decoder", "decodeToF32", Map.of("input", in, "output", out.getPath()));

        assertEquals("success: null", reply.toString());
        float[] floats = floats(Files.readAllBytes(out.toPath()));
        // The resampler keeps every third of the 480 input frames at 48 kHz, which gives 160 mono
        // floats.
        assertEquals(160, floats.length);
        // Output j comes from input frame 3j; for j = 1 that is 192 / 32768 = 0.005859375, exact
        // in float, hence the zero tolerance.
        for (int j = 0; j < 160; j++) assertEquals(3 * j * 64 / 32768f, floats[j], 0);
    }

    @Test
    public void fileWithoutAudioTrackAnswersDecodeFailed() throws Exception {
        String in = dir.newFile("clip.mp4").getPath();
        // A video-only track leaves the extractor with no audio track, so the decode fails.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[0]);

        Host.Reply reply = new Host().call("decoder", "decodeToF32", Map.of("input", in, "output", dir.getRoot() + "/o"));

        assertEquals("error decode_failed: no audio track in " + in, reply.toString());
    }

    @Test
    public void resamplerInterpolatesAndFlushesToTheInputLength() throws Exception {
        // 8 kHz doubles: halfway values between inputs, and the flush repeats the last input.
        assertArrayEquals(new float[] {0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3}, resample(8000, 0, 1, 2, 3), 0);
        // 48 kHz keeps every third input; 16 kHz passes straight through.
        assertArrayEquals(new float[] {0, 3}, resample(48000, 0, 1, 2, 3, 4, 5), 0);
        assertArrayEquals(new float[] {0.1f, 0.2f}, resample(16000, 0.1f, 0.2f), 0);
    }

    private static float[] resample(int rate, float... samples) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The buffer holds bytes until out.flush() runs, so reading bytes any earlier could see
        // none.
        BufferedOutputStream out = new BufferedOutputStream(bytes);
        SampleWriter writer = new SampleWriter(new FloatSink(out));
        LinearResampler resampler = new LinearResampler(rate);
        for (float sample : samples) resampler.pushSample(sample, writer);
        // flush writes what the resampler still holds, such as the repeated last sample at 8 kHz.
        resampler.flush(writer);
        out.flush();
        return floats(bytes.toByteArray());
    }

    private static float[] floats(byte[] bytes) {
        // bytes.length / 4 drops any trailing bytes that do not form a whole float.
        float[] floats = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(floats);
        return floats;
    }
}
