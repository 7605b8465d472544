package eye.swing.table;

import eye.util.logging.Log;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** single place for debugging */
public abstract class AbstractCellRenderer extends DefaultTableCellRenderer {
	
	/**
	 * Renderer log messages go to the "table" category and are passed unbuilt, as a Callable.
	 */
	protected void config(Callable<String> message) {
		Log.config(message, "table");
	}

	/** Usually renders self.
	 * If return some other component, it still goes through the wrapper. */
	protected Component doRender(JTable table, Object value, boolean isSelected,
			int row, int column) {
		return this;
	}
	
}
