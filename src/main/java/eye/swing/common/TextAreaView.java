/*
 * Shows a TextAreaVodel in a JEditorDisplay and chooses the editor that opens: HTML vodels get the
 * popup or inline HTML editor depending on usePopup, and all others get the text-area editor.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.JEditorDisplay;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.swing.VodelDisplay;
import eye.util.StringUtil;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.event.ValueChangeEvent;

public class TextAreaView extends FieldView<TextAreaVodel> {

	@Override
	public JEditorDisplay getDisplay() {
		return (JEditorDisplay) super.getDisplay();
	}
	@Override
	public void onVodelChange(ValueChangeEvent event) {
		String text = vodel.getValue();
		// An empty value shows the vodel's default content, switched to text/html for plain
		// vodels; a non-empty plain value goes back to text/plain before the base view renders it.
		if (StringUtil.isEmpty(text)) {
			if (!vodel.isHtml) {
				getDisplay().setContentType("text/html");
			}
			text = vodel.getDefaultContent();
			getDisplay().setText(text);
		}
		else {
			if (!vodel.isHtml) {
				getDisplay().setContentType("text/plain");
			}
			super.onVodelChange(event);
		}
	}
	@Override
	protected VodelDisplay createDisplay() {
		setDisplay(new JEditorDisplay(vodel) {			
			@Override
			public ViewEditor getEditor() {
				return TextAreaView.this.getEditor();
			}
		});		
		return getDisplay();
	}
	
	@Override
	protected ViewEditor getEditor() {
		if (vodel.isHtml) {
			if (vodel.usePopup) {
				return S.getHtmlEditor();
			} else {
				return S.getHtmlInlineEditor();
			}
		}
		return S.getTextAreaEditor();
	}
}
