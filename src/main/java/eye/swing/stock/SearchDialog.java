/*
 * Offers a non-modal search dialog that finds terms one hit at a time. Each run searches from the
 * last hit, or from the start when there is none, and reports the match. It then focuses the
 * matching term's widget and hands focus back to the Search button. When a search from an earlier
 * hit finds nothing, the user is asked whether to start again from the beginning.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.term.widget.TermView;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.vodel.term.TermSearcher;
import eye.vodel.term.TermVodel;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class SearchDialog extends EyeDialog {

	JTextField searchField;
	/**
	 * Last match found. Null means the next search starts from the beginning.
	 */
	TermVodel current;

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) { 
		okButton.setText("Search");
		cancelButton.setText("Close");
		setModal(false);
		reportError.setForeground(Color.DARK_GRAY);			
	}

	@Override
	protected JComponent createContent() {
		setTitle("Search");
		cur = new MigPanel(new LC().fill().insetsAll("10").gridGapY("10").minWidth("300").minHeight("50"));
		searchField = addTextField();

		cur.add(searchField, new CC().growX().maxWidth("200"));

		return cur;
	}

	@Override
	protected boolean run() {
		try {
			// Clears the active editor first; a failure here is logged and the search still runs.
			S.setEditor(null, true);
		} catch (Throwable e) {
			Log.severe(e);
		}
		TermSearcher searched = TermSearcher.search(searchField.getText(), current);
		TermVodel newVodel = searched.found;
		if (current == null && newVodel == null) {
			report("Can't find " + searchField.getText());
		} else if (current != null && newVodel == null) {
			boolean searchAgain = SwingRenderingService.get().ask("Do you want to seach from the begining?");
			if (searchAgain) {
				current = null;
				return run();
			} else {
				return true;
			}
		} else if (newVodel == null) {
			// The two cases above cover every null result, so newVodel is never null here.
			throw new IllegalStateException("Unreachable");
		} else {
			current = newVodel;
			report("Found " + newVodel.toHandle());
			// Focus moves in deferred actions: the found term's widget first, then back to the
			// Search button in a later action so the user can search again.
			new LazyAction() { 
				@Override public void run() {
					TermView view = (TermView) current.getWidget();
					view.requestFocus(true);
					new LazyAction() {
						public void run() {
							okButton.requestFocus();
						}
					};
				}
			}; 				
		}
		return false;
	}
}
