package app.audio;

import j4.l_2;

/**
 * Posted through the activity's handler by TranscodeTask with kind 0 and by ActivityTask with
 * kind 1; the exception message is passed on as is, even when null.
 */
public final class FailureTask implements Runnable {

    // 0 reports a failed transcode, anything else a failed decode
    public final int kind;
    public final l_2 result;
    public final Exception error;

    public FailureTask(l_2 result, Exception error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        int i = this.kind;
        Exception exc = this.error;
        l_2 r = this.result;
        switch (i) {
            case 0:
                r.b("transcode_failed", exc.getMessage(), null);
                break;
            default:
                r.b("decode_failed", exc.getMessage(), null);
                break;
        }
    }
}
