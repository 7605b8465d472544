/*
 * Base for one column of captured data in an EyeTable. Each gen call stores the current data and
 * its "name" as the time code, sets up the column on the first call only, then writes the
 * subclass's entry into the table's last row. Subclasses supply setup and addEntry.
 */
package eye.swing.pick.capture.feature;

import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.LabeledObject;

public abstract class CaptureFeature extends LabeledObject {

	public EyeData cur;
	public EyeTable table;
	protected EyeType type;
	private boolean started;
	private int col;
	public String timeCode;
	
	public void gen(EyeData cur, EyeTable table) {
		this.cur = cur;
		timeCode  = (String) cur.require("name");
		this.table = table;
		int row = table.getRowCount()-1;
		// The table must already have a row, because the entry goes into the last one.
		assert row > -1:  "Must have started at least one row";
		if (! started) {
			start();
			started = true;
		}
		Object contents = addEntry();
		table.setValueAt(contents,row,col);		
	}

	protected abstract Object addEntry();

	protected abstract void setup();
	
	private void start() {
		setup();
		col = table.getColumnIndex(getName());
		// An existing column with the same name is reused, and only a new column gets a label and
		// description.
		if (col == -1) {
			table.addColumn(getName(), type);
			col = table.getColumnCount()-1;
		
			if (getLabel() != null) {
				table.setLabel(col, getLabel());
			}
			if (getDescription() != null) {
				table.addColumnDescription(getName(), getDescription());
			}
		}
	}
}
