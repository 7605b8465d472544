/*
 * Holds a list of strings with HasListVodel's change tracking.
 */
package eye.vodel;

public class StringListVodel extends HasListVodel<String> {}
