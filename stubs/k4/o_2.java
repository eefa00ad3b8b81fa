// Stand-in for the Flutter embedding's method-call handler that a channel hands its calls to.
package k4;

public interface o_2 {

    void onMethodCall(n_2 call, p_2 result);
}
