// Stand-in for the commercial Synthetica look and feel's standard theme: see SyntheticaLookAndFeel.
package de.javasoft.plaf.synthetica;

public class SyntheticaStandardLookAndFeel extends SyntheticaLookAndFeel {
   public SyntheticaStandardLookAndFeel() throws java.text.ParseException {
   }

   @Override
   public String getName() {
      return "Synthetica Standard (Nimbus stand-in)";
   }
}
