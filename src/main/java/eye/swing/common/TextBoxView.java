/*
 * Displays a TextBoxVodel and edits it with the shared string editor from S.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.vodel.common.TextBoxVodel;

public class TextBoxView extends FieldView<TextBoxVodel> {

	@Override
	protected StringEditor<TextBoxVodel> getEditor() {
		return S.getStringEditor();
	}

}
