/*
 * Draws one bar per labeled child of the treemap root, using the aggregate of the selected y-axis
 * field (the score by default). An SPY benchmark bar and an overall average bar may come first.
 * update rebuilds everything on each call: it resolves the y-axis field, resets the running min
 * and max, and lets addBenchmarkBar, addRootBar and addBar widen them as points are added. It then
 * turns that range into rounded axis bounds. Each category bar is shaded by its row count relative
 * to an even split, and an explanatory message replaces the chart when every value is zero.
 */
package eye.swing.treemap;

import com.jidesoft.chart.ChartColor;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapModel;
import com.jidesoft.utils.ColorUtils;

import eye.page.stock.PickFilterPage;
import eye.service.stock.TickerTable;
import eye.swing.ColorService;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.BarChart;
import eye.swing.pick.PickMapView;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * A handy chart to show the results by category within the history
 * The x axis shows the categories, and the y axis the average scores
 * 
 *
 */
public class BarChartSlave extends PickMapSlave {
	
	/**
	 * Bar point that keeps its treemap node so the hover popup can build that node's info table.
	 * The node is null for the SPY bar.
	 */
	public static class MyChartPoint extends BarChart.BarPoint {
		ChartCategory cat;
		AbstractTreeMapNode child;
		
		/**
		 * Untruncated label used as the popup heading. Categories created by addBar hold this
		 * label cut to 25 characters.
		 */
		public String fullLabel;

		/**
		 * Point representing an individual category
		 * 
		 * @param fullLabel untruncated label of the category 
		 */
		public MyChartPoint(ChartCategory cat, AbstractTreeMapNode child, double value, String fullLabel) {
			super(cat, value);
			this.cat = cat;
			this.child = child;
			this.fullLabel = fullLabel;
		}
		
		@Override
		public String toString() {
			return fullLabel + " point";
		}
	}
	
	private BarChart barChart;
	private JLabel errorMessage;
	/**
	 * Running bounds of all bar values, reset by update and widened by each add method. After
	 * update they hold the final y-axis range.
	 */
	private double max;
	private double min;
	private MapAxisButton yAxisSelector;
	/**
	 * Field whose aggregate gives each bar's height. It is resolved in update before any bar is
	 * added.
	 */
	private TreeMapField yAxis;

	public BarChartSlave(final TickerMapView view) { 
		super(view, view.getLabelPrefix() + "by Category", "barChart");
		DEBUG = false;
		if (DEBUG) {
			Log.setLevel(getCatName(), Level.CONFIG);
		}
	}
	
