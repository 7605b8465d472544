/*
 * Asks for the name of a new item of the given type, offering "My " plus the type's short label
 * when no value is given. On Done, a blank name is refused with a message. Otherwise the name is
 * written into the current editor page's summary label, and the frame's glass pane is replaced
 * with an empty panel.
 */
package eye.swing.common;

import eye.page.stock.EditorPage;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

import javax.swing.JComponent;

public class NameDialog extends AbstractNameDialog {


	public NameDialog(EyeType type, String curValue) {
		if (curValue == null)
		curValue = "My " + type.shortLabel();
		init(type.label() + " Name", curValue);
	}



	@Override
	protected JComponent createContent() {
		// Only Done is offered; the cancel button is hidden.
		okButton.setText("Done");
		cancelButton.setVisible(false);
		JComponent content = super.createContent();
		return content;
	}

	@Override
	protected boolean run() {
		String txt = name.getText();
		if (StringUtil.isEmpty(txt)) {
			report("Must provide a name");
			return false;
		}
		@SuppressWarnings("unchecked")
		EditorPage<PageSummaryVodel> p = (EditorPage<PageSummaryVodel>) Env.getPage();
		p.summary.labelBox.setValue(txt, true);
		S.frame.setGlassPane(new EyePanel());
		return true;
	}


}
