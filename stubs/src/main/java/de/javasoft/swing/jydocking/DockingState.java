// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingState: what a perspective knows of one
// dockable: its docking path, floating group, minimized and maximized state.
package de.javasoft.swing.jydocking;

public class DockingState {
   private DockingPath path;
   private String floatingGroupID;
   private boolean minimized;
   private boolean maximized;

   public DockingPath getPath() {
      return path;
   }

   void setPath(DockingPath path) {
      this.path = path;
   }

   public String getFloatingGroupID() {
      return floatingGroupID;
   }

   public void setFloatingGroupID(String floatingGroupID) {
      this.floatingGroupID = floatingGroupID;
   }

   public boolean isMinimized() {
      return minimized;
   }

   void setMinimized(boolean minimized) {
      this.minimized = minimized;
   }

   public boolean isMaximized() {
      return maximized;
   }

   public void setMaximized(boolean maximized) {
      this.maximized = maximized;
   }

   @Override
   public String toString() {
      return "path=" + path + ", floatingGroup=" + floatingGroupID + ", minimized=" + minimized + ", maximized="
            + maximized;
   }
}
