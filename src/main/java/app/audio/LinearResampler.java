/*
 * Streams output samples as input arrives: count tallies inputs, position tallies outputs, and
 * previous and current hold the last two inputs for interpolation. flush must follow the final
 * pushSample to emit the tail.
 */
package app.audio;

// Converts samples to 16 kHz by linear interpolation between neighbouring input samples.
public final class LinearResampler {

    public final int sampleRate;
    public final double ratio;
    public long position;
    public long count;
    public float previous, current;

    public LinearResampler(int sampleRate) {
        this.sampleRate = sampleRate;
        // Input samples per output sample, e.g. 48000 Hz gives 3.0.
        this.ratio = sampleRate / 16000.0;
    }

    public final void pushSample(float sample, SampleWriter writer) {
        // At 16 kHz samples pass straight through and no state changes, so flush writes nothing.
        if (sampleRate == 16000) {
            writer.invoke(sample);
            return;
        }
        this.previous = this.current;
        this.current = sample;

        this.count++;

        while (true) {
            double inputPos = this.position * this.ratio;
            // Output p needs input floor(p*ratio) and the next one; with ratio 3.0, p=1 waits
            // until count reaches 5.
            if (((long) inputPos) + 1 >= this.count) {
                break;
            }
            long index = (long) inputPos;
            float frac = (float) (inputPos - index);
            float outputValue = (this.previous * (1 - frac)) + (this.current * frac);
            writer.invoke(outputValue);
            this.position++;
        }
    }

    public final void flush(SampleWriter writer) {
        if (sampleRate != 16000 && this.count != 0) {
            long outputLen = ((this.count * 16000) / sampleRate);
            while (this.position < outputLen) {
                double inputPos = this.position * this.ratio;
                long index = (long) inputPos;
                // Past the last pair the final input is repeated.
                if (index >= this.count - 1) {
                    writer.invoke(this.current);
                } else {
                    float frac = (float) (inputPos - index);
                    float outputValue = (this.previous * (1 - frac)) + (this.current * frac);
                    writer.invoke(outputValue);
                }
                this.position++;
            }
        }
    }
}
