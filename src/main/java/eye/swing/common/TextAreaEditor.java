/*
 * Edits a TextAreaVodel in an auto-resizing, word-wrapping text area. On finish the text is
 * trimmed, blank text is stored as null, and for HTML vodels the text is converted through
 * StringUtil.toHtml before it is stored.
 */
package eye.swing.common;

import com.jidesoft.swing.AutoResizingTextArea;

import eye.swing.FieldEditor;
import eye.util.StringUtil;
import eye.vodel.common.TextAreaVodel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;

import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class TextAreaEditor extends FieldEditor<TextAreaVodel, AutoResizingTextArea> {

	public TextAreaEditor() {
		super(new AutoResizingTextArea() {
			@Override
			public String toString() {
				return "TextAreaEditor Input";
			}
		});
		input.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED,
				Color.black, Color.LIGHT_GRAY), new EmptyBorder(4, 4, 4, 4)));
		input.setWrapStyleWord(true);
	}

	@Override
	protected void configureInput() {
		setLayout(new FlowLayout());
		// The input first takes the view's current size; rows and columns are then set only when
		// the vodel gives a positive count, otherwise the area keeps its own sizing.
		Dimension d = view.getSize();
		input.setSize(d);
		String val = vodel.getValue();
		input.setText(val);
		if (vodel.getVisibleLines()>0) {
			input.setRows(vodel.getVisibleLines());
		}
		if (vodel.getCharacterWidth() > 0) {
			input.setColumns(vodel.getCharacterWidth());
		}
	}

	@Override
	protected void doCleanup() {
		// Copies the input's final height onto the view before the base cleanup, so the view keeps
		// the height the text grew to.
		view.setSize(view.getWidth(), input.getHeight());
		super.doCleanup();
	}
	@Override
	protected void doFinish() {
		String text = input.getText().trim();
		if (StringUtil.isEmpty(text)) {
			vodel.setValue(null, true);
		}
		else {
			if (vodel.isHtml) {
				text = StringUtil.toHtml(text);
			}
			vodel.setValue(text, true);
		}
	}
	
	@Override
	protected void doKeyPressed(final KeyEvent e) {
		// Enter never reaches the base handler and is left to the text area.
		if (e.getKeyCode() != KeyEvent.VK_ENTER) {
			super.doKeyPressed(e);
		}
	}

}
