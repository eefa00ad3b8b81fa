package app.audio;

import io.flutter.plugin.common.MethodChannel;

/**
 * Posted through the activity's handler by TranscodeTask with kind 0 and by DecodeTask with
 * kind 1; the exception message is passed on as is, even when null.
 */
public final class FailureTask implements Runnable {

    // 0 reports a failed transcode, anything else a failed decode
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public FailureTask(MethodChannel.Result result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                result.error("transcode_failed", error.getMessage(), null);
                break;
            default:
                result.error("decode_failed", error.getMessage(), null);
                break;
        }
    }
}
