/*
 * Base for grouped bar charts whose series are keyed by colour string, kept in insertion order.
 * ensureModel creates one BarModel per colour on first use, with a bar-only style in that colour.
 * configureChart sets up horizontal-only pan and zoom, raised bars and a dark line at zero. It
 * then calls render, which adds every model created so far.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.LineMarker;
import com.jidesoft.chart.Orientation;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.render.RaisedBarRenderer;
import com.jidesoft.chart.style.ChartStyle;

import eye.swing.Sizes;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;

public abstract class BarChart extends EyeChart {

	HashMap<String, BarModel> models = new LinkedHashMap<String, BarModel>();

	@Override
	public void configureChart (Axis xAxis, Axis yAxis) {
		super.configureChart(xAxis, yAxis);
		
		this.onlyHorizontalZoom = true;
		addPan();
		addZoom();

		RaisedBarRenderer renderer = new RaisedBarRenderer();
		renderer.setEdgeSize(12);
		setBarRenderer(renderer);

		setRolloverEnabled(true);
		setBarsGrouped(true);
		setBarGroupGapProportion(0.4);
		LineMarker lineMarker = new LineMarker(this, Orientation.horizontal, 0.0,
				Color.darkGray);
		addDrawable(lineMarker);

		// render adds only the models that exist at this point, so series must be created through
		// ensureModel before configureChart runs.
		render();
	}

	public ChartStyle createStyle(Color color) {
		ChartStyle style = new ChartStyle(color);
		style.setLinesVisible(false);
		style.setPointsVisible(false);
		style.setBarsVisible(true);
		style.setBarWidthProportion(0.6);
		style.withBars();
		return style;
	}

	public DefaultChartModel ensureModel(String colColor) {
			String key = colColor;
			BarModel model = models.get(key);
			if (model == null) {
				model = new BarModel(colColor);
				models.put(key, model);
			}
			return model;
	}

	public void render() {
		for (BarModel model : models.values()) {
			addModel(model, model.style);
		}
	}
	public double round(double d) {
		// Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, then gives 3.14.
		double result = d*100;
		result = Math.round(result);
		return result/100;
	}
	
	public class BarModel extends DefaultChartModel {

		ChartStyle style;

		BarModel(String style) {
			// The key must be a string Color.decode accepts, such as "#FF0000"; anything else
			// makes Color.decode throw NumberFormatException.
			this.style = createStyle(Color.decode(style));
		}

		@Override
		public Chartable getPoint(int index) {
			Chartable point =  super.getPoint(index);
			return point;
		}
	}

	public static class BarPoint extends ChartPoint {
		public double score;
		private String label;
		public Color color;

		public BarPoint(ChartCategory x, final double y) {
			super(x, y);
			// score keeps the bar's y value; setLabel stores the label after Sizes.addSizesToHtml,
			// and toString returns that stored label.
			score = y;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = Sizes.addSizesToHtml(label);
		}

		@Override
		public String toString() {
			return getLabel();
		}
	}

}
