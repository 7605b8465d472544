/*
 * Edits a TextAreaVodel's HTML in a free-standing EyeDialog that holds an EyeEditorPane with edit,
 * format and insert menus. doBegin creates the pane on first use, loads the vodel's text, and
 * opens the dialog only when the vodel has a widget. Closing the dialog triggers finish(), and
 * doFinish writes the trimmed, flattened text back. doCleanup closes the dialog if it is still
 * open and sizes the view to the pane's height.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.FieldView;
import eye.swing.JLabelDisplay;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.ViewEditor;
import eye.util.StringUtil;
import eye.vodel.common.TextAreaVodel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

/** Use a free standing popup window to do html editing
 */
public class HtmlPopupEditor extends ViewEditor<TextAreaVodel, EyeEditorPane, JLabelDisplay> {
	/**
	 * Non-null only while a dialog is open; callCancel clears it first, which keeps close handling
	 * from repeating.
	 */
	private EyeDialog currentDialog;

	public HtmlPopupEditor() {
		super(new BorderLayout());
	}

	public void configureEditor() {
	}

	@Override
	public void setInput(EyeEditorPane newInput) {
		// Stores the pane and runs the configureEditor hook, which is empty here.
		input = newInput;
		configureEditor();
	}

	@Override
	public void setInputEvents(JComponent newInput) {
	}

	@Override
	public void showContextMenu() {
	}

	@Override
	protected void doBegin() {
		if (input == null) {
			// Create the editor, then start again
			setInput(new EyeEditorPane());
			// Recurses once only: the second call finds input set.
			doBegin();
			return;
		}
		String text = vodel.formatValueForEdit();
		input.setText(text);
		input.setPreferredSize(Sizes.getFrameDim(.8));

		// Without a widget the text is loaded but no dialog opens.
		if (vodel.getWidget() != null) {
			currentDialog = new EyeDialog() {
				@Override
				public void callCancel() {
					// This will also get called when we call our super implementation. We need to know if it
					// was the user originating it or not
					if (currentDialog != null) {
						currentDialog = null;
						if (!HtmlPopupEditor.this.isFinishing()) {
							HtmlPopupEditor.this.finish();
						}
					}
					super.callCancel();
				}

				@Override
				protected JButton createCancelButton() {
					// With no OK or Cancel buttons, the dialog ends only through callCancel.
					return null;
				}

				@Override
				protected JComponent createContent() {
					// Focus is requested from a LazyAction(200) rather than while the content is
					// still being built.
					new LazyAction(200) {
						@Override
						public void run() {
							input.requestFocus();
						}
					};
					return input;
				}

				@Override
				protected JButton createOkButton() {
					return null;
				}

				@Override
				protected boolean run() {
					return true;
				}
			};
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(input.getEditMenu());
			menuBar.add(input.getFormatMenu());
			menuBar.add(input.getInsertMenu());
			currentDialog.setJMenuBar(menuBar);
			currentDialog.display();
		}
	}

	@Override
	protected void doCleanup() {
		if (currentDialog != null) {
			currentDialog.callCancel();
		}
		FieldView view = (FieldView) vodel.getWidget();
		if (view != null) {
			// The view takes the pane's height and is then fully refreshed.
			view.setSize(view.getWidth(), input.getHeight());
			view.fullRefresh();
		}
	}

	@Override
	protected void doFinish() {
		updateText();
	}

	@Override
	protected boolean isChildComponent(Component target) {
		// Clicks inside the dialog count as inside the editor.
		return super.isChildComponent(target)
			|| currentDialog != null &&
				SwingUtilities.isDescendingFrom(target, currentDialog);
	}

	private void updateText() {
		if (input != null) {
			// Empty text after trimming stores the default content; otherwise each newline,
			// carriage return or tab becomes a space, so "a\nb" becomes "a b".
			String text = input.getText().trim();

			if (StringUtil.isEmpty(text)) {
				vodel.setValue(vodel.getDefaultContent(), true);
			}
			else {
				// Strip out newlines and tabs
				text = text.replaceAll("[\n\r\t]", " "); // i.e. convert them to a "space" 
				vodel.setValue(text, true);
			}
		}
	}

}
