package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.util.StringUtil;
import eye.vodel.common.TextAreaVodel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;

import net.atlanticbb.tantlinger.shef.EyeEditorPane;

public class HtmlEditor extends FieldEditor<TextAreaVodel, JComponent> {
	EyeEditorPane editor;

	public HtmlEditor() {
		setLayout(new BorderLayout());
	}

	@Override
	protected void configureInput() {
		// Create the editor on first use, then configure it
		if (editor == null) {
			// The first call builds the editor and adds its format menu to the root bar. The
			// recursive call then takes the else branch and loads the text.
			editor = new EyeEditorPane();
			setInput(editor);
			S.root.bar.add(editor.getFormatMenu());
			S.root.bar.updateUI();
			configureInput();
			refresh();
		}
		else {
			// reset the text value to editor
			editor.getFormatMenu().setEnabled(true);
			String value = vodel.formatValueForEdit();
			editor.setText(value);
		}

		// Grow to the view's size plus extra height for editing
		if (view != null) {
			Dimension d = view.getSize();

			// The editor is 150 px taller than the view. For example, a 300x100 view gives a
			// 300x250 editor.
			d.height += 150;
			setSize(d);
			setPreferredSize(d);
			input.setSize(d);
			input.setPreferredSize(d);
			if (editor != null) {
				new LazyAction() {
					@Override
					public void run() {
						editor.requestFocus();
					}
				};
			}
		}
	}

	@Override
	protected void doCleanup() {
		// After editing, the view keeps its width and takes the editor's height.
		view.setSize(view.getWidth(), input.getHeight());
		if (editor != null) {
			editor.getFormatMenu().setEnabled(false);
			if(S.root != null && S.root.bar != null) {
				S.root.bar.updateUI();	
			}
		}
		super.doCleanup();
		refresh();
	}

	@Override
	protected void doFinish() {
		if (editor != null) {
			String text = editor.getText().trim();

			// Text that is blank after trimming stores the vodel's default content instead.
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
