package text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Encodings {

    // RIFF chunk ids are four ASCII characters.
    public static final Charset DEFAULT = StandardCharsets.US_ASCII;

    private Encodings() {
    }
}
