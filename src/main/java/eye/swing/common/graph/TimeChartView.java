package eye.swing.common.graph;

import com.jidesoft.chart.LineMarker;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import eye.client.yaml.TimeTableModel;
import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import net.miginfocom.layout.CC;

/**
 * Shows a TimeChartVodel: a line per plotted column of its time table against a time axis,
 * its indicators as shaded stretches, a legend, an overview of the whole data range below,
 * and the slaves (report, breakdown, tilt and table docks) that follow its visible range.
 */
@SuppressWarnings("serial")
public class TimeChartView extends AbstractView<TimeChartVodel> {

	/** hides the overview panel below the chart, e.g. while a report is published */
	public static boolean SUPRESS_LOWER_PANEL = false;

	/** set once a chart was configured for a screenshot; the capture job clears it */
	public static boolean CONFIGURE_FOR_CAPTURE = false;

	private static final long DAY = 24L * 60 * 60 * 1000;

	public TimeChart chart;
	/** the y axis of the primary (scaled or percent) columns */
	public ValueAxis yAxis;
	/** holds the legend (north) and the chart */
	public EyeBorderPanel chartPanel;
	/** widgets shared between the chart header and the slave headers */
	public final EyePanel shared = new EyePanel(new GridBagLayout());
	/** the layer shown: 0 for all, 1 for the default lines */
	public int curLayer = 1;
	/** the row of the point last shown in a popup */
	public int curIndex = -1;
	public MarkPointButton markPoint;
	public EyeButton clearMarkPoint;
	/** lines hidden by the user */
	public final Set<TimeChartModel> hidden = new HashSet<TimeChartModel>();
	/** highlights the points that have a note */
	public Highlight noteHighlight = new Highlight("note");
	public TableReportSlave reportSlave;
	public TimeBreakdownSlave breakdownSlave;
	protected TiltSlave tiltSlave;
	protected TimeTableSlave tableSlave;
	protected TimeChartLegend legend;
	protected JComponent lowerPanel;
	/** the date of the point last shown in a popup */
	protected long tooltipDate;

	private MigPanel header;
	private EyePanel sharedWrapper;
	private TimeChartLegend.LayersSet layers;

	public TimeChartView() {
	}

	/** Hides the lower panel while suppressed, otherwise makes sure it is there. */
	public void checkForLowerPanel() {
		if (SUPRESS_LOWER_PANEL) {
			if (lowerPanel != null) {
				remove(lowerPanel);
				lowerPanel = null;
			}
		} else if (lowerPanel == null) {
			createLowerPanel();
		}
		refresh();
	}

	/** Styles the chart and legend for a screenshot and returns what to capture. */
	public JComponent configureForScreenshot() {
		CONFIGURE_FOR_CAPTURE = true;
		if (legend != null) {
			legend.configureForScreenshot();
		}
		chartPanel.setOpaque(true);
		chartPanel.setBackground(ColorService.screenshotBackground);
		return chartPanel;
	}

	public EyeButton createHideLineButton(final ChartModel line) {
		EyeButton button = new EyeButton("Hide Line") {
			@Override
			public void actionPerformed(ActionEvent e) {
				doHideLine((TimeChartModel) line);
				refreshAfterLineChange();
				chart.tip.setVisible(false);
			}
		};
		button.setForeground(ColorService.action);
		return button;
	}

