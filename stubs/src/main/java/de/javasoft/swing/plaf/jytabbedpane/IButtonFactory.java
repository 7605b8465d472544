// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.jytabbedpane.IButtonFactory.
package de.javasoft.swing.plaf.jytabbedpane;

import javax.swing.AbstractButton;
import javax.swing.Action;

import de.javasoft.swing.JYTabbedPane;

/**
 * Declares only the close-button factory for tab overview previews.
 */
public interface IButtonFactory {
   AbstractButton createTabOverviewPreviewCloseButton(JYTabbedPane tabPane, int tabIndex, Action closeAction);
}
