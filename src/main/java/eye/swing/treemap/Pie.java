package eye.swing.treemap;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.ChartType;
import com.jidesoft.chart.annotation.AutoPositionedLabel;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.AbstractPieSegmentRenderer;
import com.jidesoft.chart.render.RaisedPieSegmentRenderer;
import com.jidesoft.chart.render.SimplePieLabelRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.utils.ColorUtils;

import eye.client.service.stock.TickerSorterService;
import eye.client.service.stock.TickerTableModel;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.common.graph.EyeChart;
import eye.transfer.EyeTableModel;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.common.DoubleListVodel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This is the model for a single PieChart.<br>
 * <br>
 * It consists of a CHART and a MODEL.<br>
 * 
 */
class Pie {

	protected final PieChartSlave pieChartSlave;
	public DefaultChartModel chartModel;
	protected List<PieSegment> segments = new ArrayList<>();
	private PieSegment unknown;
	// This defines the way the different slices will be displayed, e.g. color.
	private CategoryRange<String> colors;
	private final int index;
	public EyeChart chart;
	final String chartName;
	// defines how the user names the chart, at the top
	public String chartLabel;
	// defines the tip shown when the user hovers the mouse over the
	// chart label
	public String chartTip;
	// description of the property being charted
	public String chartTipDesc;
	protected TickerTableModel table;

	public Pie(PieChartSlave pieChartSlave, String name) {
		this.pieChartSlave = pieChartSlave;
		chartName = name;
		chartLabel = EyeTableModel.formatColumnLabelAsText(chartName);
		table = pieChartSlave.view.getSource();
		index = table.findColumn(name);
		// Only an assertion guards this. With assertions off, an index of 0 or less is kept and
		// used for every cell read.
		assert index > 0;
		chartModel = new DefaultChartModel();
	}

	public Pie(PieChartSlave pieChartSlave, String name,
			ArrayList<DoubleListVodel.LabeledDouble> doubles) {
		// Order matters. createSegments builds the ranged segments and the unknown one, addData
		// fills their rows, and addScores needs those rows.
		this(pieChartSlave, name);
		createSegments(doubles);
		addData();
		addScores();
	}

	public void createColors() {
		colors = new CategoryRange<String>();
		for (PieSegment segment : segments) {
			// Only segments with rows get a category and highlight. Empty ones stay out of the
			// axis, and their cat is left unset.
			if (segment.getCount() > 0) {
				assert segment.baseColor != null : segment.getName()
						+ " should have had a base color";
				Highlight highlight = new Highlight(segment.getName()
						+ "-highlight");
				Color finalColor = ColorUtils.getDerivedColor(
						segment.baseColor, .4f);
				ChartStyle style = new ChartStyle(finalColor);
				chart.setHighlightStyle(highlight, style);
				chart.setFocusable(false);
				segment.cat = new ChartCategory<String>(segment.getName());
				segment.cat.setHighlight(highlight);
				colors.add(segment.cat);
			}
		}
	}

	public EyeChart render() {
		createChart();
		createColors();
		Axis xAxis = new CategoryAxis<String>(colors);
		// The y axis runs from 0 to the table's row count. With 500 rows, that is 0 to 500.
		Axis yAxis = new Axis(new NumericRange(0,
				pieChartSlave.view.getSource().getRowCount()));
		chart.configureChart(xAxis, yAxis);
		chart.setForeground(Color.white);
		// Segments are reversed here for drawing. renderTooltip reverses them again, so the
		// tooltip keeps creation order with Unknown last.
		segments = ListUtil.reverse(segments);
		for (PieSegment s : segments) {
			// weight is only set when a segment has at least one non-NaN score. A segment whose
			// rows all score NaN is not drawn.
			if (s.weight > 0) {
				s.render();
			}
		}
		renderTooltip();

		return chart;
	}

	@Override
	public String toString() {
		return segments.toString();
	}

	/**
	 * For each segment, average the scores of its rows and store that
	 * average, along with the segment's row count as its weight.
	 */
	protected void addScores() {
		for (PieSegment segment : segments) {
			double accum = 0;
			int num = 0;
			int scoreCol = table.findColumn("score");
			for (int row : segment.rows) {
				double score = ((Number) table.getValueAt(row, scoreCol))
						.doubleValue();
				// NaN scores are left out of the average. For scores 0.2, NaN and 0.4, the score
				// is 0.3 over 2 values.
				if (!Double.isNaN(score)) {
					accum += score;
					num++;
				}
			}
			if (num > 0) {
				segment.setScore((accum / num));
				// remember what proportion of the table is sitting in this
				// segment
				segment.weight = segment.rows.size();
			}
		}
	}

	protected void config(Callable<String> message) {
		Log.config(message, "treeMap");
	}

	/**
	 * Just the method that provides the actual segment class. Override this if
	 * you need to use a custom segment class.
	 */
	protected PieSegment createPieSegment() {
		return new PieSegment(this);
	}

