// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingEvent. Event types as DockingManager.dispatchEvent
// reads them: 0 registered, 1 unregistered, 2 drag started, 3 drop started, 4 docking completed, 5 docking
// canceled, 6 undocking completed, 7 undocking started.
package de.javasoft.swing.jydocking;

import java.util.EventObject;

public class DockingEvent extends EventObject {
   private final int eventType;
   private final IDockingPort oldPort;
   private final IDockingPort newPort;

   public DockingEvent(IDockable dockable, int eventType) {
      this(dockable, eventType, null, null);
   }

   public DockingEvent(IDockable dockable, int eventType, IDockingPort oldPort, IDockingPort newPort) {
      super(dockable);
      this.eventType = eventType;
      this.oldPort = oldPort;
      this.newPort = newPort;
   }

   public IDockable getDockable() {
      return (IDockable) getSource();
   }

   public int getEventType() {
      return eventType;
   }

   public IDockingPort getOldDockingPort() {
      return oldPort;
   }

   public IDockingPort getNewDockingPort() {
      return newPort;
   }
}
