/*
 * Declares one requestFocus() method with no arguments and no return value.
 */
package eye.util.charactoristic;

public interface Focusable {

	void requestFocus();
}
