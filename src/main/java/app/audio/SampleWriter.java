package app.audio;

import b5.l_2;

import c5.g_2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SampleWriter extends g_2 implements l_2 {

    public final int kind;

    public SampleWriter(FloatSink sink) {
        // b casts k back to FloatSink, so the receiver given here must be a FloatSink.
        super(1, sink, FloatSink.class, "write", "write(F)V", 0, 0);
        kind = 0;
    }

    public SampleWriter(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags, extraFlags);
        kind = 1;
    }

    // Writes one float as four little-endian bytes to the sink.
    @Override
    public final Object b(Object obj) {
        try {
            float floatValue = ((Number) obj).floatValue();
            FloatSink sink = (FloatSink) k;
            ByteBuffer buf = sink.buffer;
            ((Buffer) buf).clear();
            buf.putFloat(floatValue);
            sink.out.write(buf.array());
            return q4.g_2.a;
        } catch (Throwable thrown) {
            // An IOException from write reaches the caller unchecked, for example through
            // LinearResampler.pushSample.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
