// Stand-in for SyntheticaAddons' de.javasoft.swing.filter.Boundaries: the two ends of a range match value.
package de.javasoft.swing.filter;

public class Boundaries {
   public final Object from;
   public final Object to;

   public Boundaries(Object from, Object to) {
      this.from = from;
      this.to = to;
   }
}
