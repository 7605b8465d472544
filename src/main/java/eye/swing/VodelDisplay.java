package eye.swing;

import eye.vodel.Vodel;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * any display type using VodelJ (like field, or model), must implement this interface. It allows
 * listeners of a click in the display to invoke the editor for the {@link #getVodel()}. It also defines methods
 * to help navigate in/out out of a nested display (list or model)
 * <p>
 *
 */
public interface VodelDisplay {

  /**
   * return the context menu for the list the field belongs to
   */
  public JPopupMenu createContextMenu();

  /**
   * return the current item in a list, or `this` if it is not a list
   */
  public VodelDisplay getCurrent();

  /**
   * return the associated editor. This usually should be left null, unless
   * the provided editor is a special one.
   */
  public AbstractViewEditor getEditor();

  /**
   * return the selected item's actions
   */
  public List<ViewAction> getVodelActions();

  /**
   * go to the next item in a list.
   */
  public void goToNext(KeyEvent e);

  /**
   * ViewEditor.showContextMenu calls createContextMenu and treats a null result as no menu to
   * show.
   */
  public void requestFocus();

  public void setForeground(Color red);

  public void setText(String string);

  /**
   * This is used when the editor's input loses or shares focus with the display, so it should not
   * itself show an editor.
   */
  public void showContextMenu();

  /**
   * By default, we show an editor when clicking on a display. However,
   * selective widgets may override this so they deal directly with
   * the click.
   */
  public boolean showEditor();

  /**
   * Redeclared from Object. ViewEditor uses it when logging which display is being edited.
   */
  @Override
  public String toString();

  /**
   * return the vodel being shown
   */
  public Vodel getVodel();

}
