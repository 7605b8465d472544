// Stand-in for Synthetica's de.javasoft.plaf.synthetica.painter.SyntheticaBasicIconPainter: an icon of a given
// size whose subclass paints it with Java2D through paint2D.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.plaf.synth.SynthContext;

public abstract class SyntheticaBasicIconPainter implements Icon {
   private final int width;
   private final int height;

   public SyntheticaBasicIconPainter(Object key, int width, int height) {
      this.width = width;
      this.height = height;
   }

   protected abstract void paint2D(SynthContext context, Graphics2D g, float x, float y, float w, float h);

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D) g.create();
      paint2D(null, g2, x, y, width, height);
      g2.dispose();
   }

   @Override
   public int getIconWidth() {
      return width;
   }

   @Override
   public int getIconHeight() {
      return height;
   }
}
