/*
 * Number field view whose editing goes through the shared number editor from `S`.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.common.NumberVodel;

public class NumberView extends FieldView<NumberVodel> {


	@Override
	protected ViewEditor getEditor() {
		return S.getNumberEditor();
	}

}
