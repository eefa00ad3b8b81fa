// Stand-in for the Flutter embedding's reply to a method call, as a handler receives it; the
// reply itself is j4.l_2.
package k4;

public interface p_2 {
}
