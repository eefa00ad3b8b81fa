package util;

public final class Log {

    private static final String TAG = "memo";

    private Log() {
    }

    // Logs prefix, value and suffix as one warning, for example "only s16 PCM supported, got 24-bit".
    public static void w(String prefix, int value, String suffix) {
        android.util.Log.w(TAG, prefix + value + suffix);
    }
}
