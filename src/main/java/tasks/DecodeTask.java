/*
 * Decodes one input file to float samples off the main thread. run calls the static
 * MainActivity.decodeToFloat and then posts an EmptyResultTask or a FailureTask to
 * activity.handler, so the MethodChannel.Result is only answered from the handler's thread.
 */
package tasks;

import app.audio.EmptyResultTask;
import app.audio.FailureTask;

import com.ixlaren.memo.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs on the executor and posts its outcome to the activity's handler: null on success,
 * decode_failed on an Exception.
 */
public final class DecodeTask implements Runnable {

    // 2 decodes input to 16 kHz mono float32 at output; the decoding channel queues only that kind
    public final int kind;
    public final MainActivity activity;
    public final String input;
    public final String output;
    public final MethodChannel.Result result;

    public DecodeTask(MainActivity activity, String input, String output, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.input = input;
        this.output = output;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            MainActivity.decodeToFloat(input, output);
            // Posted only once decodeToFloat has returned, so success is never reported while the
            // decode is still running.
            activity.handler.post(new EmptyResultTask(result, 0));
        } catch (Exception e) {
            activity.handler.post(new FailureTask(result, e, 1));
        }
    }
}
