// Stand-in for Synthetica's de.javasoft.plaf.synthetica.SyntheticaState: a component state as SynthConstants bits.
package de.javasoft.plaf.synthetica;

import javax.swing.plaf.synth.SynthConstants;

public class SyntheticaState {
   /**
    * Only four states here; Synthetica's enum has more, such as pressed and focused.
    */
   public enum State {
      UNDEFINED(0), HOVER(SynthConstants.MOUSE_OVER), SELECTED(SynthConstants.SELECTED), DISABLED(
            SynthConstants.DISABLED);

      final int bits;

      State(int bits) {
         this.bits = bits;
      }
   }

   private int state;

   public SyntheticaState(int state) {
      this.state = state;
   }

   public SyntheticaState(State state) {
      this(state.bits);
   }

   public int getState() {
      return state;
   }

   public void setState(State s) {
      state |= s.bits;
   }
}
