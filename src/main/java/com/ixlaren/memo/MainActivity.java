/*
 * Hosts three Flutter method channels and holds the media routines behind them. onCreate registers
 * one ChannelHandler per channel name. onActivityResult finishes a pending save: it takes the
 * callback and source path held in the fields and hands them, with the picked URI, to a
 * SaveDocumentTask on a new thread. decodeToFloat runs an extractor and decoder loop that mixes
 * each frame to mono and pushes it through a LinearResampler into a FloatSink. encodeAac locates
 * the PCM region with readWavInfo, feeds it to an AAC encoder, and has a MediaMuxer write the
 * encoded output to an MP4 file.
 */
package com.ixlaren.memo;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.SaveDocumentTask;

import app.audio.ChannelHandler;
import app.audio.FloatSink;
import app.audio.LinearResampler;
import app.audio.SampleWriter;
import audio.WavInfo;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {

    public static final int STABLE = 0;
    /**
     * Request code that marks results from the document picker; any other request code goes to the
     * base class.
     */
    public static final int REQ_SAVE_DOCUMENT = 7461;
    /**
     * onActivityResult reads this together with pendingPath and clears both, so each pending save
     * is answered at most once.
     */
    public MethodChannel.Result pendingCallback;
    public String pendingPath;
    /**
     * A single worker thread, so submitted tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts work to the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMethodCallHandler("com.ixlaren.memo/decoder", new ChannelHandler(this, 0));
        setMethodCallHandler("com.ixlaren.memo/platform", new ChannelHandler(this, 1));
        setMethodCallHandler("com.ixlaren.memo/transcoder", new ChannelHandler(this, 2));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_SAVE_DOCUMENT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Both fields are copied to locals and cleared before any answer is sent, so a second
        // result with the same request code hits the null check below and answers nothing.
        final MethodChannel.Result callback = pendingCallback;
        if (callback == null) return;
        final String sourcePath = pendingPath;
        pendingCallback = null;
        pendingPath = null;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled pick, a missing URI or a missing source path is reported as false on
        // the calling thread.
        if (resultCode != RESULT_OK || uri == null || sourcePath == null) {
            callback.success(Boolean.FALSE);
            return;
        }
        // The save runs on a fresh thread instead of the executor, so it does not wait behind
        // queued executor work; the task receives the callback along with the URI and source path.
        new Thread(new SaveDocumentTask(this, uri, sourcePath, callback, 1)).start();
    }

    /**
     * Decodes the first audio track of inPath, mixes each frame to one mono float and writes the
     * samples through a LinearResampler into outPath. Throws IllegalArgumentException when the
     * file has no audio track. The codec is released in the inner finally and the extractor in the
     * outer one, including on failure.
     */
    public static void decodeToFloat(String inPath, String outPath) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(inPath);
            int trackIndex = -1;
            MediaFormat format = null;
            // Only the first track whose MIME type starts with "audio/" is used; any others are
            // ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i; format = f; break;
                }
            }
            if (trackIndex < 0) throw new IllegalArgumentException("no audio track in " + inPath);
            ex.selectTrack(trackIndex);
            String mime = format.getString(MediaFormat.KEY_MIME);
            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            try {
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int chans = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Assumed to be 16-bit PCM until an output format change reports a PCM encoding.
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outPath), 65536)) {
                    FloatSink sink = new FloatSink(out);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    LinearResampler resampler = null;
                    boolean inputDone = false, outputDone = false;
                    while (!outputDone) {
                        if (!inputDone) {
                            // The timeout is 10_000 microseconds. A negative index means no buffer
                            // is free, and the loop still goes on to drain output so the codec can
                            // make progress.
                            int ib = codec.dequeueInputBuffer(10_000);
                            if (ib >= 0) {
                                ByteBuffer b = codec.getInputBuffer(ib);
                                int n = ex.readSampleData(b, 0);
                                // An empty buffer carrying the end-of-stream flag tells the
                                // decoder that input is finished; no further input is queued after
                                // it.
                                if (n < 0) { codec.queueInputBuffer(ib, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                                else { codec.queueInputBuffer(ib, 0, n, ex.getSampleTime(), 0); ex.advance(); }
                            }
                        }
                        int ob = codec.dequeueOutputBuffer(info, 10_000);
                        // The decoder's real output format replaces the rate, channel count and
                        // encoding that were read from the container.
                        if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat nf = codec.getOutputFormat();
                            rate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            chans = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING))
                                encoding = nf.getInteger(MediaFormat.KEY_PCM_ENCODING);
                        } else if (ob >= 0) {
                            // Created lazily, using the rate in effect when the first output
                            // buffer arrives; a later format change does not rebuild it.
                            if (resampler == null) resampler = new LinearResampler(rate);
                            ByteBuffer buf = codec.getOutputBuffer(ob);
                            buf.position(info.offset);
                            buf.limit(info.offset + info.size);
                            // Codec PCM output is in native byte order, so the float and short
                            // views must read it that way.
                            buf.order(ByteOrder.nativeOrder());
                            // Each frame is mixed down to one mono sample.
                            if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                FloatBuffer fb = buf.asFloatBuffer();
                                float[] frame = new float[chans];
                                // Trailing samples that do not fill a whole frame are dropped.
                                // Stereo float frame (0.2, 0.6) sums to 0.8, and 0.8 / 2 gives
                                // 0.4.
                                while (fb.remaining() >= chans) {
                                    fb.get(frame);
                                    float mono = 0;
                                    for (float v : frame) mono += v;
                                    resampler.pushSample(mono / chans, new SampleWriter(sink));
                                }
                            } else {
                                ShortBuffer sb = buf.asShortBuffer();
                                short[] frame = new short[chans];
                                while (sb.remaining() >= chans) {
                                    sb.get(frame);
                                    float mono = 0;
                                    // Dividing by 32768 maps shorts into [-1, 1). Stereo frame
                                    // (16384, 8192) gives 0.5 + 0.25 = 0.75, and 0.75 / 2 gives
                                    // 0.375.
                                    for (short v : frame) mono += v / 32768f;
                                    resampler.pushSample(mono / chans, new SampleWriter(sink));
                                }
                            }
                            codec.releaseOutputBuffer(ob, false);
                            // The buffer is released before the loop stops on the end-of-stream
                            // flag.
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true;
                        }
                    }
                    // Runs only when at least one output buffer arrived, since that is what
                    // creates the resampler.
                    if (resampler != null)
                        resampler.flush(new SampleWriter(1, sink, FloatSink.class, "write", "write(F)V", 0, 0));
                }
            } finally {
                codec.stop();
                codec.release();
            }
        } finally {
            ex.release();
        }
    }

    /**
     * Walks the RIFF chunks of a WAV file and returns the sample rate, channel count, data offset
     * and data length. Returns null when the format is not 16-bit. Throws IllegalArgumentException
     * for a wrong header, a non-PCM format, data before fmt or empty data, and IOException when no
     * data chunk exists. Leaves the file pointer wherever reading stopped.
     */
    public static WavInfo readWavInfo(String path, RandomAccessFile raf) throws IOException {
        long fileSize = raf.length();
        byte[] header = new byte[12];
        raf.readFully(header);
        if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE"))
            throw new IllegalArgumentException("not a WAV: " + path);
        int sampleRate = 0, channels = 0;
        long pos = 12;
        while (pos + 8 <= fileSize) {
            raf.seek(pos);
            byte[] ch = new byte[8];
            raf.readFully(ch);
            String chunkId = new String(ch, 0, 4, StandardCharsets.US_ASCII);
            // The masked value keeps sizes above 2^31 - 1 positive.
            long chunkSize = ByteBuffer.wrap(ch, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (chunkId.equals("fmt ")) {
                byte[] fmt = new byte[16];
                // Only the first 16 bytes of fmt are read; any extension bytes are skipped by the
                // chunk advance at the loop end.
                raf.readFully(fmt);
                ByteBuffer fb = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                int audioFormat = fb.getShort() & 0xffff;
                // Accepts tag 1 and tag 0xfffe.
                if (audioFormat != 1 && audioFormat != 0xfffe)
                    throw new IllegalArgumentException("not PCM: " + path);
                channels = fb.getShort();
                sampleRate = fb.getInt();
                fb.getInt();
                fb.getShort();
                int bits = fb.getShort();
                // A wrong bit depth gives null rather than an exception, so each caller decides
                // how to react.
                if (bits != 16) {
                    Log.w("memo", "only s16 PCM supported, got " + bits + "-bit");
                    return null;
                }
            } else if (chunkId.equals("data")) {
                if (sampleRate <= 0 || channels <= 0) throw new IllegalArgumentException("data before fmt: " + path);
                // The data runs for its chunk size, or to the end of the file when the size is 0
                // or too large, trimmed to whole 16-bit samples.
                long dataLen = fileSize - pos - 8;
                if (chunkSize > 0 && chunkSize < dataLen) dataLen = chunkSize;
                // With a 1001-byte file, the data header at 36 and a size of 0, 1001 - 36 - 8 =
                // 957 bytes, trimmed to 956.
                dataLen -= dataLen % 2;
                if (dataLen <= 0) throw new IllegalArgumentException("empty WAV: " + path);
                return new WavInfo(sampleRate, channels, pos + 8, dataLen);
            }
            // Odd-sized chunks are followed by one pad byte. A chunk at 36 with size 25 moves pos
            // to 36 + 8 + 25 + 1 = 70.
            pos += 8 + chunkSize + (chunkSize & 1);
        }
        throw new IOException("no data chunk in " + path);
    }

    /**
     * Encodes the 16-bit PCM of a WAV file to AAC-LC at the given bit rate and writes it to an MP4
     * file. Throws IllegalArgumentException when the WAV is not 16-bit.
     */
    public static void encodeAac(int bitrate, String wavPath, String mp4Path) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wavPath, "r")) {
            WavInfo info = readWavInfo(wavPath, raf);
            if (info == null) throw new IllegalArgumentException("not 16-bit PCM: " + wavPath);
            raf.seek(info.dataOffset);
            int rate = info.sampleRate, chans = info.channels;
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, chans);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaMuxer muxer = null;
            boolean muxStarted = false;
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                codec.start();
                MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
                long pcmLeft = info.dataLength;
                // Each frame takes two bytes per channel, so stereo gives 4.
                int frameBytes = chans * 2;
                long frames = 0;
                boolean eos = false;
                int track = -1;
                byte[] chunk = new byte[8192];
                while (true) {
                    if (!eos) {
                        int ib = codec.dequeueInputBuffer(10_000);
                        if (ib >= 0) {
                            // End of stream is signalled once less than one whole frame remains;
                            // any leftover partial bytes are not encoded.
                            if (pcmLeft < frameBytes) {
                                // Timestamps are microseconds derived from the frame count. With
                                // frames a long value, the product cannot overflow at realistic
                                // lengths.
                                codec.queueInputBuffer(ib, 0, 0, frames * 1_000_000 / rate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                eos = true;
                            } else {
                                ByteBuffer b = codec.getInputBuffer(ib);
                                int n = (int) Math.min(pcmLeft, Math.min(b.capacity(), chunk.length));
                                // Trimmed to whole frames. With stereo, 8190 bytes become 8188.
                                n -= n % frameBytes;
                                raf.readFully(chunk, 0, n);
                                b.clear(); b.put(chunk, 0, n);
                                codec.queueInputBuffer(ib, 0, n, frames * 1_000_000 / rate, 0);
                                pcmLeft -= n;
                                // 8192 stereo bytes add 2048 frames, so at 44100 Hz the next
                                // timestamp is 2048 * 1_000_000 / 44100 = 46439 µs.
                                frames += n / frameBytes;
                            }
                        }
                    }
                    int ob = codec.dequeueOutputBuffer(outInfo, 10_000);
                    if (ob == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The track can only be added once the encoder reports its output format,
                        // so muxing starts here.
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start(); muxStarted = true;
                    } else if (ob >= 0) {
                        boolean isCfg = (outInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                        // Codec-config buffers are not written as samples; empty buffers are
                        // skipped too.
                        if (outInfo.size > 0 && !isCfg)
                            muxer.writeSampleData(track, codec.getOutputBuffer(ob), outInfo);
                        codec.releaseOutputBuffer(ob, false);
                        if ((outInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    }
                }
            } finally {
                codec.stop();
                codec.release();
                // stop is called only on a muxer that was started; release runs once it exists.
                if (muxStarted) muxer.stop();
                if (muxer != null) muxer.release();
            }
        }
    }
}
