// Stand-in for the Flutter host activity: it draws nothing, keeps the method-call handlers that
// the app registers under channel names and hands each call from the Dart side to one of them.
package base;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    // Runs on the main thread; a channel with no handler answers not implemented.
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // A handler's exception propagates here; Flutter's MethodChannel catches it and
            // answers with an error instead.
            handler.onMethodCall(call, result);
        }
    }
}
