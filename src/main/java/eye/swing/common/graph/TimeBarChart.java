/*
 * Draws one group of bars per time period, with one bar for each scaled column of a time table.
 * setup walks consecutive slice dates, ranges the slave time table to each period and adds a
 * category holding one bar per nonzero column return. It then appends a to-date period from the
 * last slice to the source's last date and sizes the y axis from the scores collected.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.BarResizePolicy;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.range.CategoryRange;

import eye.client.yaml.TimeTableModel;
import eye.swing.ColorService;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.vodel.term.TermVodel;

import java.awt.event.MouseEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;

public class TimeBarChart extends BarChart {

	private String period;
	CategoryAxis<String> xAxis;
	MigPanel header;
	EyeBorderPanel chartPanel;
	TimeChartView view;

	protected TimeTableModel model;

	private CategoryRange<Date> range = new CategoryRange<Date>();

	/**
	 * Running extremes updated by addCategory; they start at opposite sentinels so that the first
	 * score sets both.
	 */
	private double maxScore = -Double.MAX_VALUE;

	private double minScore = Double.MAX_VALUE;

	private TimeTableModel slaveTime;

	TimeBarChart(final TimeChartView view, TimeTableModel slaveTime,
			ArrayList<Date> slices, Format format, String period) {
		this.view = view;
		assert view != null;

		model = view.vodel.getSource();
		this.slaveTime = slaveTime;
		this.period = period;
		setup(slices, format);
	}

	public void setup(ArrayList<Date> slices, Format format) {
		Date begin, end;
		String formatted;

		// A period needs at least two rows in range to become a category.
		for (int i = 0; i < slices.size() - 1; i++) {
			begin = slices.get(i);
			end = slices.get(i + 1);

			formatted = format.format(begin);
			slaveTime.setRange(begin, end, true);
			if (slaveTime.getRowCount() >= 2) {
				addCategory(begin, end, formatted);
			}
		}
		
		// The last slice date starts a partial period. It is added as YTD, MTD or QTD only when
		// more than 7, 3 or 4 days respectively separate it from the last data date; a monthly
		// chart whose last slice is two days before that date gets no MTD bar.
		begin = slices.get(slices.size() - 1); // Last Date
		Date actualEnd = new Date(view.vodel.getSource().getLastDate());
		if (period == "yearly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 7) {
				addCategory(begin, actualEnd, "YTD");
			}
		} else if (period == "monthly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 3) {
				addCategory(begin, actualEnd, "MTD");
			}
		} else if (period == "quarterly  ") {
			if (DateUtil.getDays(begin, actualEnd) > 4) {
				addCategory(begin, actualEnd, "QTD");
			}
		}

		// no scores were found
		if (maxScore == -Double.MAX_VALUE) {
			maxScore = 0;
			minScore = 0;
		}

		// Keeping the minimum at or below zero makes bars rise from a zero baseline even when
		// every return is positive.
		minScore = Math.min(0d, minScore);

		xAxis = new CategoryAxis<String>(range);
		xAxis.setTickFont(Styles.Fonts.graphTick);
		xAxis.setLabelVisible(false);
		xAxis.setTickLabelRotation(Math.PI / 5);
		NumericAxis yAxis = new NumericAxis(minScore, maxScore);
		yAxis.setRange(minScore, maxScore);
		yAxis.setTickFont(Styles.Fonts.graphTick);
		yAxis.setNumberFormat("#.#'%'");
		configureChart(xAxis, yAxis);

		// nuke zoom/pan
		setAutoscrolls(false);
		setVerticalGridLinesVisible(false);
		setBorder(null);
		setBarResizePolicy(BarResizePolicy.RESIZE_OFF);

		// hook them back up if using view chart.
		if (view.chart != null) {
			addMouseWheelListener(view.chart.zoomer);
			addMouseMotionListener(view.chart.panner);
			addMouseListener(view.chart.panner);
		}
		xAxis.setTickLabelOffset(0);
	}


	/**
	 * Returns the column's last value within the current range; addCategory calls it once for each
	 * scaled column, and subclasses may override it.
	 */
	protected double calculateReturn(TimeTableModel slaveTime, int col) {
		return slaveTime.getLastValue(col);
	}

	

	@Override
	protected void createPopupContent() {
		tip.panel.removeAll();
		BarPoint point = (BarPoint) this.getCurrentChartPoint();
		if (point != null) {
			tip.setColor(point.color);
			tip.panel.add(new JLabel(point.toString()));
		}
	}

	@Override
	protected void doRightContext(MouseEvent e) {
	}

	@Override
	protected void hookupPan() {
		// nothing to do!
	}

	@Override
	protected void hookupZoom() {
		// nothing to do!
	}

	private void addCategory(Date begin, Date end, String formatted) {
		String colColor;
		double score;
		BarPoint point;
		ChartCategory<Date> time;

		slaveTime.setRange(begin, end, true);
		// Rechecked here because the to-date period is not filtered by the loop in setup.
		if (slaveTime.getRowCount() < 2) {
			return;
		}

		time = new TimeCategory(formatted, begin);

		// The category is added even if every column's return turns out to be zero, which leaves
		// an empty slot on the axis.
		range.add(time);
		
		assert range.contains(time);

		for (int col = 0; col < slaveTime.getColumnCount(); col++) {
			if (slaveTime.isScaled(col)) {
				colColor = ColorService.get().getHTMLColor(slaveTime.getTable(), col);
				score = calculateReturn(slaveTime, col);
				if (score == 0) {
					// skip zero returns
					continue;
				}
				
				if (score < minScore) {
					minScore = score;
				}
				if (score > maxScore) {
					maxScore = score;
				}

				point = new BarPoint(time, score);
				assert range.contains(time);
				
				String colorText;
				if (score < 0) {
					colorText = "<font color=red>";
				} else {
					colorText = "<font color=green>";
				}

				// The tooltip shows the day before end as the last day of the period.
				String endLabel = DateUtil.displayFormat.format(DateUtil
						.addDays(end, -1));

				point.setLabel("<HTML><h2>"
								+ TermVodel.getLabel(slaveTime.getColumnName(col))
								+ "</h2><p>"
								+ DateUtil.displayFormat.format(begin)
								+ " to "
								+ endLabel
								+ "</p>"
								+ colorText + "<p>Period Return: "
								+ ObjectUtil.format(score) + "%");
				point.color = ColorService.get().decode(colColor);
				// Bars are grouped into one model per column colour string.
				ensureModel(colColor).addPoint(point);
			}
		}

	}

	/**
	 * Chart category for one time period, labelled with the formatted period.
	 */
	public static final class TimeCategory extends ChartCategory<Date> {

		public String label;
		Date time;

		public TimeCategory(String label, Date time) {
			super(time);
			// The label is rewritten by Sizes.addSizesToHtml, and getName returns that rewritten
			// text for the axis.
			this.label = Sizes.addSizesToHtml(label);
		}

		@Override
		public String getName() {
			return label;
		}

	}
}
