/*
 * Holds an output stream and a reusable four-byte little-endian buffer that SampleWriter fills for
 * each float sample.
 */
package app.audio;

import java.io.BufferedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FloatSink {

    public final BufferedOutputStream out;
    public final ByteBuffer buffer;

    public FloatSink(BufferedOutputStream out) {
        this.out = out;
        this.buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    }
}
