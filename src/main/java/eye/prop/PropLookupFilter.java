/*
 * Narrows prop suggestions by the user's institutional access and by a time suffix typed at the
 * end of the lookup text. The constructor cuts a suffix such as "3y", "2q", "t12m" or a bare
 * trailing digit off text and leaves the rest for prefix matching.
 */
package eye.prop;

import eye.service.AuthService;
import eye.util.charactoristic.Filter;

final class PropLookupFilter implements Filter<Prop> {

   private String timeCode;
   private final boolean isInstitution;
   public String text;
   private boolean specifiesTimeCode;

   PropLookupFilter(String text) {
      this.isInstitution = AuthService.get().isInstitutional();
      this.text = text;
      // Text of one or two characters is not parsed and defaults to code "1Q" without setting
      // specifiesTimeCode, so untimed props still pass.
      if (text.length() > 2) {

         timeCode = createTimeCode();
         if (timeCode != null) {
            timeCode = timeCode.intern();
         }
      } else {
         timeCode = "1Q";
      }
   }

   @Override
   public boolean include(Prop target) {
      if (target.isInstitutional && !isInstitution) {
         return false;
      }
      if (target.timeCode == null) {
         return !specifiesTimeCode;
      }
      // Reference comparison works because the code is interned and Prop.copy interns each timed
      // prop's code.
      return target.timeCode == timeCode;
   }

   public void takeLast() {
      specifiesTimeCode = true;
      text = text.substring(0, text.length() - 1);
   }

   @Override
   public String toString() {
      return "'" + text + "' of " + timeCode + " coded:" + specifiesTimeCode;
   }

   private String addNumToCode(String code) {
      // get the last char
      char lastChar = text.charAt(text.length() - 1);
      if (Character.isDigit(lastChar)) {
         takeLast();
         return lastChar + code;
      }
      return "1" + code;
   }

   /**
    * "sales3y" gives "3Y", "salest12m" gives "T12M", "sales2q" gives "2Q", and "sales" gives "1Q"
    * with specifiesTimeCode still false.
    */
   private String createTimeCode() {
      if (text.endsWith("y")) {
         takeLast();
         return addNumToCode("Y");
      }
      if (text.endsWith("t12m")) {
         specifiesTimeCode = true;
         text = text.substring(0, text.length() - 4).trim();
         return "T12M";
      }
      if (text.endsWith("q")) {
         takeLast();
      }
      return addNumToCode("Q");
   }
}
