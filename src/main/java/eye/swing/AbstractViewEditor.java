package eye.swing;

import com.jidesoft.docking.AutoHideContainer;

import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EditorView;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * To edit a vodel, the UI's use "Editors" to control the behavior needed.
 *
 * @param <GVodel> the vodel being edited
 * @param <GDisplay> the concrete view for the editor
 */
public abstract class AbstractViewEditor<GVodel extends Vodel, GDisplay extends JComponent & VodelDisplay>
      extends EyePanel implements S.EyeInput {

   /**
    * True while the editor is finishing, to keep a second finish from starting meanwhile.
    */
   protected boolean finishing;

   /** The vodel being edited */
   public GVodel vodel;

   /** The widget that shows the vodel, for edit purpose */
   protected GDisplay display;

   /**
    * if true, this flag will be set false on the first key entry
    */
   protected boolean hideErrorOnNextKey;

   public AbstractViewEditor(LayoutManager layout) {
      super(layout);
   }

   /**
    * Abort this editor without any consequence
    */
   public void cancel() {
      cleanup();
   }

   /**
    * Same as finish(false). Errors are shown to the user, not ignored.
    */
   public final boolean finish() {
      return finish(false);
   }


   /* Finishes this editor, typically doing whatever useful work it displayed the editor to get from the user */
   @Override
   final public boolean finish(boolean force) {
      assert vodel != null;
      try {
         Log.fine("Start Finish:" + force, "term.render");
         if (finishing) {
            Log.config("Interupted finishing", "focus");
            return false;
         }
         // Set before doFinish, so a finish started from inside doFinish, such as on focus loss,
         // is turned away.
         finishing = true;
         if (isGoodVodel()) {
            doFinish();
         } else {
            Log.info(this + " is no longer visible or valid, so skipping finish", "focus");
            finishing = false;
         }
      } catch (Throwable throwable) {
         // When not forced, an expected UserException on a vodel that is still attached, rendered
         // and current leaves the editor open so the user can correct the input. Every other case
         // undoes the edit.
         if (!force) {
            if (UserException.isExpected(throwable)) {
               if (vodel.getParent() == null || !vodel.isRendered() || !vodel.isCurrent()) {
                  // this focused was lost, we are not really prosecuting the thing anymore
                  SwingRenderingService.get().report(throwable.getMessage());
                  // launchUndo always throws Interupt, so this return and the one after the later
                  // call are never reached. The Interupt leaves finish without running cleanup.
                  launchUndo();
                  return false;
               }
               if (throwable.getCause() instanceof UserException) {
                  reportKey("<HTML>" + throwable.getMessage() + "<br><i>" + throwable.getCause().getMessage());
               } else {
                  reportKey(throwable.getMessage());
               }
               requestFocus();
               // Cleared so the user can try to finish again after fixing the input.
               finishing = false;
               return false;
            } else {
               Log.severe(toPrettyContext(),throwable);
               if (throwable.getMessage() == null) {
                  SwingRenderingService.get().report("Sorry, could not understand your last command well enough");
               } else {
                  SwingRenderingService.get().report(throwable.getMessage());
               }
               launchUndo();
               return false;
            }
         } else {
            if (!(throwable instanceof UserException) || !((UserException) throwable).isExpected())
               Log.warning("Had to ignore exception because of forced finish of " + this, throwable);
         }
      }
      cleanup();
      return true;
   }



   public GDisplay getDisplay() {
      return display;
   }

   @Override
   public boolean isDirty() {
      return true;
   }

   public boolean isFinishing() {
      return finishing;
   }

   @Override
   public boolean isLive() {
      return vodel != null && vodel.isLive();
   }

   /**
    * An editor that is no longer on screen is cleaned up once the message is shown.
    */
   public final void report(String text) {
      SwingRenderingService.get().report(text);
      if (! isShowing()) {
         cleanup();
      }
   }

   public final void reportKey(String text) {
      report(text);
      hideErrorOnNextKey = true;
   }

   @Override
   public abstract void requestFocus();

   public void setDisplay(final GDisplay view) {
      Log.config(() -> "Set editor for " + view, "focus");
      assert view != null;
      // The vodel is taken from the display before doBegin runs, because doBegin depends on both.
      vodel = (GVodel) ((VodelDisplay) view).getVodel();
      assert vodel != null;
      display = view;
      assert view != null;
      doBegin();
   }

   public String toHandle() {
      return toString();
   }

   public String toString() {
      return getClass().getSimpleName();
   }

   //local methods


   /** Dispose of everything the editor set up */
   protected void cleanup() {
      try {

         Log.config(() -> "Exit Editor for " + display, "focus");
         doCleanup();
         S.clearFocus();
      } catch (Throwable e) {
         Log.severe(e);
      } finally {
         // Done in finally, so a failing doCleanup never leaves finishing stuck on true.
         finishing = false;
      }
   }



   protected abstract void doBegin();

   protected abstract void doCleanup();

   protected abstract void doFinish();

   /**
    * @param target
    * @return true if a left click on this target is to be ignored.
    * We typically want to ignore mouse click on "infra" components, of things we do not expect on an editor
    */
   protected boolean ignoreLeftClick(Component target) {
      // Walks up the parent chain. A click anywhere inside a menu bar, menu item or auto-hide
      // container is ignored.
      if (target instanceof EqMenuBar ||
            target instanceof JMenuItem ||
            target instanceof AutoHideContainer)
         return true;
      if (target.getParent() != null) {
         return ignoreLeftClick(target.getParent());
      }
      return false;
   }



   protected boolean isChildComponent(Component target) {
      return SwingUtilities.isDescendingFrom(target, this) ||
            SwingUtilities.isDescendingFrom(target, display);
   }

   protected boolean isGoodVodel() {
      // Good means live and still under the current page.
      return vodel != null && vodel.isLive() && vodel.isDescendantOf(Env.getPage());
   }

   protected void launchUndo() {
      final EditorView view = (EditorView) S.root;
      // Cleared before throwing, because the throw skips every later reset in finish.
      finishing = false;
      new LazyAction() {
         public void run() {
            view.undo();
         }
      };
      // Aborts the caller. The undo itself is left to the LazyAction queued above.
      throw new Interupt("Triggered undo");
   }

   /**
    * @return a string meaningful for troubleshooting, containing current context information, bundled in for a crash
    */
   private String toPrettyContext() {
      try {
         final StringBuilder context = new StringBuilder();
         context.append("While finishing " + toHandle() + " with :");
         if (vodel != null) {
            context.append("\n\ttarget:");
            vodel.toPrettyString("\n\t\t", context);
            if (vodel.getParent() != null) {
               context.append("\n\tparent:");
               vodel.getParent().toPrettyString("\n\t\t", context);
            }
         }
         context.append("\n\t Tab:");
         // Adds the active frame's vodel. Any failure while building this text falls back to the
         // editor's class name.
         S.docker.getActiveFrame().vodel.toPrettyString("\n\t\t", context);
         return context.toString();
      } catch (Throwable e) {
         Log.severe(e);
         return toString();
      }
   }
}
