/*
 * Normalises company names for matching by lowercasing, stripping punctuation and common corporate
 * words, joining single letters and removing trailing legal suffixes. For example, "A B C
 * Holdings, Inc." becomes "abc".
 */
package eye.service.stock;

import java.util.Arrays;
import java.util.List;

public class CompanyNameUtil
{
   private static final List<String> WORDS_TO_REPLACE_WITH_SPACE;
   private static final List<String> WORDS_TO_REMOVE;
   private static final List<String> WORDS_TO_REMOVE_AT_END;
   static
   {
      // Each entry keeps its surrounding spaces so that only whole words match. That is why the
      // input is padded with spaces first.
      WORDS_TO_REPLACE_WITH_SPACE = Arrays.asList(" of ", ",", ".", "-", " and ", " & ", " of ", " the ", " inc ", " corp ",
            " company ", " companies ", " incorporated ", " corporation ", " international ", " group ", " holdings ",
            " holding ");
      WORDS_TO_REMOVE = Arrays.asList("'", "enterprises");
      WORDS_TO_REMOVE_AT_END = Arrays.asList(" plc", " llc", " lp", " limited", " sa", " ag", " nv", " bv", " co",
            " ltd", " intl");
   }

   public static String filterWords(String searchTerm)
   {
      searchTerm = " " + searchTerm + " ";
      searchTerm = searchTerm.toLowerCase();
      for (String word : WORDS_TO_REPLACE_WITH_SPACE)
         searchTerm = searchTerm.replace(word, " ");
      for (String word : WORDS_TO_REMOVE)
         searchTerm = searchTerm.replace(word, "");
      // remove two-letter abbreviations in slashes at the end, so "Advanced Wireless /NY/" -> "Advanced Wireless"
      searchTerm = searchTerm.replaceAll("[/\\\\][a-z]{2}[/\\\\]?\\s*$", "");
      // join single letters separated by a space
      String prev;
      do
      {
         prev = searchTerm;
         // The lookarounds match only the space between two one-letter words, so " a b c " becomes
         // " abc "; the loop repeats until nothing changes.
         searchTerm = searchTerm.replaceAll("(?<=\\b[a-z]) (?=[a-z]\\b)", "");
      } while (!searchTerm.equals(prev)); // A B C D ...
      searchTerm = searchTerm.replaceAll("  +", " "); // remove extra spaces
      // finally, remove suffixes at the end
      String trimmed = searchTerm.trim();
      boolean changed = false;
      // After one suffix is removed, the scan starts again. "foo co ltd" loses " ltd" and then "
      // co", leaving "foo".
      do
      {
         changed = false;
         for (String word : WORDS_TO_REMOVE_AT_END)
            if (trimmed.endsWith(word))
            {
               trimmed = trimmed.substring(0, trimmed.length() - word.length());
               trimmed = trimmed.trim();
               changed = true;
               break;
            }
      } while (changed); // more than one
      return trimmed;
   }
}
