// Stand-in for Synthetica's de.javasoft.plaf.synthetica.painter.JYComboBoxPainter: paints the resize handle of
// a combo box popup as a few diagonal grip lines.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.UIManager;

import de.javasoft.plaf.synthetica.SyntheticaState;

public class JYComboBoxPainter {
   private static final JYComboBoxPainter instance = new JYComboBoxPainter();

   public static JYComboBoxPainter getInstance() {
      return instance;
   }

   public void paintResizeHandle(JComboBox<Object> combo, SyntheticaState state, Graphics g, int x, int y, int w,
         int h) {
      g.setColor(UIManager.getColor("controlShadow"));
      for (int i = 4; i < Math.min(w, h); i += 4)
         g.drawLine(x + w - i, y + h - 1, x + w - 1, y + h - i);
   }
}
