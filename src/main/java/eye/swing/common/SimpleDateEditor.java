/*
 * Commits the typed text to the DateVodel only when it differs from the text shown when editing
 * began, parsing it as a user-entered date.
 */
package eye.swing.common;

import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.DateVodel;

import java.util.Date;

public class SimpleDateEditor extends SimpleTextEditor<DateVodel> {

	public SimpleDateEditor() {}

	@Override	
	protected void doFinish() {
		String value = input.getText();
		// Because text is compared rather than dates, an untouched field never re-parses or
		// rewrites the stored value.
		if (!ObjectUtil.equals(value, initValue)) {
			Date newValue = DateUtil.parseUserDate(value);
			assert DateUtil.isPure(newValue);
			vodel.setValue(newValue, true);
		}
	}

	@Override
	public void showContextMenu() {
	}
	
}
