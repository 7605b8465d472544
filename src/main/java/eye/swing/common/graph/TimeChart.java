package eye.swing.common.graph;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultTimeTickCalculator;
import com.jidesoft.chart.axis.Tick;
import com.jidesoft.chart.axis.TimeAxis;
import com.jidesoft.chart.event.ChartSelectionEvent;
import com.jidesoft.chart.event.MouseWheelZoomer;
import com.jidesoft.chart.event.PanEvent;
import com.jidesoft.chart.event.PanListener;
import com.jidesoft.chart.event.ZoomListener;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

import eye.swing.S;
import eye.swing.Styles;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Timer;

/**
 * Superclass of all time charts: including those by yaml who only get a vodel
 * passed in.
 */
public abstract class TimeChart extends XYChart {
	public AdjustTimer adjustRange;
	public TimeAxis xAxis;

	public void addAdjustTimer() {
		if (adjustRange == null) {
			adjustRange = new AdjustTimer();
		}
		// The same AdjustTimer handles both zoom and pan, so a burst of either settles into one
		// range adjustment.
		zoomer.addZoomListener(adjustRange);
		panner.addPanListener(adjustRange);
		// Time charts zoom along the time axis only.
		zoomer.setVerticalZoom(false);
	}

	/**
	 * Called once a zoom or pan has settled, with the new visible range.
	 */
	public void adjustFromZoomOrPan(Date lower, Date upper,
			ChartSelectionEvent zoomEvent) {
		doSetRange(lower, upper, false);
	}

	public void kill() {
		for (ChartModel m : getModels()) {
			if (m instanceof TimeChartModel) {
				TimeChartModel d = (TimeChartModel) m;
				d.kill();
			}
		}
	}

	@Override
	public void limitZoom() {
		// no op: we limit our own zooms
	}

	public final void setRange(Date lo, Date hi, boolean allowOutside) {
		doSetRange(lo, hi, allowOutside);
	}

	/**
	 * Compose an xy chart that is really a time chart.
	 */
	protected void configureChart(Axis yAxis, EyeTableModel source, Long start,
			Long end) {
		// Do not permit vertical zoom
		onlyHorizontalZoom = true;
		createXAxis(start, end);
		super.configureChart(xAxis, yAxis, source);
		addKeys();
	}

	@Override
	protected MouseWheelZoomer createZoomer() {
		return new MouseWheelZoomer(this, true, false);
	}

	abstract protected void doSetRange(Date start, Date end, boolean isWindowWise);

	private void createXAxis(Long startTime, Long endTime) {
		TimeRange xRange = new TimeRange(startTime, endTime);
		xAxis = new TimeAxis(xRange);
		xAxis.setTickFont(Styles.Fonts.graphTick);
		xAxis.setTicksVisible(true);
		onlyHorizontalZoom = true;

		xAxis.setTickCalculator(new DefaultTimeTickCalculator() {
			DateFormat yearAndMonth = new SimpleDateFormat("MMM yyyy");
			DateFormat dayFormat = DateFormat
					.getDateInstance(DateFormat.MEDIUM);

			/*
			 * If the first two ticks fall in the same month, label by day;
			 * otherwise label by month and move ticks to the first of their month.
			 */
			@Override
			public Tick[] calculateTicks(Range<Date> range) {
				Tick[] ticks = super.calculateTicks(range);
				// With two or fewer ticks the default labels are kept.
				if (ticks.length > 2) {
					// if first two ticks same month, show all ticks as days.
					Date firstTick = new Date((long) ticks[0].getPosition());
					Date nextTick = new Date((long) ticks[1].getPosition());
					if (firstTick.getMonth() == nextTick.getMonth()
							&& firstTick.getYear() == nextTick.getYear()) {
						// If the day format is already in use, these ticks already carry day
						// labels. Otherwise switch formats and recalculate.
						if (getDateFormat() != dayFormat) {
							setDateFormat(dayFormat);
						} else {
							return ticks;
						}
						// recalculate so the labels use the new format
						ticks = super.calculateTicks(range);
						return ticks;
					}
					// Else first and last may be some month other than the
					// included ones,
					// and not correctly labeled. Kill those ticks, and then set
					// the label for
					// the left over non-pure tick.

					if (getDateFormat() != yearAndMonth) {
						setDateFormat(yearAndMonth);
						// recalculate so the labels use the new format
						ticks = super.calculateTicks(range);
					}

					Date tickDate = new Date();
					long begin = (long) range.minimum(), end = (long) range
							.maximum();
					ArrayList<Tick> accum = new ArrayList();
					for (int i = 0; i < ticks.length; i++) {
						Tick t = ticks[i];
						tickDate.setTime((long) ticks[i].getPosition());
						// A tick not on the first of its month is moved to the first. If that
						// lands before the visible start, the leading tick is dropped.
						if (tickDate.getDate() > 1) {
							tickDate.setDate(1);
							DateUtil.makePure(tickDate);
							if (i == 0 && tickDate.getTime() < begin) {
								continue;
							}
							// Ticks less than 32 days apart are monthly. The final tick then gains
							// a tick at the start of the range's end month, if that month differs.
							if (i == ticks.length - 1
									&& DateUtil.getDays(firstTick, nextTick) < 32) {
								Date endDate = new Date(end);
								if (endDate.getMonth() != tickDate.getMonth()) {
									// Following the month for the visible range
									endDate.setDate(1);
									accum.add(new Tick(endDate.getTime(),
											yearAndMonth.format(endDate)));
								}
							}
							// Clamp so a moved tick never sits left of the visible range.
							long adjusted = Math.max(begin, tickDate.getTime());
							t.setPosition(adjusted);
						}
						accum.add(t);
					}
					ticks = accum.toArray(new Tick[0]);
				}
				return ticks;
			}
		});
	}

	/**
	 * When window changes, we can zoom or pan the content
	 */
	public class AdjustTimer implements ActionListener, ZoomListener, PanListener {
		/**
		 * The 500 ms delay is replaced by each pan (50 ms) or zoom (100 ms). Every event restarts
		 * the timer, so the adjustment runs once, that long after the last event.
		 */
		Timer timer = new Timer(500, this);
		private ChartSelectionEvent zoomEvent;

		AdjustTimer() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Stop the repeating timer so each settled gesture adjusts only once.
			timer.stop();
			TimeAxis xAxis = (TimeAxis) getXAxis();
			Object lowObj = xAxis.getRange().lower();
			Object highObj = xAxis.getRange().upper();
			Date lower = DateUtil.toDate(lowObj);
			Date upper = DateUtil.toDate(highObj);
			adjustFromZoomOrPan(lower, upper, zoomEvent);
			setCursor(Cursor.DEFAULT_CURSOR);
		}

		@Override
		public void panChanged(PanEvent e) {
			timer.setInitialDelay(50);
			timer.setDelay(50);
			setCursor(Cursor.MOVE_CURSOR);
			// A pan clears the zoom event so zoom-out widening is not applied after panning.
			zoomEvent = null;
			poke();
		}

		public void poke() {
			timer.restart();
		}

		@Override
		public void zoomChanged(ChartSelectionEvent event) {
			timer.setInitialDelay(100);
			timer.setDelay(100);
			setCursor(Cursor.N_RESIZE_CURSOR);
			zoomEvent = event;
			poke();
		}

		private void setCursor(int cursor) {
			TimeChart.this.setCursor(Cursor.getPredefinedCursor(cursor));
			// The cursor is also set on the root so it shows wherever the pointer is during the
			// gesture.
			S.root.setCursor(Cursor.getPredefinedCursor(cursor));
		}
	}
}
