// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.FloatPolicyManager: whether dockables may float, and
// (as a listener of every dockable) taking a dockable out of its floating group once it leaves its floating window.
package de.javasoft.swing.jydocking;

public class FloatPolicyManager implements IDockingEventListener {
   private static final FloatPolicyManager INSTANCE = new FloatPolicyManager();

   private boolean globalFloatingEnabled = true;

   public static FloatPolicyManager getInstance() {
      return INSTANCE;
   }

   public boolean isGlobalFloatingEnabled() {
      return globalFloatingEnabled;
   }

   public void setGlobalFloatingEnabled(boolean enabled) {
      globalFloatingEnabled = enabled;
   }

   @Override
   public void undockingCompleted(DockingEvent evt) {
      IDockingPort oldPort = evt.getOldDockingPort();
      if (oldPort != null && DockingManager.getRootDockingPort(oldPort.getComponent()) instanceof IFloatingDockingPort)
         DockingManager.removeFromFloatingGroup(evt.getDockable());
   }
}
