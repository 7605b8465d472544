// Stand-in for SyntheticaAddons' de.javasoft.swing.sort.Comparators: compares two numbers of any Number type.
package de.javasoft.swing.sort;

import java.util.Comparator;

public class Comparators {
   public static final Comparator<Number> numberComparator = (a, b) -> Double.compare(a.doubleValue(),
         b.doubleValue());
}
