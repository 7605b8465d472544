/*
 * EyeTable whose addRow and setColumnColors reject changes by calling
 * ExceptionUtil.throwUnsupported.
 */
package eye.transfer;

import eye.util.ExceptionUtil;

import java.util.ArrayList;

public class ReadOnlyEyeTable extends EyeTable{
	@Override
	public void addRow(Object...values) {
		ExceptionUtil.throwUnsupported();
	}
	@Override
	public void setColumnColors(ArrayList<String> aColors) {
		ExceptionUtil.throwUnsupported();
	}

}
