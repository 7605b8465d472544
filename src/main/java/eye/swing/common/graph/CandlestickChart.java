/*
 * Draws OHLC rows from an EyeTableModel as candlesticks whose width grows with volume. Each candle
 * gets the up highlight unless its close is below its open. configureChart builds the styles,
 * renderer and price axis, adds one CandlePoint per row, and then stores the x-axis range as
 * zoomRange. doSetRange clamps each requested window to zoomRange, widens windows shorter than
 * five days, and rescales the price axis to the rows inside the window. It keeps minY and maxY,
 * which the hover tip built by createPopupContent displays.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartPointOHLC;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.CandlestickPointRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.TimeRange;

import eye.swing.ColorService;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JLabel;

import org.jdesktop.swingx.color.ColorUtil;

/**
 * Candlestick chart of price data, with candle width scaled by volume.
 */
public class CandlestickChart extends TimeChart {
	private Color green;
	private Color red;

	private ChartStyle greenStyle;
	private ChartStyle redStyle;
	private CandlestickPointRenderer candlestickRenderer;

	private NumericAxis yAxis;
	private DefaultChartModel candleModel;

	private Date from;
	private Date to;

	private Highlight upHighlight;
	private Highlight downHighlight;
	TimeRange zoomRange;
	double minY;
	double maxY;

	public void configureChart(EyeTableModel source, Long start, Long end) {
		this.green = new Color(70, 200, 70, 150);
		this.red = new Color(200, 80, 80, 150);

		this.greenStyle = new ChartStyle(this.green).withPoints();
		this.redStyle = new ChartStyle(this.red).withPoints();

		this.upHighlight = new Highlight("up");
		this.downHighlight = new Highlight("down");
		this.setHighlightStyle(this.upHighlight, this.greenStyle);
		this.setHighlightStyle(this.downHighlight, this.redStyle);

		this.candlestickRenderer = new CandlestickPointRenderer();
		this.setPointRenderer(this.candlestickRenderer);
		this.setRolloverEnabled(true);
		this.onlyHorizontalZoom = true;
		this.yAxis = new NumericAxis(new NumericRange(0, 0), "Price ($)");
		configureChart(this.yAxis,source, start, end);
		ChartStyle style = new ChartStyle(Color.black, true, false);
		
		this.candleModel = this.createCandles();
		addModel(this.candleModel, style);
		
		// zoomRange is taken from the x axis only after the candle model is added, and doSetRange
		// relies on it, so this call has to come after addModel.
		limitZoom();
		addAdjustTimer();

	}
	@Override
	public void doSetRange(Date from, Date to, boolean programatic) {
		// An endpoint outside zoomRange is pulled back inside and marked programatic, so the axis
		// gets reset to the clamped range.
		if (from.before(zoomRange.lower())) {
			from = zoomRange.lower();
			programatic = true;
		}
		if (to.after(zoomRange.upper())) {
			to = zoomRange.upper();
			programatic = true;
		}
		long diff = DateUtil.getRangeDiff(from, to);
		// ranges shorter than five days are widened to a week
		if (diff < 86400000L*5) {
			programatic = true;
			// Example: for a two-day window ending on day 10, newFrom is day 3. If day 3 is not
			// before zoomRange starts, the window becomes days 3–10. Otherwise the end moves to
			// from plus seven days if that fits, and if neither fits the whole zoomRange is shown.
			Date newFrom = new Date(to.getTime() - 86400000L *7);
			Date newTo = new Date(from.getTime() + 86400000L*7);
			//expand to the minimum range
			if (!newFrom.before(zoomRange.lower())) {
				from = newFrom;
			}
			else if (!newTo.after(zoomRange.upper())){
				to = newTo;
			}
			//if that wasn't possible, just cover the whole thing
			else {
				from = zoomRange.lower();
				to = zoomRange.upper();
			}
		}
		this.from = from;
		this.to = to;
		// A user-driven range is already on the axis; only adjusted or programmatic ranges are
		// written back to it.
		if (programatic) {
			this.xAxis.setRange(from.getTime(), to.getTime());
		}
		// Column 0 is read as the row's timestamp in milliseconds, and the price columns are found
		// by name; every cell is cast directly, so they must hold Long and Double values.
		int highCol = this.source.findColumn("High");
		int lowCol = this.source.findColumn("Low");
		int openCol = this.source.findColumn("Open");
		int closeCol = this.source.findColumn("Close");
		// maxY starts at 0, so the top of the price axis is never below zero.
		maxY = 0.0;
		minY = Double.MAX_VALUE;
		for (int i = 0; i < this.source.getRowCount(); i++) {
			long day = (Long) this.source.getValueAt(i, 0);
			if (day >= from.getTime() && day <= to.getTime()) {
				double high = (Double) this.source.getValueAt(i, highCol);
				double low = (Double) this.source.getValueAt(i, lowCol);
				double close = (Double) this.source.getValueAt(i, closeCol);
				double open = (Double) this.source.getValueAt(i, openCol);

				maxY = NumberUtil.max(high, low, close, open, maxY);
				minY = NumberUtil.min(high, low, close, open, minY);
				if (minY > maxY) {
					throw new IllegalStateException("how did " + minY
							+ " get bigger then " + maxY + "? \nCurrent values"
							+ " are " + high + ", " + low + ", " + open + " to "
							+ close);
				}
			}
		}
		// A low just above zero, such as 0.05, is snapped to 0; anything from 0.1 upward is kept.
		if (minY > 0 && minY < 0.1) {
			minY = 0;
		}
		this.yAxis.setRange(minY, maxY);

	}
	@Override
	public void limitZoom() {
		super.limitZoom();
		TimeRange r = (TimeRange) getXAxis().getRange();
		TimeRange mine = new TimeRange(r.lower().getTime(), r.upper().getTime());
		zoomRange= mine;
	}
	@Override
	protected void createPopupContent() {
		// The hovered point is read from the nearest model at the selection's index, and its index
		// field gives the source row used for the stock details.
		CandlePoint cp = ((CandlePoint) nearest.getPoint(selection.getIndex()));
		StringBuilder builder = new StringBuilder("<html>" +
				"<font color=white>"
				+ DateUtil.displayFormat.format(cp.timestamp) + 
				"</font>"+
				"<div style='background:#eeeeee'");
		StockChartView.createStockTip(cp.index, source, builder);
		builder.append("</table>"+
		"</div>"+
		"<div style='background:#eeeeee'>"+
		" Range "+DateUtil.format(from, to)
		+ "<br>"		
		+"<b>Min: </b>"+"   $" + ObjectUtil.format(minY) + "<br>"
		+ "<b>Max:</b>"+ "$" + ObjectUtil.format(maxY));
		JLabel content = new JLabel(builder.toString());
		content.setBackground(ColorService.alertBackground);
		content.setOpaque(true);
		tip.setContent(content);
		// Green when close is above open, red otherwise; the tip gets a faint tint and the content
		// a nearly opaque one.
		if (cp.getOpen() < cp.getClose()) {
			tip.setBackground(ColorUtil.setAlpha(this.green, 50));
			content.setBackground(ColorUtil.setAlpha(this.green, 250));
		} else {
			tip.setBackground(ColorUtil.setAlpha(this.red, 50));
			content.setBackground(ColorUtil.setAlpha(this.red, 250));
		}
	}
	@Override
	protected void doRightContext(MouseEvent e) {}
	

