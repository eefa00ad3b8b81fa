// Stand-in for the Flutter embedding's method call: the method name and its arguments as the Dart
// side sent them. Not Flutter's code; only the members this app reads.
package k4;

import java.util.Map;

public final class n_2 {

    // The method name.
    public final String a;
    public final Object arguments;

    public n_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    // The argument under key, or null when there is none.
    public Object a(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
