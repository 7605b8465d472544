package eye.vodel;

import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;

public class VodelUtil {

   private VodelUtil() {
   }

   public static void addLazySave(HasValueVodel<?>... vodels){
      for (HasValueVodel<?> vodel : vodels) {
         vodel.addValueChangeHandler((e) -> {
            // Only user input triggers a save; programmatic setValue calls do not.
            if (e.userInput){
               Env.getDataService().lazySave();
            }
         });
      }
   }
   public static String getNameFromLabel(String label){
      // Each run of non-word characters becomes one underscore, e.g. "First Name!" becomes
      // "First_Name_". The label must not be null.
      label = label.replaceAll("\\W+", "_");
      return StringUtil.lowerCaseFirstLetter(label);
   }

   /** Returns the previous sibling of the given term among its parent's
    * children, or null if it has no parent.
    */
    public static <X extends Vodel> X getPreviousSibling(Vodel term){
      // The parent must be a TermVodel, or the cast throws ClassCastException.
      TermVodel parent = (TermVodel)term.getParent();
      if (parent == null){
         return null;
      }
      return (X) parent.getChildren().getPreviousSibling(term);
    }
    
}
