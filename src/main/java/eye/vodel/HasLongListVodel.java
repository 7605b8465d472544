/*
 * Holds a list of Long values, converting every incoming element whenever setValue runs.
 */
package eye.vodel;

import java.util.ArrayList;

public class HasLongListVodel extends HasListVodel<Long> {

   @Override
   public void setValue(ArrayList newValue, boolean userInput) {
      ArrayList accum = new ArrayList();
      for (Object val : newValue) {
         // Integer 3 becomes 3L; non-numbers throw.
         accum.add(((Number)val).longValue());
      }
      super.setValue(accum, userInput);
   }
   
}
