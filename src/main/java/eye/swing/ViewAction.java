/*
 * A menu item that runs doAction when triggered, labelled with its name in title case and
 * optionally bound to a keyboard accelerator. Swing events enter through
 * actionPerformed(ActionEvent), which skips a repeat of the same event object. The no-argument
 * actionPerformed then runs doAction and sends any Throwable to the rendering service's report. It
 * can also hold child actions and a separator flag.
 */
package eye.swing;

import eye.swing.menu.EyeMenuItem;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.KeyStrokeUtil;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * ViewAction pairs an action label and action to perform,
 * and can hold a list of child actions
 * <p>
 *
 */
public abstract class ViewAction extends EyeMenuItem {

  private List<ViewAction> childActions;

  public boolean addSepAfter;

  public KeyStroke pending;
  public ViewAction parentAction;

  protected ActionEvent currentEvent;

  public ViewAction(String name) {
    super(StringUtil.convertToTitleCase(name));
  }

  public ViewAction(String name, char ch) {
    this(name);
    setAccelerator(KeyStroke.getKeyStroke(Character.valueOf(ch), Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
  }

  public ViewAction(String name, String ks) {
    this(name);
    if (ks != null) {
      setAccelerator(getKeyStroke(ks));
    }

  }

  public static KeyStroke getKeyStroke(String ks) {
    return KeyStrokeUtil.parse(ks);
  }

  static String htmlify(String name) {
    return "<html><b>" + StringEscapeUtils.escapeHtml4(name) + "</b></html>";
  }

  public final void actionPerformed() {
    try {
      doAction();
    } catch (Throwable e) {

      // If reporting itself throws, the original error is logged instead, so no Throwable escapes
      // to the Swing caller.
      try {
        SwingRenderingService.get().report(e);
      } catch (Throwable e2) {
        Log.severe("Could not report error message", e);
      }
    }
  }

  /**
   * Compares by identity: an event object already handled is ignored, so one event reaching this
   * item twice runs the action once; a null event always runs it.
   */
  @Override
  public final void actionPerformed(ActionEvent e) {
    if (e != null) {
      if (currentEvent == e)
        return;
      currentEvent = e;
    }
    actionPerformed();
  }

  public abstract void doAction();

  public List<ViewAction> getChildActions() {
    return childActions;
  }

  @Override
  public String getLabel() {
    return getName();
  }

  // hackish method to determine if action is directly on a menu
  // bar, or on an arbitrary context menu not connected to a menu
  // bar
  public boolean isInMenu() {
    // Walks up the parent chain until a JMenuBar is found or the chain ends; each parent must be a
    // JComponent for the casts to hold.
    JComponent c = (JComponent) getParent();

    while (c != null) {
      if (c instanceof JMenuBar)
        return true;
      c = (JComponent) c.getParent();
    }
    return false;
  }

  public void setChildActions(List<ViewAction> extraActions) {
    childActions = extraActions;

  }

  public ViewAction withSep() {
    addSepAfter = true;
    return this;

  }
}
