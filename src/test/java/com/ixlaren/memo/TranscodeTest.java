/*
 * Tests the transcoder channel and MainActivity.readWavInfo against WAV files built byte by byte.
 * fmt, chunk and riff assemble the little-endian RIFF layout, write saves it in the temporary
 * folder, and read parses it through a RandomAccessFile. Robolectric's media shadows play the
 * device's AAC encoder and muxer.
 */
package com.ixlaren.memo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

import audio.WavInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void transcodesStereoWavIntoMp4() throws Exception {
        byte[] pcm = new byte[400];
        // Bytes run 0 to 255 and wrap around, so any reordering or loss shows in the comparison.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        // Stereo 16-bit at 16 kHz: the 400 bytes are 100 frames of 4 bytes.
        String in = write("in.wav", riff(fmt(1, 2, 16000, 16), chunk("data", pcm)));
        File out = new File(dir.getRoot(), "out.m4a");

        Host.Reply reply = new Host().call("transcoder", "transcodeToAac",
                Map.of("input", in, "output", out.getPath(), "bitRate", 64000));

        assertEquals("success: null", reply.toString());
        // Robolectric's encoder and muxer pass the PCM frames through to the file.
        assertArrayEquals(pcm, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void transcoderChannelDefaultsBitRateAndReportsFailures() throws Exception {
        // A one-slot array, so the anonymous codec can hand the configured format back to the
        // test.
        MediaFormat[] configured = new MediaFormat[1];
        // Replaces the AAC encoder with one using 512-byte buffers that copies input to output and
        // records its configuration.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        configured[0] = format;
                    }
                }));
        Host host = new Host();
        // 64 bytes of mono 16-bit silence: 32 samples at 8 kHz.
        String wav = write("in.wav", riff(fmt(1, 1, 8000, 16), chunk("data", new byte[64])));
        String out = dir.getRoot() + "/out.m4a";

        assertEquals("success: null", host.call("transcoder", "transcodeToAac", Map.of("input", wav, "output", out)).toString());
        // No bitRate argument was sent, so the encoder is configured with 48000.
        assertEquals(48000, configured[0].getInteger(MediaFormat.KEY_BIT_RATE));

        String text = write("notes.txt", "not a wave file at all".getBytes(StandardCharsets.US_ASCII));
        assertEquals("error transcode_failed: not a WAV: " + text,
                host.call("transcoder", "transcodeToAac", Map.of("input", text, "output", out)).toString());
        String s24 = write("s24.wav", riff(fmt(1, 1, 8000, 24), chunk("data", new byte[6])));
        // readWavInfo gives null for 24-bit PCM (see below), and the channel reports that as not
        // 16-bit PCM.
        assertEquals("error transcode_failed: not 16-bit PCM: " + s24,
                host.call("transcoder", "transcodeToAac", Map.of("input", s24, "output", out)).toString());
    }

    @Test
    public void readWavInfoFindsPcmDataOrRejectsTheFile() throws Exception {
        // An odd-sized chunk before data is skipped with its pad byte; data runs to the end of
        // the file, trimmed to whole samples.
        byte[] odd = chunk("LIST", new byte[17]);
        // The LIST chunk takes 8 + 17 + 1 pad = 26 bytes.
        WavInfo info = read(riff(fmt(1, 2, 44100, 16), odd, chunk("data", new byte[9])));
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        // 12 for the RIFF header, 24 for fmt, 26 for LIST and 8 for the data header: 70.
        assertEquals(12 + 24 + odd.length + 8, info.dataOffset);
        // Nine data bytes hold four whole 16-bit samples, 8 bytes; the odd byte is dropped.
        assertEquals(8, info.dataLength);
        // Format 0xfffe, the extensible WAV format, is accepted with 16-bit samples.
        assertEquals(1, read(riff(fmt(0xfffe, 1, 8000, 16), chunk("data", new byte[4]))).channels);
        // 24-bit PCM gives null rather than an exception.
        assertNull(read(riff(fmt(1, 1, 8000, 24), chunk("data", new byte[6]))));

        // Format 3 is IEEE float, which is not PCM.
        assertRejected(IllegalArgumentException.class, "not PCM", riff(fmt(3, 1, 8000, 32), chunk("data", new byte[4])));
        assertRejected(IllegalArgumentException.class, "data before fmt", riff(chunk("data", new byte[4]), fmt(1, 1, 8000, 16)));
        assertRejected(IllegalArgumentException.class, "empty WAV", riff(fmt(1, 1, 8000, 16), chunk("data", new byte[0])));
        // A file that ends without a data chunk throws IOException, not IllegalArgumentException.
        assertRejected(IOException.class, "no data chunk", riff(fmt(1, 1, 8000, 16)));
    }

    private void assertRejected(Class<? extends Exception> type, String message, byte[] wav) {
        Exception e = assertThrows(type, () -> read(wav));
        // Only the start of the message is compared; a shorter message throws
        // StringIndexOutOfBoundsException and fails the test.
        assertEquals(message, e.getMessage().substring(0, message.length()));
    }

    private WavInfo read(byte[] wav) throws IOException {
        // Every call overwrites the same t.wav.
        String path = write("t.wav", wav);
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            return MainActivity.readWavInfo(path, raf);
        }
    }

    private String write(String name, byte[] bytes) throws IOException {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private static byte[] fmt(int format, int channels, int rate, int bits) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The 16-byte fmt body holds the format tag, channels, sample rate, byte rate, block align
        // and bits per sample; fmt(1, 2, 16000, 16) gives a byte rate of 64000 and a block align
        // of 4.
        b.putShort((short) format).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
        return chunk("fmt ", b.array());
    }

    private static byte[] chunk(String id, byte[] body) {
        // An 8-byte header of id and little-endian size, then the body, then a pad byte when the
        // body is odd; the size field counts the body only.
        ByteBuffer b = ByteBuffer.allocate(8 + body.length + (body.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        // The data chunk is last and runs to the end of the file, so it gets no pad byte.
        return id.equals("data") ? Arrays.copyOf(b.array(), 8 + body.length) : b.array();
    }

    private static byte[] riff(byte[]... chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] c : chunks) out.write(c);
        byte[] body = out.toByteArray();
        ByteBuffer b = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts "WAVE" and the chunks but not its own 8-byte header: a fmt chunk
        // and a 400-byte data chunk give 4 + 24 + 408 = 436.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(4 + body.length).put("WAVE".getBytes(StandardCharsets.US_ASCII)).put(body);
        return b.array();
    }
}
