/*
 * A toggle button for a docking view, built from an Action. Its model is swapped for a
 * DockingButtonModel without losing selection. Its look comes from LookAndFeelAddons under its own
 * UI class ID. Its tooltip is taken from the action according to the selection state.
 */
package de.javasoft.swing.plaf.jydocking;

import de.javasoft.swing.JYDockingView;
import de.javasoft.swing.plaf.DockingButtonUI;

import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * The toggle button of a docking view.
 * 
 */
public class DockingButton extends JToggleButton {
  private static final long serialVersionUID = -925672904214207928L;

  static class DockingButtonModel extends ToggleButtonModel {
    private static final long serialVersionUID = 877449419218567278L;
  }

  public final static String uiClassID = "JYDockingButtonUI";

  public DockingButton(Action action) {
    setAction(action);
    // setAction runs while the default model is still installed. The setModel override then
    // carries that model's selected state over to the new one.
    setModel(new DockingButtonModel());
  }

  /** sets the ButtonModel and preserves the selection status */
  public void setModel(ButtonModel newModel) {
    ButtonModel oldModel = getModel();
    if ((newModel != null) && (oldModel != null)) {
      // This copy is skipped when either model is null, as happens on the first model set during
      // superclass construction.
      newModel.setSelected(oldModel.isSelected());
    }
    super.setModel(newModel);
  }

  public String getUIClassID() {
    return uiClassID;
  }

  @Override
  public void updateUI() {
    setUI(LookAndFeelAddons.getUI(this, DockingButtonUI.class));
  }

  public String getToolTipText(MouseEvent event) {
    // When selected, the lookup key is the SHORT_DESCRIPTION key with "selected" appended, so the
    // action can hold a separate tooltip for each state.
    return (String) getAction().getValue(Action.SHORT_DESCRIPTION + (isSelected() ? "selected" : ""));
  }

  public JYDockingView getView() {
    // Returns null when the button has no JYDockingView ancestor.
    return (JYDockingView) SwingUtilities.getAncestorOfClass(JYDockingView.class, this);
  }
}
