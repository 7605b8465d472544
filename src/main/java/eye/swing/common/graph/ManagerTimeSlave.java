/*
 * Table view whose model is the base time table passed through an AllMonthsStory report. Its title
 * is built from the vodel's label followed by "Manager's Report".
 */
package eye.swing.common.graph;

import eye.service.stock.report.AllMonthsStory;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

public class ManagerTimeSlave extends TimeTableSlave {



	public ManagerTimeSlave(TimeChartView view) {
		super(view, view.vodel.getLabel() + " Manager's Report", "manager-icon");
		DEBUG = false;
	}

	protected EyeTableModel createTableModel() {
		AllMonthsStory story = new AllMonthsStory();

		EyeTable results = story.report(super.createTableModel());
		// When the report comes back with no columns, addColumns is called on the story before the
		// results are wrapped.
		if (results.getColumnCount() == 0) {
			story.addColumns();
		}
		return new EyeTableModel(results);
	}
	
}
