// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.Perspective: a named layout of the dockables.
package de.javasoft.swing.jydocking;

public class Perspective {
   private final String id;
   private final PerspectiveModel model = new PerspectiveModel();
   private boolean loading;

   public Perspective(String id) {
      this.id = id;
   }

   public String getID() {
      return id;
   }

   public PerspectiveModel getModel() {
      return model;
   }

   public DockingState getDockingState(IDockable dockable, boolean create) {
      return model.getDockingState(dockable, create);
   }

   /** True while load() lays the dockables out again. */
   public boolean isLoading() {
      return loading;
   }

   /** Docks, or floats, every registered dockable of this perspective that is neither docked nor minimized. */
   void load() {
      loading = true;
      try {
         for (String dockableID : model.getDockableIDs()) {
            IDockable dockable = DockingManager.getDockable(dockableID);
            DockingState state = dockable == null ? null : model.getDockingState(dockable, false);
            if (state == null || state.isMinimized() || DockingManager.isDocked(dockable))
               continue;
            if (state.getFloatingGroupID() != null)
               DockingManager.setFloating(dockable, this, true, null);
            else if (state.getPath() != null)
               state.getPath().restore(dockable, this);
         }
      } finally {
         loading = false;
      }
   }

   /** Records where each dockable below rootPort is docked now, e.g. before one of them gets maximized. */
   public void updateRestorationLayoutNode(IDockingPort rootPort) {
      for (String dockableID : model.getDockableIDs()) {
         IDockable dockable = DockingManager.getDockable(dockableID);
         if (dockable != null && DockingManager.isDocked(dockable)
               && DockingManager.getRootDockingPort(dockable.getComponent()) == rootPort)
            model.getDockingState(dockable, false).setPath(DockingPath.create(dockable));
      }
   }
}
