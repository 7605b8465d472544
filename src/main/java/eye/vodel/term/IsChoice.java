/*
 * Marker interface: OpService.doRegister files operators that implement it into subroutines.
 */
package eye.vodel.term;

public interface IsChoice {

}
