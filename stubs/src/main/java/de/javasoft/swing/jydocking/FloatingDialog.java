// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.FloatingDialog: a dialog holding the dockables of one
// floating group in its docking port.
package de.javasoft.swing.jydocking;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

public class FloatingDialog extends JDialog {
   private final FloatingGroup.Port port;

   public FloatingDialog(Frame owner, String groupID) {
      super(owner);
      port = new FloatingGroup.Port(this, groupID);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }

   public FloatingDialog(Dialog owner, String groupID) {
      super(owner);
      port = new FloatingGroup.Port(this, groupID);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }

   public void addDockable(IDockable dockable, Perspective perspective) {
      port.addDockable(dockable, perspective);
   }
}
