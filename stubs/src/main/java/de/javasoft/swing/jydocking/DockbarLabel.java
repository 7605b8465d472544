// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockbarLabel: the label of a minimized dockable in a
// Dockbar; pressing it slides the dockable out.
package de.javasoft.swing.jydocking;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class DockbarLabel extends JLabel {
   private final String dockableID;

   public DockbarLabel(String dockableID, int placement) {
      this.dockableID = dockableID;
      IDockable dockable = getDockable();
      String name = dockable == null ? null : dockable.getComponent().getName();
      setText(name != null ? name : dockableID);
      addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            if (getParent() instanceof Dockbar)
               ((Dockbar) getParent()).activate(DockbarLabel.this.dockableID, true);
         }
      });
   }

   public IDockable getDockable() {
      return DockingManager.getDockable(dockableID);
   }
}