	/**
	 * Fills the chart's popup for a row: the date, the values of the shown lines, the
	 * change since the marked point, and what the subclass adds.
	 *
	 * @return the panel, so buttons can be added
	 */
	public EyePanel createTooltip(int index, TimeChartModel model) {
		TimeTableModel source = vodel.getSource();
		tooltipDate = DateUtil.toDate(source.getValueAt(index, 0)).getTime();

		StringBuilder accum = new StringBuilder("<HTML><b>" + DateUtil.format(new Date(tooltipDate))
				+ "</b><table>");
		for (ChartModel m : chart.getModels()) {
			TimeChartModel line = (TimeChartModel) m;
			if (!isShown(line)) {
				continue;
			}
			String label = line == model ? "<b>" + line.label + "</b>" : line.label;
			accum.append("<tr><td><font color=" + ColorService.getHTML(line.style.getLineColor()) + ">" + label
					+ "</font></td><td>" + source.formatValueAt(index, line.getYColumn()) + "</td></tr>");
		}
		accum.append("</table>");
		String change = markPoint.describeChange(model, index);
		if (change != null) {
			accum.append(change);
		}

		EyePanel panel = new MigPanel();
		panel.setBackground(null);
		panel.add(new JLabel(accum.toString()), new CC().wrap());
		extraTooltipContent(panel, index);

		chart.tip.panel.removeAll();
		chart.tip.panel.add(panel);
		return panel;
	}

	@Override
	public void display() {
		setLayout(new BorderLayout());
		sharedWrapper = new EyePanel(new GridBagLayout());
		header = TickerMapView.createDefaultToolbar(sharedWrapper);
		shared.setOpaque(false);
		shared.add(ensureWidget(vodel.range));
		sharedWrapper.add(shared);
		header.add(new EyeButton("Highlights", "Highlights of this chart's time range") {
			@Override
			public void actionPerformed(ActionEvent e) {
				String report = createHighlightReport();
				if (report == null) {
					ServiceEnv.report("There are no highlights for " + vodel.getLabel());
				} else {
					ServiceEnv.report(report);
				}
			}
		}, new CC().dockWest());
		add(header, BorderLayout.NORTH);

		chartPanel = new EyeBorderPanel();
		add(chartPanel, BorderLayout.CENTER);

		markPoint = new MarkPointButton();
		clearMarkPoint = new EyeButton("Clear mark") {
			@Override
			public void actionPerformed(ActionEvent e) {
				markPoint.clear();
				chart.tip.setVisible(false);
			}
		};
		clearMarkPoint.setForeground(ColorService.action);

		vodel.range.addValueChangeHandler(e -> onRangeChange());
		vodel.addVodelRefreshHandler((VodelRefreshEvent e) -> {
			if (vodel != null && vodel.isLive() && e.isData()) {
				doUpdate();
			}
		});
		doUpdate();
		checkForLowerPanel();
	}

	/** Hides a line until the user shows all lines again. */
	public void doHideLine(TimeChartModel model) {
		hidden.add(model);
		vodel.addHiddenColumn(model.getYColumn());
		if (legend != null && model.legendLabel != null) {
			legend.hideLine(model);
		} else {
			model.style.setLinesVisible(false);
		}
	}

