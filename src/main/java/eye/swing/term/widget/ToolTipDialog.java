/*
 * Dialog for editing a term's tooltip in a growing text area. The area starts with the custom
 * tooltip when the vodel has one and is empty otherwise. Plotted terms also get a hint, docked at
 * the bottom, about setting a color. On run, the text is passed to setToolTip, and the dialog
 * always returns true.
 */
package eye.swing.term.widget;

import eye.swing.EyeDialog;
import eye.swing.Sizes;
import eye.swing.widget.DecorativeLabel;
import eye.swing.widget.MigPanel;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import net.miginfocom.layout.CC;

final class ToolTipDialog extends EyeDialog {

	private final TermView view;
	private JTextArea text;

	ToolTipDialog(TermView view) {
		this.view = view;
	}
	
	@Override
	protected JComponent createContent() {

		setPreferredSize(Sizes.dim(400, 500));
		cur = new MigPanel();
		setTitle("Set Tooltip for " + view.vodel.getHandle());
		text = addTextArea(null, new CC().grow());
		
		if (view.vodel.hasCustomTooltip()) {
			text.setText(view.vodel.getToolTip());
		}
		else if (view.vodel.getToolTip() != null) {
			text.setText("");
		}
		if (view.vodel.isPlotted()) {
			cur.add(new DecorativeLabel(
					"<HTML> Use color:#3333ff to set a plotted variable's color.<BR>" +
					"You can also use common color names"), new CC().dockSouth());
		}
		return cur;
	}

	@Override
	protected boolean run() {
		String result = text.getText();
		// Whitespace-only text is passed as null rather than as an empty string.
		if (result.trim().length()== 0) {
			result = null;
		}
		view.vodel.setToolTip(result);
		return true;
	}
}
