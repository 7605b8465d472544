/*
 * A BorderLayout panel that serves as a docking view's content pane. It installs its look through
 * LookAndFeelAddons under its own UI class ID.
 */
package de.javasoft.swing.plaf.jydocking;

import de.javasoft.swing.plaf.DockingViewContentPaneUI;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * The class represents the content pane of the docking view.
 */
public class DockingViewContentPane extends JPanel {
  private static final long serialVersionUID = 8781589092249213482L;

  public final static String uiClassID = "JYDockingViewContentPaneUI";

  public DockingViewContentPane() {
    super(new BorderLayout());
    setName("JYDocking.dockingView.contentPane");
  }

  public String getUIClassID() {
    return uiClassID;
  }

  @Override
  public void updateUI() {
    setUI(LookAndFeelAddons.getUI(this, DockingViewContentPaneUI.class));
  }

  @Override
  public DockingViewContentPaneUI getUI() {
    // The cast relies on updateUI having installed a DockingViewContentPaneUI.
    return (DockingViewContentPaneUI) ui;
  }
}
