/*
 * Field view for a cash-box vodel that edits its value with the shared number editor from S.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.ViewEditor;
import eye.vodel.common.CashBoxVodel;

public class CashBoxView extends FieldView<CashBoxVodel> {

	@Override
	protected ViewEditor getEditor() {
		return S.getNumberEditor();
	}
}
