package app.audio;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * Posted with kind 1 after a successful transcode and kind 0 after a successful decode, so that
 * success answers with null.
 */
public final class EmptyResultTask implements Runnable {

    // 0 and 1 answer with null, anything else with an empty map
    public final int kind;
    public final MethodChannel.Result result;

    public EmptyResultTask(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Every case returns, so case order does not matter; 2, 3 and default behave alike.
        switch (kind) {
            case 1:
                result.success(null);
                return;
            default:
                result.success(new HashMap<>());
                return;
            case 2:
                result.success(new HashMap<>());
                return;
            case 3:
                result.success(new HashMap<>());
                return;
            case 0:
                result.success(null);
                return;
        }
    }
}