	/**
	 * Get the size of the segment, that should be shown with the UI. This is
	 * prefixed to the size of the total set, so it looks like "x of y"
	 * 
	 * @param segment
	 *            being rendered
	 * @param header
	 *            if we are on the header row
	 */
	protected String formatSize(PieSegment segment, boolean header) {
		int size = table.getRowCount();
		// For example, "12 of 500", where 500 is the table's full row count.
		return segment.rows.size() + " of " + size;
	}

	protected void updateToBig() {
		chart.setPreferredSize(new Dimension(
				PieChartSlave.PIE_CHART_ZOOMED_WIDTH,
				PieChartSlave.PIE_CHART_ZOOMED_WIDTH));
		chart.setTitle(StringUtil.cutOff(chartLabel, 30));
		AutoPositionedLabel label = (AutoPositionedLabel) chart.getTitle();
		label.setFont(Styles.Fonts.large);
		SimplePieLabelRenderer line = (SimplePieLabelRenderer) chart
				.getPieSegmentRenderer().getPieLabelRenderer();
		line.setLabelFont(Styles.Fonts.input);
	}

	protected void updateToNormal() {
		// When columns is Integer.MAX_VALUE, the normal size is the zoomed size.
		if (pieChartSlave.columns == Integer.MAX_VALUE) {
			updateToBig();
			return;
		}
		chart.setPreferredSize(new Dimension(PieChartSlave.PIE_CHART_WIDTH,
				PieChartSlave.PIE_CHART_WIDTH));
		chart.setTitle(StringUtil.cutOff(chartLabel, 25));
		AutoPositionedLabel label = (AutoPositionedLabel) chart.getTitle();
		label.setFont(Styles.Fonts.block);
		SimplePieLabelRenderer line = (SimplePieLabelRenderer) chart
				.getPieSegmentRenderer().getPieLabelRenderer();
		line.setLabelFont(Styles.Fonts.tiny);
	}

	// one category for each distinct string you find.
	// we'll get a segment for each text that appears
	void addStringData() {
		EyeTableModel source = pieChartSlave.view.getSource();
		HashMap<String, PieSegment> keys = new HashMap<String, PieSegment>();
		int colorIndex = 0;
		for (int i = 0; i < source.getRowCount(); i++) {
			// Rows with the same text share one segment. A null value forms its own segment named
			// null.
			String cat = (String) source.getValueAt(i, index);
			PieSegment segment = keys.get(cat);
			if (segment == null) {
				segment = createPieSegment();
				segment.setName(cat);
				// Colors cycle through the palette. With 8 palette entries, the 9th category
				// reuses the first color.
				addColorForCategory(segment, colorIndex++
						% ColorService.piePalette.length);
				segments.add(segment);
				keys.put(cat, segment);
			}
			// Text rows carry no numeric value, so NaN is recorded.
			segment.add(i, Double.NaN);
		}
	}

	/**
	 * Show some details including range
	 */
	String formatRange(PieSegment segment) {
		// " N/A" is shown only when both ends are non-finite. If one end is finite, the other is
		// formatted as it is.
		if (!Double.isFinite(segment.min) && !Double.isFinite(segment.max)) {
			return " N/A";
		}
		return NumberUtil.formatWithUnits(segment.min) + " to "
				+ NumberUtil.formatWithUnits(segment.max);
	}

	/**
	 * Pick the segment's base color from the pie palette.
	 */
	private void addColorForCategory(PieSegment segment, int index) {
		segment.baseColor = Color.decode(ColorService.piePalette[index]);
	}

	/**
	 * Once we've got our color ranges in place, let's dump our data in.
	 */
	@SuppressWarnings("boxing")
	private void addData() {
		EyeTableModel source = pieChartSlave.view.getSource();
		for (int i = 0; i < source.getRowCount(); i++) {
			Double val = Double.valueOf(source.getDoubleAt(i, index));
			// NaN values go to the unknown segment. Others must fall in [begin, end). With bounds
			// 0, 10 and 20, a value of 10 goes to the second segment, and a value below 0 goes
			// nowhere.
			if (Double.isNaN(val)) {
				unknown.add(i, val);
			} else {
				for (PieSegment segment : segments) {
					if (val >= segment.begin && val < segment.end) {
						segment.add(i, val);
					}
				}
			}
		}
		// unknown is added after matching, so no numeric value can land in it. It is always last
		// before render reverses the list.
		segments.add(unknown);
	}

