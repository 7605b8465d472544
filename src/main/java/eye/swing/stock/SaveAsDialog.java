/*
 * Asks for a name to save the current editor page under and passes that name to the editor view's
 * savePageAs. The suggested name depends on whether the page is being browsed. Closing the dialog
 * clears the view's preparing-update flag.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.page.stock.EditorPage;
import eye.swing.ColorService;
import eye.swing.EyeDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

public class SaveAsDialog extends EyeDialog {

	protected final String target;
	protected final EyeType type;
	protected final String imageUrl;
	protected String title;
	private JTextField nameBox;
	EditorView pageView;

	public SaveAsDialog(EyeType type, EditorView pageView) {
		this.type = type;
		// The icon file is the type name plus ".png", scaled to 20 by 20 for the window icon.
		this.imageUrl = type.name() + ".png";
		target = type.label();
		title =  "Save " + target + " As...";
		setTitle(title);
		setIconImage(ImageUtil.getScaledIcon(imageUrl, 20, 20).getImage());
		this.pageView = pageView;
	}


	@Override
	public ButtonPanel createButtonPanel() {
		ButtonPanel buttonPanel = super.createButtonPanel();
		buttonPanel.setBackground(ColorService.controlBody);
		return buttonPanel;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		if (pageView != null) {
			// Clears the editor view's preparing-update flag whenever the dialog is cleaned up.
			pageView.setPreparingUpdate(false);
		}
	}

	@Override
	protected EyePanel createContent() {
		cur = new EyeBorderPanel();
		cur.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		cur.setBackground(ColorService.controlBody);

		String name;
		EditorPage page = (EditorPage) Env.getPage();
		name = Env.getPage().getLabel();
		// When not browsing, the suggestion is the page label plus " Copy". When browsing, it
		// keeps only the text after the last colon with "My " in front, so "Shared: Growth"
		// becomes "My Growth". A label with no colon is kept whole.
		if (! page.browsing) {
			name += " Copy";			
		} else {
			int lastColon = name.lastIndexOf(":");
			name = "My " + name.substring(lastColon+1).trim();
			title = "Save " + target + " As...";
		}
		
		nameBox = addTextField("Save as  ", name);
		setInitFocusedComponent(nameBox);
		// The text starts fully selected so typing replaces the suggested name.
		nameBox.selectAll();

		return cur;
	}

	@Override
	protected boolean run() {
		String name = nameBox.getText();
		// A blank name returns false and nothing is saved.
		if (StringUtil.isEmpty(name)) {
			return false;
		}
		pageView.savePageAs(name);
		return true;
	}

}
