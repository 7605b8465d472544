// Stand-in for Synthetica's de.javasoft.plaf.synthetica.painter.JYTabbedPanePainter: paints a tab preview panel
// as a plain rectangle, highlighted when selected or hovered.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthConstants;

import de.javasoft.plaf.synthetica.SyntheticaState;
import de.javasoft.swing.JYTabbedPane;

public class JYTabbedPanePainter {
   private static final JYTabbedPanePainter instance = new JYTabbedPanePainter();

   public static JYTabbedPanePainter getInstance() {
      return instance;
   }

   public void paintTabOverviewPreviewPanel(JYTabbedPane tabPane, JPanel panel, SyntheticaState state, int tabIndex,
         Graphics g, int x, int y, int w, int h) {
      boolean marked = (state.getState() & (SynthConstants.SELECTED | SynthConstants.MOUSE_OVER)) != 0;
      g.setColor(UIManager.getColor(marked ? "textHighlight" : "controlShadow"));
      g.drawRect(x, y, w - 1, h - 1);
   }
}
