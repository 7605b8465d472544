/*
 * Implemented by operators that may only appear under a boss operator they accept.
 */
package eye.vodel.term;

public interface IsMinion {

  public boolean canWorkFor(Operator boss);
}
