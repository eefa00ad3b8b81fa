// Stand-in for the Flutter host activity: it draws nothing, keeps the method-call handlers that
// the app registers under channel names and hands each call from the Dart side to one of them.
package base;

import android.app.Activity;

import j4.l_2;

import java.util.HashMap;
import java.util.Map;

import k4.n_2;
import k4.o_2;

public class BaseActivity extends Activity {

    private final Map<String, o_2> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, o_2 handler) {
        handlers.put(channel, handler);
    }

    // Runs on the main thread; a channel with no handler answers not implemented.
    public void invokeMethod(String channel, n_2 call, l_2 result) {
        o_2 handler = handlers.get(channel);
        if (handler == null) {
            result.a();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