	public void doRightContext(MouseEvent e) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem all = new JMenuItem("Show all lines and indicators");
		all.addActionListener(a -> showAll());
		menu.add(all);
		JMenuItem full = new JMenuItem("Show the whole time range");
		full.addActionListener(a -> vodel.range.useDataRange());
		menu.add(full);
		if (markPoint.isMarked()) {
			JMenuItem clear = new JMenuItem("Clear the marked point");
			clear.addActionListener(a -> markPoint.clear());
			menu.add(clear);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/** @return the style of the named line, or a new one in the line's color */
	public ChartStyle getStyle(String name) {
		ChartModel model = chart == null ? null : chart.getModel(name);
		ChartStyle style = model == null ? null : chart.getStyle(model);
		return style != null ? style : createStyle(name);
	}

	public void hideIndicator(TimeIndicator indicator) {
		indicator.setHiddenByUser(true);
		if (legend != null) {
			legend.hideIndicatorItem(indicator);
		}
		chart.repaint();
	}

	/** Shows and hides lines and indicators by the user's choices and the layer, and refits the y axis. */
	public void refreshAfterLineChange() {
		for (ChartModel m : chart.getModels()) {
			TimeChartModel line = (TimeChartModel) m;
			line.style.setLinesVisible(isShown(line));
			if (line.legendLabel != null) {
				line.legendLabel.setVisible(isShown(line));
			}
		}
		if (legend != null) {
			legend.refreshIndicators();
		}
		updateAxes();
		chart.update();
		refresh();
	}

	/** Drops outliers of a line one step further, or takes them all back. */
	public void setIgnoreOutliers(TimeChartModel model, boolean ignore) {
		model.discardOutliers = ignore ? model.discardOutliers + 1 : 0;
		model.update();
		updateAxes();
		chart.update();
	}

	public void setLayer(int layer) {
		curLayer = layer;
		refreshAfterLineChange();
	}

	/** Puts the layer picker in the header. */
	public void setLayers(TimeChartLegend.LayersSet layers) {
		if (this.layers != null) {
			header.remove(this.layers);
		}
		this.layers = layers;
		header.add(layers, new CC().dockEast());
		header.revalidate();
	}

	@Override
	public void setDock(EyeDock dock) {
		super.setDock(dock);
		if (dock != null) {
			dock.addDockableFrameListener(new DockableFrameAdapter() {
				@Override
				public void dockableFrameActivated(DockableFrameEvent e) {
					stealShared();
				}
			});
		}
	}

	/** Grays the chart and its slaves while their data is being recomputed. */
	public void setOutOfDate(boolean outOfDate) {
		if (dock != null) {
			dock.setOutOfDate(outOfDate);
		}
		if (chart != null) {
			chart.setEnabled(!outOfDate);
		}
		for (TimeChartSlave slave : new TimeChartSlave[] { reportSlave, breakdownSlave, tiltSlave, tableSlave }) {
			if (slave != null) {
				slave.setOutOfDate(outOfDate);
			}
		}
	}

	public void showAll() {
		hidden.clear();
		vodel.clearHiddenColumns();
		for (TimeIndicator indicator : vodel.indicators) {
			indicator.setHiddenByUser(false);
		}
		if (legend != null) {
			legend.showAllIndicatorItems();
		}
		refreshAfterLineChange();
	}

	/** Makes sure there is a chart with lines to capture. */
	public void verifyChartAvailable() {
		if (chart == null) {
			doUpdate();
		}
		if (chart == null || chart.getModels().isEmpty() || !chart.isVisible()) {
			throw new UserException("There is no chart to capture for " + vodel.getLabel(), true);
		}
	}

	/** Adds the buttons of the popup for a line. */
	protected void addButtons(JPanel buttons, TimeChartModel model) {
		buttons.add(createHideLineButton(model));
	}

	/**
	 * Builds the chart: a line for each column of the vodel, its indicators, the legend, and
	 * the visible range of the vodel.
	 */
	protected void createChart() {
		TimeTableModel source = vodel.getSource();
		if (chart != null) {
			chart.kill();
		}
		chart = new TimeChartForVodel(this);
		yAxis = new ValueAxis(vodel.yLabel);
		MyAxis aux = new MyAxis(" ");
		hidden.clear();
		for (int col : vodel.getColumns()) {
			String name = source.getColumnName(col);
			TimeChartModel model = new TimeChartModel(name, source.getColumnLabel(col), source);
			model.setYColumn(col);
			model.style = createStyle(name);
			if (source.isPrimary(col)) {
				model.yAxis = yAxis;
			} else {
				model.yAxis = aux;
				aux.columns.add(name);
			}
			if (vodel.isHiddenColumn(col)) {
				hidden.add(model);
			}
			model.style.setLinesVisible(isShown(model));
			chart.addModel(model, model.style);
		}
		if (aux.size() > 0) {
			chart.auxAxises.add(aux);
		}
		chart.configureChart(yAxis, source, source.getFirstDate(), source.getLastDate());
		chart.addAdjustTimer();
		chart.setHighlightStyle(noteHighlight, new ChartStyle(Color.decode("#388722"), PointShape.CIRCLE));
		chart.addDrawable(new IndicatorMarker(chart));

		chartPanel.removeAll();
		chartPanel.center(chart);
		legend = new TimeChartLegend(this);
		if (CONFIGURE_FOR_CAPTURE) {
			legend.configureForScreenshot();
		}
		for (ChartModel m : chart.getModels()) {
			TimeChartModel line = (TimeChartModel) m;
			if (line.legendLabel != null) {
				line.legendLabel.setVisible(isShown(line));
			}
		}
		chart.setRange(vodel.range.getBeginDate(), vodel.range.getEndDate(), true);
		updateAxes();
		chart.update();
	}

	/**
	 * @return an html report of the highlights of the visible range, or null if there are none
	 */
	protected String createHighlightReport() {
		return null;
	}

	/** Adds the overview of the whole data range below the chart. */
	protected void createLowerPanel() {
		lowerPanel = new OverviewPanel();
		add(lowerPanel, BorderLayout.SOUTH);
	}

	protected void createSlaves() {
		reportSlave = new TableReportSlave(this);
		breakdownSlave = new TimeBreakdownSlave(this, vodel.getLabel() + " Breakdown");
		tiltSlave = new TiltSlave(this, vodel.getLabel());
		tableSlave = new TimeTableSlave(this);
	}

	protected ChartStyle createStyle(String name) {
		Color color = ColorService.get().getColorFor(vodel.getSource().getTable(), name, this);
		return new ChartStyle(color, false, true);
	}

	/** Rebuilds the chart from the vodel's data, or shows the loading image until there is some. */
	protected void doUpdate() {
		if (isWaiting()) {
			chartPanel.removeAll();
			chartPanel.center(createLoadingLabel());
			refresh();
			return;
		}
		Log.config(() -> "Creating chart for " + vodel, "chart");
		createChart();
		if (reportSlave == null) {
			createSlaves();
		}
		setOutOfDate(false);
		refresh();
	}

	/** Lets subclasses add to the popup of a row. */
	protected void extraTooltipContent(EyePanel panel, int index) {
	}

	protected boolean isWaiting() {
		return vodel.getSource() == null || vodel.getSource().getTable() == null || vodel.getColumns() == null;
	}

	/** Asks the page to fetch data for the vodel's new range. */
	protected void triggerUpdate() {
		setOutOfDate(true);
		Env.getPage().setOutOfDate(true);
		S.root.maybeUpdate();
	}

	private boolean isShown(TimeChartModel line) {
		if (hidden.contains(line)) {
			return false;
		}
		int layer = line.getLayer();
		return curLayer <= 0 || layer <= 0 || layer == curLayer;
	}

	/** The chart follows the vodel's range, fetching data when it leaves the loaded range. */
	private void onRangeChange() {
		if (chart == null || vodel == null) {
			return;
		}
		DateRangeVodel range = vodel.range;
		if (vodel.allowDataFetch && range.dataLow != null && range.dataHigh != null && range.updateDataRange(true)) {
			triggerUpdate();
			return;
		}
		chart.setRange(range.getBeginDate(), range.getEndDate(), true);
	}

	private void stealShared() {
		if (shared.getParent() != sharedWrapper) {
			sharedWrapper.add(shared);
			header.revalidate();
			header.repaint();
		}
	}

	/**
	 * The primary axis is visible while one of its lines is shown and fits them; otherwise
	 * the chart is drawn against the aux axis of the other lines.
	 */
	private void updateAxes() {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (ChartModel m : chart.getModels()) {
			TimeChartModel line = (TimeChartModel) m;
			if (line.yAxis == yAxis && isShown(line) && line.getPointCount() > 0) {
				line.getXRange(); // fills in the y range
				Range<?> r = line.getYRange();
				min = Math.min(min, r.minimum());
				max = Math.max(max, r.maximum());
			}
		}
		boolean primaryShown = min <= max;
		yAxis.setVisible(primaryShown);
		for (MyAxis aux : chart.auxAxises) {
			aux.setVisible(!primaryShown);
		}
		if (primaryShown || chart.auxAxises.isEmpty()) {
			if (primaryShown) {
				yAxis.setRange(new NumericRange(min, max), true);
			}
			chart.setYAxis(yAxis);
		} else {
			MyAxis aux = chart.auxAxises.get(0);
			aux.adjustRange(vodel.getSource(), vodel.isLogScale());
			chart.setYAxis(aux);
		}
	}

	/**
	 * The y axis of the primary lines; hidden while none of them is shown.
	 */
	public class ValueAxis extends NumericAxis {
		private boolean visible = true;

		ValueAxis(String label) {
			super(new NumericRange(0, 1), label);
		}

		public boolean isVisible() {
			return visible;
		}

		/**
		 * @param round if set, pads the range to round numbers as the vodel does
		 */
		public void setRange(Range<?> range, boolean round) {
			if (round) {
				Pair<Double, Double> r = TimeChartVodel.adjustYRange(range.minimum(), range.maximum(), vodel.isLogScale());
				range = new NumericRange(r.getFirst(), r.getSecond());
			}
			setRange(range);
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Marks the point of a popup: the popups of other points then show the change since it.
	 */
	public class MarkPointButton extends EyeButton {
		/** the row of the popup the button is in */
		private int index;
		/** the marked row of the whole table, or -1 */
		private int markedRow = -1;
		private long markedDate;

		MarkPointButton() {
			super("Mark point", "Show the change since this point in the popups of other points");
			setForeground(ColorService.action);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			TimeTableModel source = vodel.getSource();
			markedRow = source.getAbsoluteIndex(index);
			markedDate = DateUtil.toDate(source.getValueAt(index, 0)).getTime();
			chart.tip.setVisible(false);
			chart.repaint();
		}

		public boolean isMarked() {
			return markedRow >= 0;
		}

		/** the button marks the given row; every line is measured from it */
		public void setModel(TimeChartModel model, int index) {
			this.index = index;
		}

		void clear() {
			markedRow = -1;
			chart.repaint();
		}

		/** @return the change of the line from the marked point to the row, null if it cannot be told */
		String describeChange(TimeChartModel line, int row) {
			if (!isMarked() || line == null) {
				return null;
			}
			TimeTableModel source = vodel.getSource();
			int marked = source.getRelativeIndex(markedRow);
			if (marked < 0 || marked >= source.getRowCount() || marked == row) {
				return null;
			}
			int col = line.getYColumn();
			double from = source.getDoubleAt(marked, col), to = source.getDoubleAt(row, col);
			double change;
			if (source.isScaled(col)) {
				// cumulative returns in percent
				change = ((1 + to / 100) / (1 + from / 100) - 1) * 100;
			} else {
				change = (to / from - 1) * 100;
			}
			if (Double.isNaN(change) || Double.isInfinite(change)) {
				return null;
			}
			return "Change since " + DateUtil.format(new Date(markedDate)) + ": <b>" + ObjectUtil.format(change) + "%</b>";
		}
	}

	/**
	 * Shades the stretches where a shown indicator is on; markers and the marked point are
	 * drawn as vertical lines.
	 */
	private class IndicatorMarker extends LineMarker {
		private final TimeChart target;

		IndicatorMarker(TimeChart target) {
			super(target, Orientation.vertical, 0, Color.gray);
			this.target = target;
		}

		@Override
		public void draw(Graphics2D g) {
			Rectangle plot = target.getPlotBounds();
			for (TimeIndicator indicator : vodel.indicators) {
				if (indicator.source == null || !indicator.isVisible(curLayer)) {
					continue;
				}
				g.setColor(indicator.color);
				for (int row = 0; row < indicator.source.getRowCount(); row++) {
					int from = target.calculatePixelX(DateUtil.toDate(indicator.source.getValueAt(row, 0)).getTime());
					if (indicator.isMarker) {
						g.drawLine(from, plot.y, from, plot.y + plot.height);
					} else {
						int to = target.calculatePixelX(DateUtil.toDate(indicator.source.getValueAt(row, 1)).getTime() + DAY);
						g.fillRect(from, plot.y, Math.max(1, to - from), plot.height);
					}
				}
			}
			if (markPoint != null && markPoint.isMarked()) {
				int x = target.calculatePixelX(markPoint.markedDate);
				g.setColor(ColorService.action);
				g.drawLine(x, plot.y, x, plot.y + plot.height);
			}
		}
	}

	/**
	 * The first shown line over the whole data range, with the visible range shaded; a click
	 * moves the visible range there.
	 */
	private class OverviewPanel extends JComponent {

		OverviewPanel() {
			setPreferredSize(new Dimension(Sizes.scale(100), Sizes.scale(40)));
			setToolTipText("Click to move the chart to that time");
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					EyeTable table = getTable();
					if (table == null || getWidth() == 0) {
						return;
					}
					long first = getTime(table, 0), last = getTime(table, table.getRowCount() - 1);
					long at = first + (long) ((double) e.getX() / getWidth() * (last - first));
					long width = DateUtil.getRangeDiff(vodel.range.getBeginDate(), vodel.range.getEndDate());
					long begin = Math.max(first, Math.min(at - width / 2, last - width));
					vodel.range.setValue(new Date(begin), new Date(Math.min(last, begin + width)), true);
				}
			});
		}

		@Override
		protected void paintComponent(Graphics g0) {
			EyeTable table = getTable();
			TimeChartModel line = null;
			if (chart != null) {
				for (ChartModel m : chart.getModels()) {
					if (isShown((TimeChartModel) m)) {
						line = (TimeChartModel) m;
						break;
					}
				}
			}
			if (table == null || line == null) {
				return;
			}
			Graphics2D g = (Graphics2D) g0.create();
			int col = line.getYColumn(), rows = table.getRowCount();
			long first = getTime(table, 0), last = getTime(table, rows - 1);
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (int row = 0; row < rows; row++) {
				double value = getValue(table, row, col);
				if (!Double.isNaN(value)) {
					min = Math.min(min, value);
					max = Math.max(max, value);
				}
			}
			if (!(min < max) || last <= first) {
				g.dispose();
				return;
			}
			int w = getWidth(), h = getHeight() - 4;
			g.setColor(ColorService.controlBody);
			int from = (int) ((vodel.range.getBeginDate().getTime() - first) * w / (double) (last - first));
			int to = (int) ((vodel.range.getEndDate().getTime() - first) * w / (double) (last - first));
			g.fillRect(from, 0, Math.max(1, to - from), getHeight());

			Path2D.Double path = new Path2D.Double();
			boolean pen = false;
			for (int row = 0; row < rows; row++) {
				double value = getValue(table, row, col);
				if (Double.isNaN(value)) {
					pen = false;
					continue;
				}
				double x = (getTime(table, row) - first) * w / (double) (last - first);
				double y = 2 + h - (value - min) * h / (max - min);
				if (pen) {
					path.lineTo(x, y);
				} else {
					path.moveTo(x, y);
					pen = true;
				}
			}
			g.setColor(line.style.getLineColor());
			g.draw(path);
			g.dispose();
		}

		private EyeTable getTable() {
			if (vodel == null || vodel.getSource() == null) {
				return null;
			}
			EyeTable table = vodel.getSource().getTable();
			return table == null || table.getRowCount() < 2 ? null : table;
		}

		private long getTime(EyeTable table, int row) {
			return DateUtil.toDate(table.getValueAt(row, 0)).getTime();
		}

		private double getValue(EyeTable table, int row, int col) {
			Object value = table.getValueAt(row, col);
			return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
		}
	}
}
