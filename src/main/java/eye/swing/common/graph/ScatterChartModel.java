/*
 * Holds scatter points built from the rows of a table model whose x and y values fall inside the
 * current axis ranges, and gives each point a colour pair. xAxis and yAxis must be set before
 * populate. addHighlight either cycles a fixed palette by point position or sorts a chosen column
 * into value-graded colour buckets.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.range.Range;
import com.jidesoft.utils.ColorUtils;

import eye.EyeConstants;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ScatterChartModel extends DefaultChartModel {
    final HashMap<Integer, ScatterPoint> eyePoints = new HashMap<>();
    /**
     * The source table. Each point keeps its row index so ScatterPoint.getValueAt can read other
     * columns of its row.
     */
    final EyeTableModel model;
    public Axis xAxis;
    public Axis yAxis;

    public ScatterChartModel(String name, EyeTableModel delegate) {
        super(name);
        model = delegate;
    }

    /**
     * The EyeConstants.UNUSED value picks the cyclic palette. Anything else is a column name whose
     * values pick the colours.
     */
    public void addHighlight(String col) {
        int size = getPointCount();
        if (col.equals(EyeConstants.UNUSED)) {
            String[] colorTexts = "FF0000 78632A 078C00 008C7A 001EFF B045A7".split(" ");
            Pair<Color, Color>[] highlights = createColors(colorTexts);
            for (int i = 0; i < getPointCount(); i++) {
                ScatterPoint p = (ScatterPoint) getPoint(i);
                if (p != null) {
                    // Colours repeat by position. With 6 entries, point 7 gets entry 1.
                    int bucket = i % (colorTexts.length);
                    p.color = highlights[bucket].getFirst();
                    p.darker = highlights[bucket].getSecond();
                }
            }
        } else {
            String[] colorTexts = "2FEB1A 3FCC2F 46993D 4A8044 394D37 7A4242 9E3A3A CC2929 EB1515 FF0000".split(" ");
            // Reversing the list makes the lowest values take the colour listed last in the
            // string.
            ArrayUtils.reverse(colorTexts);
            Pair<Color, Color>[] highlights = createColors(colorTexts);
            EyeTable source = (EyeTable)model.getTable();
            int colIndex = source.findColumn(col);
            double[] doubles = model.createDoubleColumn(colIndex);
            Arrays.sort(doubles);
            // The sorted values are split into one group per colour. For example, 35 values and 10
            // colours give a group size of ceil(3.5) = 4.
            int groupSize = (int)Math.ceil((double)doubles.length / (double)highlights.length);

            // Each threshold is the value at index (i+1)*groupSize, capped at the last index.
            // Arrays.sort puts NaN at the end, and NaN thresholds and repeats are skipped, so the
            // list can be shorter than the palette.
            List<Double> highlightGroups = new ArrayList<>();
            double last = Double.NaN;
            for (int i = 0; i < highlights.length; i++) {
                int lastItemInGroup = Math.min(doubles.length - 1,  (i + 1) * groupSize);
                double value = doubles[lastItemInGroup];
                if ((!Double.isNaN(value)) && value != last) {
                    highlightGroups.add(value);
                    last = value;
                }
            }
            // Spreads fewer thresholds over the palette. For example, 4 distinct thresholds with
            // 10 colours give a scale of 2, so the buckets use colours 0, 2, 4 and 6.
            int bucketScale = Math.max(1, highlights.length / Math.max(1, highlightGroups.size()));
            Color nanDark = Color.decode("#3FCC2F");
            Color nanLight = Color.decode("#FF0000");
            for (int i = 0; i < getPointCount(); i++) {
                ScatterPoint p = (ScatterPoint) getPoint(i);
                // Each point's value is read back from its source row. NaN values get a fixed
                // colour pair instead of a bucket.
                double item = p.getValueAt(colIndex);
                if (Double.isNaN(item)) {
                    p.color = nanLight;
                    p.darker = nanDark;
                } else {
                    int bucket;
                    // The scan stops at the first threshold that is not below the value, or at the
                    // last threshold, so values above every threshold land in the top group.
                    for (bucket = 0; item > highlightGroups.get(bucket) && bucket < highlightGroups.size() - 1; bucket ++){ }
                    bucket *= bucketScale;
                    p.color = highlights[bucket].getFirst();
                    p.darker = highlights[bucket].getSecond();
                }
            }
        }
    }

    /**
     * Each pair holds a parsed colour and a shade derived from it with ColorUtils.getDerivedColor
     * at 0.3, which the renderer uses for outlines.
     */
    public Pair<Color, Color>[] createColors(String[] colorTexts) {

        // generate a list of darker synthesized colors for lighter underlying colors
        Pair<Color, Color>[] highlights = new Pair[colorTexts.length];
        for (int i = 0; i < highlights.length; i++) {
            String colorText = colorTexts[i];
            Color color = Color.decode("#" + colorText);
            ChartStyle highlightStyle = new ChartStyle(color, PointShape.BOX, 3);
            highlightStyle.setPointsVisible(true);
            highlights[i] = new Pair<>(color, ColorUtils.getDerivedColor(color, .3f));
        }
        return highlights;
    }


    @Override
    public ScatterPoint getPoint(int i) {
        return (ScatterPoint)super.getPoint(i);
    }

    /**
     * Adds one point for each row whose x and y lie in both axis ranges, keeps the row index for
     * later column lookups, uses the label column for both label and title, and then colours the
     * points.
     */
    public void populate(int xCol, int yCol, int labelCol, String colorValue) {
        // filter by range
        Range<Number> xRange = (Range<Number>)xAxis.getRange();
        Range<Number> yRange = (Range<Number>)yAxis.getRange();
        for (int i = 0; i < model.getRowCount(); i++) {
            double xValue = model.getDoubleAt(i, xCol);
            double yValue = model.getDoubleAt(i, yCol);
            String label = (String) model.getValueAt(i, labelCol);

            if (xRange.contains(xValue) && yRange.contains(yValue)) {
                ScatterPoint point = new ScatterPoint(this, xValue, yValue);
                point.index = i;
                point.label = label;
                point.title = label;
                addPoint(point);
            }

        }
        addHighlight(colorValue);

    }
}
