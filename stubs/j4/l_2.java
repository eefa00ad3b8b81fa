// Stand-in for the Flutter embedding's reply to a method call: exactly one of the three is called.
package j4;

import k4.p_2;

public interface l_2 extends p_2 {

    // The method is not implemented.
    void a();

    // The call failed with an error code, a message and details.
    void b(String code, String message, Object details);

    // The call succeeded with a value.
    void c(Object value);
}