	/**
	 * Bars only, each taking 60% of its category's width. The same style is used for the
	 * per-category highlight colors.
	 */
	public ChartStyle createStyle(Color color) {
		ChartStyle style = new ChartStyle(color);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(0.6);
		return style;
	}
	
	
	@Override
	public void init() {
		super.init();
		// Picking a y-axis column stores it in the vodel and rebuilds the chart.
		yAxisSelector = new MapAxisButton(vodel.barChartYAxis, this) {
			@Override
			public boolean run(String name) {
				vodel.setValue(name, true);
				slave.update();
				return true;
			}

			@Override
			protected String getDefaultLabel() {
				return "return";
			}			
		};
		header.add(yAxisSelector, new CC().width("100:200:200").dockWest());
		
		header.add(new MapSortBy(view) {
			@Override
			public boolean run(String value) {
				boolean result = super.run(value);
				if (!result) {
					return false;
				}
				return true;
			}
		}, new CC().width("80:150:150").dockEast());

	}
	
	
	@Override
	public  void update() {
		// The previous chart and message are removed first, so repeated updates never stack
		// components in content.
		if (barChart != null) {
			content.remove(barChart);
			barChart = null;
		}
		
		if (errorMessage != null) {
			content.remove(errorMessage);
			errorMessage = null;
		}
		
		if (getYAxisColumnName() != null) {
			this.yAxis = view.getField(getYAxisColumnName());
			// If the stored column no longer names a treemap field, the chart falls back to the
			// score, resets the button text and clears the stored choice.
			if (this.yAxis == null) {
				this.yAxis = view.score;
				yAxisSelector.setText(yAxisSelector.getDefaultLabel());
				vodel.barChartYAxis.setValue(null, false);
			}
		}
		else {
			this.yAxis = view.score;
		}
		
		TreeMapModel<AbstractTreeMapNode> model = view.treeMap.getModel();
		DefaultChartModel barModel = new DefaultChartModel("Return by Category");
		CategoryRange<String> cats = new CategoryRange();

		// The bounds start inverted so the first value added sets both of them.
		max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;
		// Points are added in order, so the categories run SPY, then average, then the root's
		// children.
		addBenchmarkBar(barModel, cats);
				
		AbstractTreeMapNode node = model.getRoot();
		addRootBar(barModel, cats, node);

		// The chart is created before the category bars because addBar registers highlight styles
		// on it.
		barChart = new BarChart() {
			@Override
			protected void createPopupContent() {			
				Chartable current = getCurrentChartPoint();
				if (current instanceof MyChartPoint) {
					MyChartPoint point = (MyChartPoint) current;
					StringBuilder buff = new StringBuilder(Sizes.getScaledHTMLHeader()  
							+ "<h2>" + point.fullLabel + " </h2>");
					// Average and category points carry a node and get the full info table. The
					// SPY point has no node and shows only its return.
					if (point.child != null) {
						BarChartSlave.this.view.createInfoTable(point.child, true, buff);
					}
					else {												
						buff.append("Return is " + ObjectUtil.format(point.score) + "%");
					}
					
					JLabel label = new JLabel(buff.toString());					
					label.setOpaque(false);
					label.setBackground(Color.black);
					EyePanel wrapper = new EyePanel();
					wrapper.setUI(new GradientPanelUI(Color.white, ColorService.resultsPopup));
					wrapper.add(label);
					tip.setContent(wrapper);
					tip.setBackground(ColorUtil.setAlpha(ColorService.resultsPopup, 150));	
				}
				else {
					tip.setContent(new JLabel("No info"));
				}
			}

			@Override
			protected void doRightContext(MouseEvent e) {}

		};
		
		// Example: 300 rows over 4 children gives an expected 75 rows per bar, which calcColor
		// uses for shading.
		if (node.getChildren() != null) {
			double totalSize = view.getSource().getRowCount();
			double expectedSize = totalSize / node.getChildCount();
			for (Object childObject: node.getChildren()) {					
				addBar(barModel, cats, childObject, expectedSize);
			}
		}
		
		// Both bounds at zero means every added value was zero. If no bar was added at all, the
		// bounds stay inverted and this branch is skipped.
		if (NumberUtil.equal(max, min) && NumberUtil.equal(max, 0)) {
			if (Env.getPage() instanceof PickFilterPage && view instanceof PickMapView) {
				errorMessage = new JLabel("<HTML>" + Styles.Fonts.s5("When stocks are filtered and returned" +
						" on the same day, there is no time to evaluate returns </font>" +
						"<br>Use the <font color=blue><b><u>to</u></b></font> popup above to apply the filter 1 month ago instead"));					
				final PickMapView map = (PickMapView) view;
				content.add(errorMessage);
				new LazyAction() {					
					@Override
					public void run() {
						map.dateRange.showPopup();						
					}
				};
			}
			else {
				errorMessage = new JLabel("<HTML>" + Styles.Fonts.s5("Your stocks must have distinct values for the score in " +
						"order for this chart to be meaningful."));				
				content.add(errorMessage);
			}
			return;
			
		}

		double adjustedMax;
		// Headroom above the bars: a positive max grows by 10% (8 becomes 8.8). A zero max becomes
		// 0.5, and a negative max becomes 0 so the axis reaches zero.
		if (max > 0) {
			adjustedMax = max * 1.1;
		}
		else if (max == 0){
			adjustedMax = .5; //free space to see at least 1 dot
		}
		else {
			adjustedMax = 0;
		}
		
		// A negative min gets the same 10% room, so -5 becomes -5.5.
		if (min < 0) {
			min = min * 1.1;
		}
		
		
		// NiceScale turns the bounds into tidy tick values. The min is then clamped to at most 0
		// so bars start from zero, and equal bounds are spread by 1 each way so the range is never
		// empty.
		NumberUtil.NiceScale scale = new NumberUtil.NiceScale(min, adjustedMax, 10, true);
		max = round(scale.getNiceMax());
		min = round(scale.getNiceMin());
		min = Math.min(min, 0);
		if (max == min) {
			max = max + 1;
			min = min - 1;
		}
		
		CategoryAxis xAxis = new CategoryAxis(cats, "Category");
		xAxis.setLabelVisible(false);
		xAxis.setTickLabelRotation(.10 * Math.PI);
		String scoreLabel = getReturnLabel();
		// When a custom column is plotted, its button text becomes the axis label.
		if (getYAxisColumnName() != null) {
			scoreLabel = yAxisSelector.getText();				
		}
		
		NumericAxis yAxis = new NumericAxis(new NumericRange(min, max), scoreLabel);
		// Values are shown as plain integers when a score environment value is set or a custom
		// column is plotted. Otherwise they are returns shown with a percent sign.
		if (Env.get("score") != null || getYAxisColumnName() != null) {
			yAxis.setNumberFormat("###,###,###");
		}
		else {
			yAxis.setNumberFormat("#####.##'%'");
		}
			
		barChart.configureChart(xAxis, yAxis);
		barChart.setRolloverEnabled(true);

		ChartStyle style = createStyle(new Color(121, 163 , 214));		
		barChart.setHighlightStyle(ChartColor.red.getHighlight(), createStyle(Color.decode("#BD4242")));
		barChart.addModel(barModel, style);
		
		barChart.setBorder(null);
		barChart.setAllowTickLabelOverlap(true);
		barChart.setAxisLabelPadding(0);
		barChart.setTitleVisible(false);
		
		content.add(barChart);	
		xAxis.setTickFont(Styles.Fonts.systemFont);
		updateUI();
	}

