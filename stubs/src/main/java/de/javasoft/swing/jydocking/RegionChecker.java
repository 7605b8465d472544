// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.RegionChecker: docking regions and sibling sizes.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.awt.Point;

public class RegionChecker {
   /** Sibling sizes are proportions of the port, between 0 and 1. */
   public static float validateSiblingSize(float size) {
      return Math.min(Math.max(size, 0f), 1f);
   }

   /** The region of c that p (in c's coordinates) falls into: the outer quarter of each side, else CENTER. */
   static String findRegion(Component c, Point p) {
      float x = (float) p.x / Math.max(1, c.getWidth()), y = (float) p.y / Math.max(1, c.getHeight());
      float edge = Math.min(Math.min(x, 1 - x), Math.min(y, 1 - y));
      if (edge >= 0.25f)
         return "CENTER";
      if (edge == x)
         return "WEST";
      if (edge == 1 - x)
         return "EAST";
      return edge == y ? "NORTH" : "SOUTH";
   }
}