	private DefaultChartModel createCandles() {

		DefaultChartModel model = new DefaultChartModel("Summary");

		// These bounds are reset and then grown over every row, so before any zoom the price axis
		// spans the whole data set.
		this.maxY = 0.0;
		this.minY = Double.MAX_VALUE;

		int highCol = this.source.findColumn("High");
		int lowCol = this.source.findColumn("Low");
		int openCol = this.source.findColumn("Open");
		int closeCol = this.source.findColumn("Close");
		int volumeCol = this.source.findColumn("Volume");
		// The peak volume is found first so each candle's width can be scaled against it.
		double maxVolume = 0;
		for (int i = 0; i < this.source.getRowCount(); i++) {
			double volume = (Double) this.source.getValueAt(i, volumeCol);
			if (volume > maxVolume) {
				maxVolume = volume;
			}
		}
		for (int i = 0; i < this.source.getRowCount(); i++) {
			long day = (Long) this.source.getValueAt(i, 0);
			double high = (Double) this.source.getValueAt(i, highCol);
			double low = (Double) this.source.getValueAt(i, lowCol);
			double close = (Double) this.source.getValueAt(i, closeCol);
			double open = (Double) this.source.getValueAt(i, openCol);
			double volume = (Double) this.source.getValueAt(i, volumeCol);
			//candle width grows with volume, from half a day up to a full day
			double volumeRatio = volume / maxVolume;  
			// Width in milliseconds is half a day plus half a day times volume/maxVolume: a row
			// with 40% of the peak gets 43200000 + 17280000 = 60480000.
			double width = (86400000L * volumeRatio * 1) / 2 + 86400000L/2;

			this.maxY = NumberUtil.max(high, low, close, open, this.maxY);
			this.minY = NumberUtil.min(high, low, close, open, this.minY);

			CandlePoint ohlc = new CandlePoint(day, width, open, high, low, close, i);
			// A candle whose close equals its open gets the up highlight.
			ohlc.setHighlight(close < open ? this.downHighlight
					: this.upHighlight);
			model.addPoint(ohlc);

		}
		this.yAxis.setRange(this.minY, this.maxY);
		return model;
	}

	public static class CandlePoint extends ChartPointOHLC {

		/**
		 * index is the source row number, which the popup uses to look up that row's details.
		 */
		public int index;

		public long timestamp;

		public CandlePoint(long timestamp, double interval, double open,
				double high, double low, double close, int index) {
			super(timestamp, interval, open, high, low, close);
			this.index = index;
			this.timestamp = timestamp;
		}

		public int getIndex() {
			return this.index;
		}
	}
}
