/*
 * Field view for a date-box vodel that uses the shared date editor from S.
 */
package eye.swing.common;

import eye.swing.FieldView;
import eye.swing.S;
import eye.vodel.common.DateBoxVodel;

public class DateBoxView extends FieldView<DateBoxVodel> {

	@Override
	protected SimpleDateEditor getEditor() {
		return S.getDateEditor();
	}
}
