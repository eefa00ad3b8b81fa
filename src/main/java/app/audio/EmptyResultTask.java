package app.audio;

import j4.l_2;

import java.util.HashMap;

/**
 * Posted with kind 1 after a successful transcode and kind 0 after a successful decode, so that
 * success answers with null.
 */
public final class EmptyResultTask implements Runnable {

    // 0 and 1 answer with null, anything else with an empty map
    public final int kind;
    public final l_2 result;

    public EmptyResultTask(l_2 result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        int i = this.kind;
        final l_2 result = this.result;
        // Every case returns, so case order does not matter; 2, 3 and default behave alike.
        switch (i) {
            case 1:
                result.c(null);
                return;
            default:
                result.c(new HashMap<>());
                return;
            case 2:
                result.c(new HashMap<>());
                return;
            case 3:
                result.c(new HashMap<>());
                return;
            case 0:
                result.c(null);
                return;
        }
    }
}
