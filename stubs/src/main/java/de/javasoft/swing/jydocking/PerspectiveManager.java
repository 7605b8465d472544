// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.PerspectiveManager: the perspectives by ID, the
// current one (created on first use), and the listener that gives every registered dockable a docking state.
package de.javasoft.swing.jydocking;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PerspectiveManager implements IPerspectiveManager {
   private static final String DEFAULT_PERSPECTIVE = "default";
   private static final PerspectiveManager INSTANCE = new PerspectiveManager();
   private static final IDockingEventListener DOCKING_STATE_LISTENER = new IDockingEventListener() {
      @Override
      public void dockableRegistered(DockingEvent evt) {
         for (Perspective perspective : INSTANCE.getPerspectives())
            perspective.getDockingState(evt.getDockable(), true);
      }
   };

   private final Map<String, Perspective> perspectives = new LinkedHashMap<String, Perspective>();
   private String currentID = DEFAULT_PERSPECTIVE;

   private PerspectiveManager() {
   }

   public static PerspectiveManager getInstance() {
      return INSTANCE;
   }

   public static IDockingEventListener getDockingStateListener() {
      return DOCKING_STATE_LISTENER;
   }

   /** Makes id (null: the default perspective) current and, if reload is set, lays its dockables out. */
   public static void setCurrentPerspectiveID(String id, boolean reload) {
      INSTANCE.currentID = id == null ? DEFAULT_PERSPECTIVE : id;
      if (reload)
         INSTANCE.getCurrentPerspective().load();
   }

   public Perspective getCurrentPerspective() {
      Perspective perspective = perspectives.get(currentID);
      if (perspective == null) {
         perspective = new Perspective(currentID);
         for (String dockableID : DockingManager.getDockableIDs())
            perspective.getDockingState(DockingManager.getDockable(dockableID), true);
         perspectives.put(currentID, perspective);
      }
      return perspective;
   }

   /** The perspective of that ID; null stands for the current one. */
   public Perspective getPerspective(String id) {
      return id == null ? getCurrentPerspective() : perspectives.get(id);
   }

   public List<Perspective> getPerspectives() {
      return new ArrayList<Perspective>(perspectives.values());
   }

   public void removePerspective(Perspective perspective) {
      if (perspective != null)
         perspectives.remove(perspective.getID());
   }

   public boolean storePerspectives(String persistKey, File file) throws IOException {
      if (file == null)
         file = new File(System.getProperty("user.home"), ".jydocking-"
               + (persistKey == null ? DEFAULT_PERSPECTIVE : persistKey) + ".properties");
      Properties props = new Properties();
      for (Perspective perspective : perspectives.values())
         for (String dockableID : perspective.getModel().getDockableIDs())
            props.setProperty(perspective.getID() + "." + dockableID,
                  String.valueOf(perspective.getDockingState(DockingManager.getDockable(dockableID), false)));
      try (OutputStream out = new FileOutputStream(file)) {
         props.store(out, "JYDocking perspectives");
      }
      return true;
   }
}
