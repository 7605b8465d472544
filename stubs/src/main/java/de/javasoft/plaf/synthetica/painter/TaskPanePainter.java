// Stand-in for Synthetica's de.javasoft.plaf.synthetica.painter.TaskPanePainter: fills a task pane's content
// background with the panel colour.
package de.javasoft.plaf.synthetica.painter;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

import de.javasoft.plaf.synthetica.SyntheticaState;

public class TaskPanePainter {
   private static final TaskPanePainter instance = new TaskPanePainter();

   public static TaskPanePainter getInstance() {
      return instance;
   }

   public void paintTaskPaneContentPaneBackground(JComponent c, SyntheticaState state, Graphics g, int x, int y,
         int w, int h) {
      g.setColor(UIManager.getColor("Panel.background"));
      g.fillRect(x, y, w, h);
   }
}
