// Stand-in for SyntheticaAddons' perspective layout model (the type Perspective.getModel() returns): the docking
// states of the dockables by ID and the floating groups by ID.
package de.javasoft.swing.jydocking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerspectiveModel {
   private final Map<String, DockingState> states = new LinkedHashMap<String, DockingState>();
   private final Map<String, FloatingGroup> floatingGroups = new LinkedHashMap<String, FloatingGroup>();

   /** The dockable's state, created first when create is set; null when there is none. */
   public DockingState getDockingState(IDockable dockable, boolean create) {
      DockingState state = states.get(dockable.getID());
      if (state == null && create) {
         state = new DockingState();
         states.put(dockable.getID(), state);
      }
      return state;
   }

   List<String> getDockableIDs() {
      return new ArrayList<String>(states.keySet());
   }

   public void remove(String dockableID) {
      states.remove(dockableID);
   }

   public void addFloatingGroup(FloatingGroup group) {
      floatingGroups.put(group.getID(), group);
   }

   public FloatingGroup getFloatingGroup(String id) {
      return id == null ? null : floatingGroups.get(id);
   }

   public void removeFloatingGroup(String id) {
      floatingGroups.remove(id);
   }
}
