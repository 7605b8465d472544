/*
 * Holds two public static mutable flags shared across the process.
 */
package eye.vodel;

public class VodelConfig {

   public static boolean SHOW_READ_ONLY = false;
   public static boolean SHOW_LOCALS = true;
}
