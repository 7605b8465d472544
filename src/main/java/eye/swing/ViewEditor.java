package eye.swing;

import eye.swing.common.HtmlEditor;
import eye.swing.common.HtmlPopupEditor;
import eye.util.DataEntryException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.service.RenderingService;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

/**
 * VodelEditor is implemented for each Vodel type that is can be editable,
 * and where it makes sense to have an editor.
 * <p>
 * Once a display is set, the editor begins editing its vodel.
 * <p>
 *
 */
public abstract class ViewEditor<GVodel extends Vodel, Input extends JComponent, GDisplay extends JComponent & VodelDisplay>
    extends AbstractViewEditor<GVodel, GDisplay> implements S.EyeInput, FocusListener {

  /**
   * Shared by the input and the context menu. It routes keys to the doKey hooks and shows
   * DataEntryException messages through reportKey.
   */
  private class Listener implements KeyListener, MouseListener {

    @Override
    public final void keyPressed(KeyEvent e) {
      if (e.isConsumed())
        return;

      // when a key is hit, we always clear the warning. Any new
      // warnings coming will show again
      if (hideErrorOnNextKey) {
        clearWarning();
        hideErrorOnNextKey = false;
      }
      try {
        // The key-pressed hook runs only while the editor is showing and editing a display.
        if (isShowing() && display != null) {
          doKeyPressed(e);
        }
      } catch (DataEntryException d) {
        reportKey(d.getMessage());
      } catch (Throwable t) {
        RenderingService.get().report(t);
      }

    }

    @Override
    public void keyReleased(KeyEvent e) {
      try {
        doKeyReleased(e);
      } catch (DataEntryException d) {
        reportKey(d.getMessage());
      } catch (Throwable t) {
        SwingRenderingService.get().report(t);
      }
    }

    @Override
    public final void keyTyped(KeyEvent e) {
      // Only DataEntryException is caught here; other throwables from doKeyTyped propagate to the
      // caller.
      try {
        doKeyTyped(e);
      } catch (DataEntryException d) {
        reportKey(d.getMessage());
      }

    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // A mouse release on the input while editing opens the context menu and consumes the event.
      if (display != null) {
        e.consume();
        showContextMenu();
      }

    }
  }

  protected ViewEditor<GVodel, Input, GDisplay>.Listener listener = new Listener();

  public boolean showContextMenu;

  /**
   * the specific widget for editing, which must be added
   * as a subcomponent to this component
   */
  public Input input;

  public ViewEditor(LayoutManager manager) {
    super(manager);
    clearWarning();
    setBackground(null);
    setOpaque(false);
  }

  @Override
  public void checkLeftClick(MouseEvent e) {
    Component clicked = e.getComponent();
    boolean isChild = isChildComponent(clicked);

    // Clicks inside the editor keep focus on the input. HTML editors are left alone so they manage
    // their own focus.
    if (isChild) {
      Component currentFocusOwner = FocusManager.getCurrentManager().getFocusOwner();

      // if user is in a child in the editor, then make sure the
      // editor's input regains focus (it could be lost if the
      // user clicks on another component in the editor)
      if (currentFocusOwner != input) {
        if (this instanceof HtmlEditor || this instanceof HtmlPopupEditor) {
          // do nothing
        } else {
          input.requestFocus();
        }
      }
      return;
    }

    String s = clicked.getClass().toString();
    // Matching "Editor$" in the class name catches nested classes of editor classes, such as their
    // menus.
    if (s.contains("Editor$") || clicked instanceof VodelDisplay
        || clicked instanceof JLabel && ((JLabel) clicked).getLabelFor() instanceof JLabelDisplay) {
      // user clicks on an editor, its display its label, or its menu,
      // do nothing
    } else {

      if (!ignoreLeftClick(clicked)) {

        // if event has not been consumed, then we are clicking on something other than an
        // editor - so we take the focus off any editors
        if (!e.isConsumed()) {
          Log.config("Switched focus to null due to mouse click:" + clicked, "focus");
          S.setEditor((VodelDisplay) null);
        }
      }
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
    // S.setAllowFocus(true) is wrapped in a LazyAction rather than called inside the focus event.
    new LazyAction() {

      @Override
      public void run() {
        S.setAllowFocus(true);
      }
    };
  }

  @Override
  public void focusLost(FocusEvent e) {
  }

  @Override
  @SuppressWarnings("unchecked")
  public GDisplay getDisplay() {
    return display;
  }

  @Override
  public void requestFocus() {
    input.requestFocus();
  }

  /**
   * set the displayed item. Note that this can be called several times,
   * with different displays, so that the editor can be reused without
   * having to be rendered multiple times
   */
  @Override
  public void setDisplay(final GDisplay view) {
    if (Log.isConfig("focus"))
      Log.config("Edit Display" + view + " using " + getClass().getSimpleName(), "focus");
    assert view != null;
    assert view != null;
    // vodel, display and border are all reset before doBegin, so a reused editor starts on the new
    // display without the old warning.
    vodel = (GVodel) view.getVodel();
    clearWarning();
    display = view;
    doBegin();

    // The flag is one-shot. It is reset before the menu is scheduled.
    if (showContextMenu) {
      showContextMenu = false;
      new LazyAction() {

        @Override
        public void run() {
          ViewEditor.this.showContextMenu();
        }
      };
    }
  }

  public void setInput(Input newInput) {
    if (input != null) {
      ViewEditor.this.remove(input);
    }

    // An input that already has a parent stays in that parent instead of being moved here.
    if (newInput.getParent() == null) {
      add(newInput);
    }
    clearWarning();
    this.input = newInput;
    // Removing the forward traversal keys lets Tab reach the key listener instead of moving focus.
    input.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
    // Listeners are added on every call, so setting the same input again registers them a second
    // time.
    setInputEvents(input);
  }

  /**
   * add listeners to the input
   */
  public void setInputEvents(JComponent input) {
    input.addMouseListener(listener);
    input.addKeyListener(listener);
    input.addFocusListener(this);
  }

  /**
   * display context menu for this vodel, if one exists
   */
  public void showContextMenu() {
    if (display == null || !isShowing())
      return;

    JPopupMenu menu = display.createContextMenu();
    if (menu == null)
      return;

    // The menu opens just below this editor, in its parent's coordinates.
    menu.show(getParent(), getX(), getY() + getHeight());

    // when a context menu is active, we put a key listener on it
    menu.addMenuKeyListener(new MenuKeyListener() {

      @Override
      public void menuKeyPressed(MenuKeyEvent event) {
        listener.keyPressed(event);
      }

      @Override
      public void menuKeyReleased(MenuKeyEvent event) {
        listener.keyReleased(event);
      }

      @Override
      public void menuKeyTyped(MenuKeyEvent event) {
        listener.keyTyped(event);
      }

    });
    input.requestFocus();
    return;

  }

  @Override
  public String toString() {
    // Falls back to the class name until a named vodel is being edited.
    if (vodel == null || vodel.getName() == null)
      return getClass().getSimpleName();
    return vodel.getName() + " editor";
  }

  // resets the border to the no-warning style
  protected void clearWarning() {
    setBorder(Styles.noWarningBorder);

  }

  protected void doKeyPressed(KeyEvent event) {
  }

  protected void doKeyReleased(KeyEvent e) {
  }

  protected void doKeyTyped(KeyEvent e) {
  }

}
