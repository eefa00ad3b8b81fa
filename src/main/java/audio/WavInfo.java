/*
 * Immutable result of parsing a WAV header: Host.serveWav seeks to dataOffset and reads dataLength
 * bytes, which hold the interleaved samples for channels at sampleRate.
 */
package audio;

// Where the 16-bit PCM samples of a WAV file lie, and how they are laid out.
public final class WavInfo {

    public final int sampleRate;
    public final int channels;
    /**
     * Counted from the start of the file and past the data chunk's 8-byte header.
     */
    public final long dataOffset;
    public final long dataLength;

    public WavInfo(int sampleRate, int channels, long dataOffset, long dataLength) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }
}
