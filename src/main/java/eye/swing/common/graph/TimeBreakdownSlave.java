/*
 * Builds a bar chart comparing the current column over trailing windows that all end at the chart
 * range's end date. doCreateTrailing fills the inherited slices list with (begin, end) date pairs
 * and a parallel labels list, and installs a sliceFormat that turns a slice date back into its
 * label. createChart hands slices, sliceFormat and currentPeriod to a new TimeBarChart, and update
 * places that chart and a legend in chartPanel before refreshing.
 */
package eye.swing.common.graph;

import eye.swing.ColorService;
import eye.util.DateUtil;
import eye.vodel.common.graph.TimeChartVodel;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;

/**
 * Displays how the value for the current column compares for this thing over different time periods
 * 
 */
public class TimeBreakdownSlave extends TimePeriodSlave {
	/**
	 * Combo-box option value; doCreateTrailing only builds slices when currentPeriod equals it.
	 */
	protected static final String periodTrailing = "trailing";
	private List<String> labels;
	private TimeBarChart chart;

	TimeBreakdownSlave(final TimeChartView view, String title) {
		super(view, title, "barChart");
		setLayout(new BorderLayout());
		DEBUG = false;
	}

	@Override
	public JComponent configureForScreenshot() {
		super.configureForScreenshot();
		header.setVisible(false);
		chart.setBackground(ColorService.screenshotBackground);
		return chart;
	}

	public TimeBarChart createChart(boolean setupTime) {
		if (setupTime) {
			setupTime();
		}
		return new TimeBarChart(view, slaveTime, slices, sliceFormat,
				currentPeriod);
	}

	@Override
	protected final boolean doCreateTrailing() {
		if (!currentPeriod.equals(periodTrailing)) {
			assert false : "How did we get here with " + currentPeriod
					+ " instead of trailing period?";
			return false;
		}
		Date start = ((TimeChartVodel) view.vodel).range.getBeginDate(), temp, end = ((TimeChartVodel) view.vodel).range
				.getEndDate();
		String label;
		sliceFormat = new DateFormat() {

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo,
					FieldPosition fieldPosition) {
				// Slices come in pairs, so index / 2 gives the label of the pair; a window's begin
				// date at index 6 maps to labels.get(3).
				int index = slices.indexOf(date);
				toAppendTo.append(labels.get(index / 2));
				return toAppendTo;
			}

			@Override
			public Date parse(String source, ParsePosition pos) {
				return null;
			}

		};
		labels = new ArrayList();
		// go back from the end in growing steps until the start is reached
		for (;;) {
			// The pair count picks the next, wider window; for an 18-month range the windows run 1
			// week through 1 year, 3 years falls before start, so an "All" pair (start, end) ends
			// the loop with 7 labels.
			switch (slices.size() / 2) {
			case 0:
				temp = DateUtil.addWeeks(end, -1);
				label = "1 week";
				break;
			case 1:
				temp = DateUtil.addWeeks(end, -2);
				label = "2 weeks";
				break;
			case 2:
				temp = DateUtil.addMonths(end, -1);
				label = "1 month";
				break;
			case 3:
				temp = DateUtil.addMonths(end, -3);
				label = "3 months";
				break;
			case 4:
				temp = DateUtil.addMonths(end, -6);
				label = "6 months";
				break;
			case 5:
				temp = DateUtil.addYears(end, -1);
				label = "1 year";
				break;
			case 6:
				temp = DateUtil.addYears(end, -3);
				label = "3 years";
				break;
			case 7:
				temp = DateUtil.addYears(end, -5);
				label = "5 years";
				break;
			case 8:
				temp = DateUtil.addYears(end, -7);
				label = "7 years";
				break;
			case 9:
				temp = DateUtil.addYears(end, -10);
				label = "10 years";
				break;
			default: {
				// Past ten windows temp equals start, and after() is false, so the loop always
				// ends with "All".
				temp = start;
				label = null;
				break;
			}
			}
			if (temp.after(start)) {
				labels.add(label);
				slices.add(temp);
				slices.add(end);
			} else {
				labels.add("All");
				slices.add(start);
				slices.add(end);
				break;
			}
		}
		return true;
	}

	@Override
	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		super.fillInTimeOptions(model);
		// Trailing is offered only for ranges longer than a year.
		if (((TimeChartVodel) view.vodel).range.getRangeInDays() > 365) {
			model.addElement(periodTrailing);
		}
	}

	@Override
	protected void update() {
		super.update();
		// Passing false reuses the slices already set up rather than calling setupTime again.
		chart = createChart(false);
		chartPanel.add(chart);
		TimeChartLegend legend = new TimeChartLegend(view, true);
		chartPanel.add(legend.wrapper, BorderLayout.NORTH);
		refresh();
	}
}
