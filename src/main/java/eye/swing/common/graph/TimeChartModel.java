/*
 * Exposes one column of a time table as a chart series, with style, axis, range and legend label
 * fields that other chart classes fill in. A layer number is parsed from layer names; otherwise
 * the layer is 1.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;
import com.jidesoft.swing.StyledLabel;

import eye.NameInfo;
import eye.client.yaml.TimeTableModel;
import eye.service.ConnectionService;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;

public class TimeChartModel extends EyeTableToChartAdapter {

	public ChartStyle style;
	public String label;
	public Axis yAxis;
	public Range yRange;
	public StyledLabel legendLabel;
	
	private int layer = 1;

	public TimeChartModel(String name, String label, TimeTableModel delegate) {
		super(name, delegate);
		this.label = label;
		
		if (NameInfo.isLayer(name)) {
			layer = NameInfo.getLayer(name);
		}
	}

	public int getLayer() {
		return layer;
	}

	/**
	 * Finds the delegate column named like this model. On any failure it logs and returns false in
	 * production, and rethrows wrapped elsewhere.
	 */
	public boolean isScaled() {
		try {
			EyeTableModel delegate = getDelegate();
			return delegate.isScaled(delegate.findColumn(getName()));
		} catch (Throwable t) {
			if (ConnectionService.get().isProd()) {
				Log.severe(t);
				return false;
			} else {
				throw ExceptionUtil.wrap(t);
			}
		}
	}

	/**
	 * Detaches the delegate table from this model.
	 */
	public void kill() {
		setDelegate(null);
	}

	@Override
	public String toString() {
		return label;
	}

}
