package app.audio;

import com.ixlaren.memo.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs on the executor and always posts its outcome to the activity's handler: null on success,
 * transcode_failed on an Exception.
 */
public final class TranscodeTask implements Runnable {

    public final MainActivity activity;
    public final String input;
    public final String output;
    public final int bitRate;
    public final MethodChannel.Result result;

    public TranscodeTask(MainActivity activity, String input, String output, int bitRate, MethodChannel.Result result) {
        this.activity = activity;
        this.input = input;
        this.output = output;
        this.bitRate = bitRate;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            MainActivity.encodeAac(bitRate, input, output);
            activity.handler.post(new EmptyResultTask(result, 1));
        } catch (Exception e) {
            // Only Exception is caught; an Error thrown by encodeAac posts no reply.
            activity.handler.post(new FailureTask(result, e, 0));
        }
    }
}
