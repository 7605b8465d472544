// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockingEventListener: the eight docking events that
// DockingManager.dispatchEvent delivers; listeners override the ones they need.
package de.javasoft.swing.jydocking;

import java.util.EventListener;

public interface IDockingEventListener extends EventListener {
   default void dockableRegistered(DockingEvent evt) {
   }

   default void dockableUnregistered(DockingEvent evt) {
   }

   default void dragStarted(DockingEvent evt) {
   }

   default void dropStarted(DockingEvent evt) {
   }

   default void dockingCompleted(DockingEvent evt) {
   }

   default void dockingCanceled(DockingEvent evt) {
   }

   default void undockingCompleted(DockingEvent evt) {
   }

   default void undockingStarted(DockingEvent evt) {
   }
}
