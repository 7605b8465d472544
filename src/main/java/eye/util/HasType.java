/*
 * Lets an object report its type as a string.
 */
package eye.util;

public interface HasType {
	public String getType();
}
