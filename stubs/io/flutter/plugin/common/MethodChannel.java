// Stand-in for the Flutter embedding's method channel types that the app names: the handler that a
// channel hands its calls to, and the reply to a call. Not Flutter's code.
package io.flutter.plugin.common;

/**
 * Only the interfaces here; Flutter's class also carries calls over a messenger.
 */
public final class MethodChannel {

    public interface MethodCallHandler {

        void onMethodCall(MethodCall call, Result result);
    }

    // Exactly one of the three is called.
    public interface Result {

        // The call succeeded with a value.
        void success(Object result);

        // The call failed with an error code, a message and details.
        void error(String errorCode, String errorMessage, Object errorDetails);

        // The method is not implemented.
        void notImplemented();
    }
}
