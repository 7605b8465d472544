package eye.service.stock.report;

import eye.transfer.EyeTable;

// presents results from a table
// of information, whenever
// it is needed
public abstract class AbstractTableStory {
	// result table, that consists of columns
	// and rows
	public EyeTable result = new EyeTable();

	/**
	 * Subclasses fill result with its column names and rows here.
	 */
	abstract protected void emitReport();
}
