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
        int i = this.kind;
        Exception exc = this.error;
        MethodChannel.Result r = this.result;
        switch (i) {
            case 0:
                r.error("transcode_failed", exc.getMessage(), null);
                break;
            default:
                r.error("decode_failed", exc.getMessage(), null);
                break;
        }
    }
}
