package eye.swing.common.graph;

import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.ZoomDirection;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.TimeRange;

import eye.client.yaml.TimeTableModel;
import eye.service.ServiceEnv;
import eye.swing.S;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Date;

import net.miginfocom.layout.CC;

/**
 * A time chart backed by the vodel of a time chart view
 *
 */

final class TimeChartForVodel extends TimeChart {
	private final TimeChartView timeChartView;

	public TimeChartForVodel(TimeChartView timeChartView) {
		this.timeChartView = timeChartView;
		setShadowVisible(false);
		setAnimateOnShow(false);
		setRecordingShapes(false);
	}

	@Override
	public void adjustFromZoomOrPan(Date lower, Date upper,
			ChartSelectionEvent zoomEvent) {
		S.setEditor(null);
		// We are close or same to limit of current data.
		long diff = DateUtil.getRangeDiff(lower, upper);
		TimeTableModel table = timeChartView.vodel.getSource();
		Date dataLast = new Date(table.getLastDataDate()), dataFirst = new Date(
				table.getFirstDataDate());
		if (lower.before(dataFirst)) {
			lower = dataFirst;
			upper = new Date(lower.getTime() + diff);
		}
		// Shift left to end at the last data. If the data span is shorter than the window, lower
		// is clamped too and the window shrinks.
		if (upper.after(dataLast)) {
			upper = dataLast;
			lower = new Date(upper.getTime() - diff);
			if (lower.before(dataFirst)) {
				lower = dataFirst;
			}
		}
		// And, we may be current, with new data upcoming. Always allow that, if
		// close to current.
		Date currentTo = new Date(table.getLastDate());
		// Past the last loaded date, extend to the next expected date while keeping the width.
		// With no next date, cap at the last date.
		if (upper.after(currentTo)) {
			Date nextDate = table.getNextDate();
			if (nextDate == null) {
				upper = currentTo;
			} else if (upper.before(nextDate)) {
				upper = nextDate;
				lower = new Date(upper.getTime() - diff);
			}
		}
		// May or may not cause change in data.
		boolean changed = ((TimeChartVodel) timeChartView.vodel).range.setValue(lower, upper, true);
		// A zoom out that left the range unchanged widens by four days (345,600,000 ms) on one
		// side. The lower side is tried first, then the upper; if both would pass the data limits,
		// the full data span is used.
		if (!changed && zoomEvent != null
				&& zoomEvent.getDirection() == ZoomDirection.OUT) {
			// Try to zoom out by four days on a side
			Date from = new Date(lower.getTime() - 4L * 24 * 60 * 60 * 1000);
			Date to = new Date(upper.getTime() + 4L * 24 * 60 * 60 * 1000);
			if (!from.before(dataFirst)) {
				lower = from;
			} else if (!to.after(dataLast)) {
				upper = to;
			} else {
				lower = dataFirst;
				upper = dataLast;
			}
			changed = ((TimeChartVodel) timeChartView.vodel).range.setValue(lower, upper, true);
		}
		// Even with no range change, the axes must be resynced with the table.
		if (!changed) {
			// We simply adjust the chart (for example gained allowed time
			// below), and/or we adjust others, since they may have gone to
			// outside.
			updateChartFromRange();
		}
	}

	@Override
	public void createPopupContent() {
		if (selection == null) {
			Log.warning("Why is selection null?");
			return;
		}
		int index = selection.getIndex();
		// Might not have any values unlike HotChart: do not assume than.
		TimeChartModel model = (TimeChartModel) timeChartView.chart.nearest;
		if (model == null) {
			Log.warning("Why is my time chart model null?");
			return;
		}
		// unlike hot, is hovered or selected.
		timeChartView.curIndex = index;
		timeChartView.markPoint.setModel(model, index);
		EyePanel tipPanel = timeChartView.createTooltip(index, model);
		EyePanel buttons = new MigPanel();
		buttons.setBackground(null);
		buttons.add(timeChartView.markPoint);
		if (timeChartView.markPoint.isMarked()) {
			buttons.add(timeChartView.clearMarkPoint);
		}
		tipPanel.add(buttons, new CC().dockSouth().alignX("right"));
		timeChartView.addButtons(buttons, model);
	}

	@Override
	public void doSetRange(Date start, Date end, boolean allowOutside) {
		// Only the allowOutside path changes anything; false returns without touching the table.
		if (!allowOutside) {
			// Should just call setValue w/end true on BoundedVariable, from
			// manual update, so fires.
			assert false : "As I moved adjust form zoom, this should now never be hit";
			return;
		}
		TimeTableModel model = timeChartView.vodel
				.getSource();
		// Forces update.
		model.setRange(start, end, true);
		timeChartView.vodel.updateRangeForPrimaryCols();
		// An empty range hides the chart. It stays hidden until a later range yields rows.
		if (model.getRowCount() == 0) {
			ServiceEnv.report("There are no points in this time range");
			timeChartView.chart.setVisible(false);
			return;
		}
		timeChartView.vodel.getSource().fireTableDataChanged();
		updateChartFromRange();
		timeChartView.chart.setVisible(true);
	}

	@Override
	protected void addPan() {
		super.addPan();
		// Panning is bounded by the data's low and high dates.
		panner.setXLimits(new TimeRange(
				((TimeChartVodel) timeChartView.vodel).range.dataLow.getValue(),
				((TimeChartVodel) timeChartView.vodel).range.dataHigh.getValue()));
		panner.setVerticalPan(false);
	}

	@Override
	protected void doRightContext(MouseEvent e) {
		timeChartView.doRightContext(e);
	}

	@Override
	protected void showSelection() {
		ChartStyle style = getStyle(nearest);
		Color base = style.getLineColor();
		tip.setColor(base);
		super.showSelection();
	}

	private void updateChartFromRange() {
		TimeTableModel model = timeChartView.vodel.getSource();
		// Axis on chart must match our calculation
		Date from = new Date(model.getFirstDate()), to = new Date(
				model.getLastDate());
		// The x axis is taken from the table's first and last dates so it matches the loaded rows.
		xAxis.setRange(from.getTime(), to.getTime());
		if (timeChartView.yAxis.isVisible()) {
			timeChartView.yAxis.setRange(
					new NumericRange(timeChartView.vodel.getMinY(),
							timeChartView.vodel.getMaxY()), false);
		}
		for (MyAxis aux : timeChartView.chart.auxAxises) {
			// Must tell each visible aux axis with models to adjust.
			if (aux.size() > 0) {
				if (aux.isVisible()) {
					aux.adjustRange(timeChartView.vodel.getSource(),
							timeChartView.vodel.isLogScale());
				}
			}
		}
		timeChartView.chart.update();
	}
}
