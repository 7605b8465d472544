/*
 * Builds a time-bucketed chart panel whose header offers a period choice and a day filter. Every
 * rebuild goes through update, which clears the panel, calls createHeader to add both combo boxes,
 * then calls setupTime. setupTime builds slaveTime from the view's source table, filtered by the
 * slice, and fills slices with the start date of each bucket plus a matching sliceFormat for
 * labels. A combo selection writes selectedPeriod or slice and calls update again, so those fields
 * are the only state kept across rebuilds.
 */
package eye.swing.common.graph;

import com.jidesoft.utils.ColorUtils;

import eye.client.yaml.TimeTableModel;
import eye.swing.EyeButton;
import eye.swing.term.widget.JMultiLineToolTip;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JToolTip;

import net.miginfocom.layout.CC;

@SuppressWarnings("serial")
public abstract class TimePeriodSlave extends TimeChartSlave {
	
	/**
	 * The labels carry trailing spaces and are matched by equals and switch, so a new period must
	 * be spelled the same in fillInTimeOptions, calcPeriod and both switches in setupTime.
	 */
	static final String periodZooming = "zooming  ";
	static final String periodMonthly = "monthly  ";
	static final String periodYearly = "yearly  ";
	static final String periodQuarterly = "quarterly  ";
	static final String periodWeekly = "weekly  ";
	static final String periodDaily = "daily  ";

	static final String sliceAll = "show all days";
	static final String sliceDown = "bearish days";
	static final String sliceUp = "bullish days";
	static final String sliceRandom = "random days";
	
	protected String slice = sliceAll;

	public MigPanel header;
	public EyeBorderPanel chartPanel;

	String selectedPeriod = periodZooming;
	/**
	 * selectedPeriod is what the user picked; currentPeriod is the concrete period after
	 * calcPeriod resolves zooming against the data span.
	 */
	String currentPeriod = selectedPeriod;

	protected TimeTableModel slaveTime;
	protected ArrayList<Date> slices;

	protected Format sliceFormat;

	protected JComboBox displayOptions;
	
	protected TimePeriodSlave(TimeChartView view, String frameTitle, String frameIcon) {
		super(view, frameTitle, frameIcon);
	}

