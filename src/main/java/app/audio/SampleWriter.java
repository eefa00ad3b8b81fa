package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class SampleWriter extends FunctionReferenceImpl implements Function1 {

    public final int kind;

    public SampleWriter(FloatSink sink) {
        // invoke casts receiver back to FloatSink, so the receiver given here must be a FloatSink.
        super(1, sink, FloatSink.class, "write", "write(F)V", 0);
        kind = 0;
    }

    public SampleWriter(int arity, Object receiver, Class owner, String name, String signature, int flags, int extraFlags) {
        super(arity, receiver, owner, name, signature, flags);
        kind = 1;
    }

    // Writes one float as four little-endian bytes to the sink.
    @Override
    public final Object invoke(Object obj) {
        try {
            float floatValue = ((Number) obj).floatValue();
            FloatSink sink = (FloatSink) receiver;
            ByteBuffer buf = sink.buffer;
            ((Buffer) buf).clear();
            buf.putFloat(floatValue);
            sink.out.write(buf.array());
            return Unit.INSTANCE;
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
