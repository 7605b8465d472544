/*
 * One scatter point that remembers its owning model and source row index, so getValueAt can read
 * any column of that row as a double, plus the colours and text that ScatterChartModel assigns and
 * ScatterChart's renderer draws.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.model.ChartPoint;

import eye.util.NumberUtil;

import java.awt.Color;

public class ScatterPoint extends ChartPoint {

    public Color darker= Color.black;
    public Color color = Color.black;

    public String name;
    public int index;
    public String label;
    public String title;
    private final ScatterChartModel scatterChartModel;

    public ScatterPoint(ScatterChartModel scatterChartModel, double xPos, double yPos) {
        super(xPos, yPos);
        this.scatterChartModel = scatterChartModel;
    }

    public double getValueAt(int colIndex) {
        Number number = NumberUtil.toDouble(scatterChartModel.model.getValueAt(index, colIndex));
        return number.doubleValue();
    }
}