	private void createChart() {
		chart = new EyeChart() {
			@Override
			public String toString() {
				return "Pie Chart for " + chartModel.getName();
			}

			@Override
			protected void createPopupContent() {
				// The popup is only refilled when the pointer is over a segment.
				PieSegment point = (PieSegment) getCurrentChartPoint();
				if (point != null) {
					tip.panel.removeAll();
					tip.panel.add(point.createToolTip());
				}
			}

			@Override
			protected void doRightContext(MouseEvent e) {
			}

		};
		chart.gradient = null;
		chart.setBackground(ColorService.transparent);
		chart.setOpaque(false);
		chart.setFocusable(false);
		chart.setChartType(ChartType.PIE);
		ChartStyle style = new ChartStyle();
		style.setBarsVisible(true);
		style.setLinesVisible(false);
		style.setLineColor(Color.white);
		chart.setModel(chartModel, style);
		chart.setSelectionShowsOutline(false);
		SimplePieLabelRenderer line = new SimplePieLabelRenderer() {
			@Override
			protected Color createBackground(Chart chart, ChartModel model,
					Chartable p) {
				PieSegment segment = (PieSegment) p;
				// Label background and outline come from the segment's scoreColor, so every drawn
				// segment needs one.
				return ColorUtils.getDerivedColor(segment.scoreColor, .7f);
			}

			@Override
			protected Color createLabelColor(Chart chart, ChartModel model,
					Chartable p) {
				return Color.black;
			}

			@Override
			protected Color createOutlineColor(Chart chart, ChartModel model,
					Chartable p) {
				PieSegment segment = (PieSegment) p;
				return segment.scoreColor;
			}
		};
		line.setOutlineStroke(new BasicStroke(5));
		line.setLabelFont(Styles.Fonts.tiny);
		chart.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// Entering a pie shrinks the previously enlarged pie before this one is enlarged,
				// so at most one is shown big.
				if (pieChartSlave.currentPie != null
						&& pieChartSlave.currentPie != Pie.this) {
					pieChartSlave.currentPie.updateToNormal();
				}
				doUpdate();
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			protected void doUpdate() {
				// flag which chart is expanded
				pieChartSlave.currentPie = Pie.this;
				// get rid of text cursor
				pieChartSlave.dock.getContentPane().requestFocus();
				// update the chart
				updateToBig();
				pieChartSlave.chartPanel.refresh();
			}
		});
		AbstractPieSegmentRenderer r = new RaisedPieSegmentRenderer();
		r.setPieLabelRenderer(line);
		r.setAlwaysShowOutlines(false);
		r.setPointLabeler(p -> {
			PieSegment segment = (PieSegment) p;
			StringBuilder accum = new StringBuilder(" " + segment.getName());
			// A score of exactly 0 or NaN is left out of the slice label.
			if (segment.getScore() != 0 && !Double.isNaN(segment.getScore())) {
				accum.append(": "
						+ NumberUtil.formatAsPercent(segment.getScore()));
			}
			accum.append(" ");
			return accum.toString();
		});
		chart.setPieSegmentRenderer(r);
		updateToNormal();
	}

	/**
	 * Based on the breakdown defined for us, create the corresponding segments.
	 */
	private void createSegments(ArrayList<DoubleListVodel.LabeledDouble> doubles) {
		StringBuilder accum = new StringBuilder("");

		String propName = chartName;
		String key = TickerSorterService.get().getRealKeyName(propName);
		Prop p = PropLookupService.get().getProp(key);
		if (p != null) {
			accum.append("<p><hr>" + p.getDescription() + "</p>");
			chartTipDesc = accum.toString();
		}
		boolean toggle = false;
		for (int i = 0; i < doubles.size(); i++) {
			PieSegment segment = createPieSegment();
			DoubleListVodel.LabeledDouble start = doubles.get(i);
			assert start.pieColor != null : start.getLabel()
					+ " should have had a pie color";
			assert chartName != null;
			String formatted = pieChartSlave.view.emitHtmlLabel(start
					.getLabel());
			toggle = !toggle;

			segment.setName(formatted);
			segment.baseColor = ColorService.get().decode(start.pieColor);
			segment.begin = start.value;

			// Each segment ends where the next begins. This assumes the values rise. The last
			// segment runs up to Double.MAX_VALUE.
			if (i < doubles.size() - 1) {
				segment.end = doubles.get(i + 1).value;
			} else {
				segment.end = Double.MAX_VALUE;
			}
			segments.add(segment);
		}
		unknown = createPieSegment();
		unknown.setName("Unknown");
		// Rows with no value are shown in light grey.
		unknown.baseColor = Color.decode("#dddddd");
	}

	/**
	 * Now that we are done with the chart, show a tooltip with a summary of the
	 * chart
	 */
	private void renderTooltip() {
		StringBuilder accum = new StringBuilder("");
		String propName = chartName;
		String key = TickerSorterService.get().getRealKeyName(propName);
		Prop p = PropLookupService.get().getProp(key);
		if (p != null) {
			accum.append("<hr><p>" + p.getDescription() + "</p>");
			chartTipDesc = accum.toString();
			// The description is kept in chartTipDesc and the buffer is cleared, so chartTip holds
			// only the table.
			accum.setLength(0);
		}
		accum
				.append("<hr><table style='width:90%;'><tr><th>Category</th><th>Range</th><th>Size</th><th>Score</th></tr>");
		boolean toggle = false;
		for (PieSegment segment : ListUtil.reverse(segments)) {
			assert chartName != null;
			// Segments with no rows get no table line.
			if (segment.rows.size() > 0) {
				HtmlUtil.emitRow(segment.getName(), accum, toggle,
						formatRange(segment), formatSize(segment, false),
						NumberUtil.formatAsPercent(segment.score));
			}
		}
		accum.append("</table>");
		chartTip = accum.toString();
	}
}