	protected MyChartPoint addBar(DefaultChartModel barModel,
			CategoryRange<String> cats, Object childObject, double expectedSize) {
		
		
		AbstractTreeMapNode child = (AbstractTreeMapNode) childObject;
		// The y-axis field is aggregated over the child's rows, and agg.count also sets the bar's
		// shade.
		TickerMapView.Aggregate agg = view.getAggregate(child,yAxis);
		
		
		String label = child.getLabelName();
		
		// Unlabeled children get no bar and return null, and they leave the bounds unchanged.
		if (label != null) {
			String shortLabel = StringUtil.cutOff(label, 25);
			ChartCategory cat = new ChartCategory<String>(shortLabel);
			cats.add(cat);
			double result = round(agg.value);
			max = Math.max(result, max);
			min = Math.min(result, min); 
			Color color = calcColor(expectedSize, agg);
			// Each bar has its own highlight keyed by its full label, so the shade from calcColor
			// applies to that bar alone.
			Highlight highlight = new Highlight(child.getLabelName());
			barChart.setHighlightStyle(highlight, createStyle(color));
			cat.setHighlight(highlight);
			MyChartPoint point = new MyChartPoint(cat, child, result, label);
			barModel.addPoint(point);
			return point;
		}
		return null;
	}

	protected void addBenchmarkBar(DefaultChartModel barModel,
			CategoryRange<String> cats) {
		TickerTable tickers = view.getSource().getTickerTable();
		// The SPY bar is added only when the ticker table has an SPY row. Its value is read from
		// the plotted column, or from "score" when none is chosen, and the cast expects a Double
		// there.
		if (tickers.spyRow != null) {
			String yCol = getYAxisColumnName(); 
			if (yCol == null) {
				yCol = "score";
			}
			Double spyScore = (Double) tickers.spyRow[tickers.findColumn(yCol)];
			max = Math.max(spyScore, max);
			min = Math.min(spyScore, min);
			ChartCategory cat = new ChartCategory<String>("SPY", ChartColor.blue.getHighlight());
			cats.add(cat);
			ChartPoint point = new MyChartPoint(cat, null, spyScore, "S&P 500");
			barModel.addPoint(point);
		}
	}

	protected void addRootBar(DefaultChartModel barModel,
			CategoryRange<String> cats, Object childObject) {
		AbstractTreeMapNode child = (AbstractTreeMapNode) childObject;
		// A NaN aggregate leaves out the average bar and leaves the bounds unchanged.
		double d = view.getAggregateValue(child,yAxis); 			
		
		if (!Double.isNaN(d)) {
			ChartCategory cat = new ChartCategory<String>("average", ChartColor.lightGray.getHighlight());
			cats.add(cat);
			double result = round(d);
			max = Math.max(result, max);
			min = Math.min(result, min);

			MyChartPoint point = new MyChartPoint(cat, (AbstractTreeMapNode) child, result, "average");
			barModel.addPoint(point);
		}
	}
	
	

	@Override
	protected JComponent configureForScreenshot() {
		// Only a chart holding at least one model is returned for the screenshot; otherwise the
		// result is null.
		if (barChart != null && barChart.getModels().size() > 0) {
			assert barChart.getParent() != null;
			assert barChart.isShowing();
			if (barChart.getHeight() == 0) {
				SwingRenderingService.get().emergencyReport("Why is our bar chart 0?");
			}
			barChart.setOpaque(true);
			barChart.setBackground(ColorService.screenshotBackground);
			return barChart;
		}
		else 
			return null;
	}
	
	protected String getYAxisColumnName() {
		return vodel.barChartYAxis.getValue();
	}

	/**
	 * Rounds to two decimals: 3.14159 becomes 314.159, then 314, then 3.14.
	 */
	protected double round(double d){
		double result = d * 100;
		result = Math.round(result);
		result = result / 100.0;
		return result;
	}
	
	private Color calcColor(double expectedSize, TickerMapView.Aggregate agg) {		
		// Ratio of this bar's row count to an even share. With 75 rows expected, a count of 180
		// gives 2.4, which selects modifier 0.3.
		double transparency =  agg.count / expectedSize;
		Color color = Color.decode("#003f5c");
		
		float modifier;
				
		// Larger ratios pick smaller modifiers, from 0.2 above 3.0 down to 0.9 at 0.10 or below,
		// so the shade tracks how crowded the category is.
		if (transparency > 3.0) {
			modifier = 0.2f;
		}
		else if (transparency > 2.0) {
			modifier = 0.3f;
		}
		else if (transparency > 1.2) {
			modifier = 0.4f;
		}
		else if (transparency > .80) {
			modifier = 0.5f;
		}
		else if (transparency > .50) {
			modifier = 0.6f;
		}
		else if (transparency > .30) {
			modifier = 0.7f;
		}
		else if (transparency > .10) {
			modifier = 0.8f;
		}
		else  {
			modifier = 0.90f;
		}

		color = ColorUtils.getDerivedColor(color, modifier);
		return color;
	}
	


}
