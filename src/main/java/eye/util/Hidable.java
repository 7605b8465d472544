/*
 * Contract for objects that can report whether they are currently hidden.
 */
package eye.util;

public interface Hidable
{
	public boolean isHidden();
}