	protected void addPeriodSelected() {
		displayOptions = new JComboBox() {
			@Override
			public JToolTip createToolTip() {
				JMultiLineToolTip tip = new JMultiLineToolTip();
				tip.setBackground(ColorUtils.getDerivedColor(getForeground(),
						0.95f));
				return tip;
			}
		};
		displayOptions
				.setToolTipText("<HTML><h4>Define Time Period"
						+ tool(periodZooming)
						+ "Time Period is auto-selected based on graph zoom"
						+ tool(periodYearly) + "Show Yearly Bars"
						+ tool(periodMonthly) + "Show Monthly Bars"
						+ tool(periodQuarterly) + " Show Quarterly Bars"
						+ tool(periodWeekly) + "Show weekly bars"
						+ tool(periodDaily) + "Show Daily Bars");
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		fillInTimeOptions(model);
		// The old choice is restored before the listener is attached, so restoring it during a
		// rebuild does not fire update again.
		if (selectedPeriod != null) {
			model.setSelectedItem(selectedPeriod);
		}

		displayOptions.setModel(model);
		CC cc = new CC().dockWest().gapBefore("10px").gapTop("10px")
				.gapBottom("10px");
		header.add(displayOptions, cc);
		displayOptions.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// update removes and recreates this combo, and the new one reselects this value.
				selectedPeriod = (String) e.getItem();
				update();
			}
		});

	}

	protected void addTimeSelector() {
		// Time Selectors
		displayOptions = new JComboBox() {
			@Override
			public JToolTip createToolTip() {
				JMultiLineToolTip tip = new JMultiLineToolTip();
				tip.setBackground(ColorUtils.getDerivedColor(getForeground(),
						0.95f));
				return tip;
			}
		};
		displayOptions
				.setToolTipText("<HTML><b> Filter which results are used to compute the return. </b> "
						+ "<br/>A 50% return means the stock went down 50% during the included days"
						+ tool(sliceAll) + "All results are included"
						+ tool(sliceDown)
						+ "Include all days where benchmark went down"
						+ tool(sliceUp)
						+ "Include all days where benchmark went up"
						+ tool(sliceRandom)
						+ "Include 1 out of 3 trading days. Useful for validating strategies");
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		List<String> list = new ArrayList<>();
		list.add(sliceAll);
		list.add(sliceDown);
		list.add(sliceUp);
		list.add(sliceRandom);
		
		for (String label : list) {
			model.addElement(label);
		}
		displayOptions.setModel(model);
		CC cc = new CC().dockWest().gapBefore("10px").gapTop("10px")
				.gapBottom("10px");
		header.add(displayOptions, cc);
		// As with the period combo, the selection is made before the listener exists, which avoids
		// a recursive update.
		if (slice != null) {
			model.setSelectedItem(slice);
		}

		displayOptions.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				slice = (String) e.getItem();
				update();
			}
		});

	}

	/**
	 * Resolves zooming by the span in milliseconds: over 3×365 days gives yearly, over 365
	 * quarterly, over 93 monthly, over 31 weekly, and 0 to 31 days daily; a negative span throws.
	 * For example, a 200-day span (17,280,000,000 ms) is over 93 days but not 365, so it is
	 * monthly. The long literal 1000l makes each product long.
	 */
	protected String calcPeriod(long interval) {
		if (!selectedPeriod.equals(periodZooming)) {
			return selectedPeriod;
		}
		if (interval > 365 * 24 * 60 * 60 * 1000l * 3) {
			return periodYearly;
		} else if (interval > 365 * 24 * 60 * 60 * 1000l) {
			return periodQuarterly;
		} else if (interval > 31 * 24 * 60 * 60 * 1000l * 3) {
			return periodMonthly;
		} else if (interval > 31 * 24 * 60 * 60 * 1000l) {
			return periodWeekly;
		} else if (interval >= 0) {
			return periodDaily;
		}
		throw new IllegalStateException("How did " + interval + "get so small");
	}

	protected double calculateReturn(TimeTableModel slaveTime, int col) {
		// Reads the last value of column col from the model passed in, not from the slaveTime
		// field.
		return slaveTime.getLastValue(col);
	}
	
	protected void createHeader() {
		// A new wrapper and toolbar are made on each call; update's removeAll has already taken
		// the previous header off the panel.
		sharedWrapper = new EyePanel(view.shared);
		header = TickerMapView.createDefaultToolbar(sharedWrapper);
		add(header, BorderLayout.NORTH);

		
		addPeriodSelected();

		
		addTimeSelector();

		if (DEBUG) {
			header.add(new EyeButton("reload") {

				@Override
				public void actionPerformed(ActionEvent e) {
					TimePeriodSlave.this.update();

				}
				
			}, new CC().dockEast());
		}
	}

	/** during development, can turn off the slices
	 */
	protected boolean doCreateTrailing() {
		// With false, a period not listed in setupTime's first switch reaches the slicing loop,
		// whose default throws.
		return false;
	}
	
	protected void fillInTimeOptions(DefaultComboBoxModel model) {
		model.addElement(periodZooming);
		model.addElement(periodYearly);
		model.addElement(periodQuarterly);
		model.addElement(periodMonthly);
		model.addElement(periodWeekly);
		model.addElement(periodDaily);
	}

	/**
	 * A null filter means every row is kept.
	 */
	protected TimeTableModel.RowFilter getFilter(String slice) {
		TimeTableModel.RowFilter filter = null;
		switch (slice) {
		case sliceAll:filter = null;break;
		// The benchmark and random filters are inner instances of the current slaveTime, which
		// createSlaveTime replaces right after this call.
		case sliceDown:filter = slaveTime.new BenchmarkFilter(false, "SPY", "S&P 500");break;
		case sliceUp:filter = slaveTime.new BenchmarkFilter(true, "SPY", "S&P 500");break;
		case sliceRandom:filter = slaveTime.new RandomFilter(); break;
		default: slice = sliceAll;
			throw ExceptionUtil.throwUnsupported(slice); 
		}
		return filter;
	}

	protected void setupTime() {
		createSlaveTime();

		long interval = getModel().getLastDate() - getModel().getFirstDate();
		Date lastDate = new Date(getModel().getLastDate()), firstDate = new Date(
				getModel().getFirstDate());

		slices = new ArrayList<Date>();
		currentPeriod = calcPeriod(interval);

		// The end moves forward one day so the loop, which stops when the start is no longer
		// before the end, still adds the final day. Example: with daily slices from day 1 and data
		// ending on day 10, the end becomes day 11 and day 10 gets a slice.
		if (interval < 31 * 24 * 60 * 60 * 1000l) {
			// add an extra day on the end if we have sub-monthly resolution
			lastDate = DateUtil.addDays(lastDate, 1);
		}
		switch (currentPeriod) {
		case periodWeekly:
			// Moves the start to the default locale's first day of the week, so weekly slices line
			// up on week starts.
			Calendar c = Calendar.getInstance();
			c.setTime(firstDate);
			// this could go further back...
			c.set(Calendar.DAY_OF_WEEK, Calendar.getInstance()
					.getFirstDayOfWeek());
			assert !c.before(firstDate);
			firstDate = c.getTime();
			sliceFormat = DateUtil.weekInYearFormat;
			break;
		case periodYearly:
			sliceFormat = DateUtil.yearOnlyFormat;
			break;
		case periodQuarterly:
			sliceFormat = DateUtil.monthFormat;
			break;
		case periodMonthly:
			sliceFormat = DateUtil.monthFormat;
			break;
		case periodDaily:
			sliceFormat = DateUtil.displayFormat;
			break;
		default:
			// hook for other Slaves to add slices
			if (doCreateTrailing()) {
				return;
			}
		}
		// Each pass records one bucket start and then advances it. Yearly, quarterly and monthly
		// steps snap to day 1 (and January for years), so only the first slice can fall
		// mid-period. Example: monthly from 15 March gives 15 March, 1 April, 1 May and so on;
		// quarterly gives 15 March, 1 June, 1 September.
		while (firstDate.before(lastDate)) {
			slices.add(firstDate);
			switch (currentPeriod) {
			case periodYearly:
				firstDate = DateUtil.addYears(firstDate, 1);
				firstDate.setDate(1);
				firstDate.setMonth(Calendar.JANUARY);
				break;
			case periodQuarterly:
				firstDate = DateUtil.addMonths(firstDate, 3);
				firstDate.setDate(1);
				break;
			case periodMonthly:
				firstDate = DateUtil.addMonths(firstDate, 1);
				firstDate.setDate(1);
				break;
			case periodWeekly:
				firstDate = DateUtil.addDays(firstDate, 7);
				break;
			case periodDaily:
				firstDate = DateUtil.addDays(firstDate, 1);
				break;
			default:
				throw ExceptionUtil.throwUnsupported(currentPeriod);

			}
		}
	}

	@Override
	protected void update() {
		// The rebuild is done from scratch: the header comes first, then slices and slaveTime for
		// the current slice and period.
		removeAll();

		chartPanel = new EyeBorderPanel();
		add(chartPanel, BorderLayout.CENTER);

		createHeader();
		setupTime();
	}

	private void createSlaveTime() {
		// getFilter runs before the assignment, so the filter is built from the slaveTime left by
		// the previous update.
		slaveTime = new TimeTableModel(view.vodel.getSource().getTable(),
				getFilter(slice));
	}

	/**
	 * Makes the bold heading that starts each option's section in the HTML tooltips.
	 */
	private String tool(String title) {
		return "<br><br><b>" + title + "</b><br>";
	}
}
