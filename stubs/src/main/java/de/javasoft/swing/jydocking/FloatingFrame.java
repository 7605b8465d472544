// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.FloatingFrame: a frame holding the dockables of one
// floating group in its docking port.
package de.javasoft.swing.jydocking;

import java.awt.Frame;

import javax.swing.JFrame;

public class FloatingFrame extends JFrame {
   private final FloatingGroup.Port port;

   public FloatingFrame(String groupID) {
      port = new FloatingGroup.Port(this, groupID);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }

   /** A frame has no owner; it takes the owner frame's icons. */
   public FloatingFrame(Frame owner, String groupID) {
      this(groupID);
      setIconImages(owner.getIconImages());
   }

   public void addDockable(IDockable dockable, Perspective perspective) {
      port.addDockable(dockable, perspective);
   }
}
