/*
 * Button whose options are the scaled variables; the chosen option becomes the chart vodel's
 * benchmark, shown as "vs." plus the formatted column label.
 */
package eye.swing.common.graph;

import eye.swing.LazyAction;
import eye.transfer.EyeTableModel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.ArrayList;

public class BenchmarkSelectButton extends TimeButton {
	public BenchmarkSelectButton(TimeChartSlave slave) {
		super(((TimeChartVodel) slave.view.vodel).benchmark, slave, "compare with ", slave.view);
		addTerms();
	}

	@Override
	public boolean run(String option) {
		// The value is set with false, and the slave's update is queued through a LazyAction
		// instead of running inline.
		vodel.setValue(option, false);
		if (slave != null) {
			new LazyAction() {
				@Override
				public void run() {
					BenchmarkSelectButton.this.slave.triggerUpdate();
				}
			};
		}
		return true;
	}

	@Override
	protected void addTerms() {
		options = new ArrayList<String>();
		addScaledVars();	
	}
	

	@Override
	protected void updateLabel() {
		setText("<HTML>vs. <b>" + EyeTableModel.formatColumnLabel(vodel.getValue()));
	}
}
