/*
 * Builds and rebuilds a scatter chart of one table column against another inside a map dock, with
 * optional outlier trimming, a regression line and dot transparency that the user can cycle. Each
 * rebuild in createScatterChart reads the x, y and color choices from the vodel and replaces any
 * that the current source cannot show. It then builds a ScatterChartModel whose axes come from
 * getAxis, and swaps a fresh ScatterChart into the content panel. The header controls made in
 * setupHeader lead back into createScatterChart, either directly or through update. getAxis reads
 * the ignoreOutliers checkbox, which setupHeader creates, and init calls setupHeader before
 * startUpdate.
 */
package eye.swing.treemap;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.DefaultNumericTickCalculator;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.util.Pair;
import com.jidesoft.treemap.TreeMapField;

import eye.EyeConstants;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.SwingRenderingService;
import eye.swing.common.graph.ScatterChart;
import eye.swing.common.graph.ScatterChartModel;
import eye.swing.common.graph.ScatterPoint;
import eye.swing.pick.PickMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.EyeBalloonTip;
import eye.util.swing.ImageUtil;
import eye.util.swing.MigUtil;
import eye.vodel.common.TickerMapVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;

public class ScatterChartSlave extends PickMapSlave {

    public ScatterChart scatterChart;

    public JLabel details;

    /**
     * Balloon shown when the regression line is clicked; a new one is made on every rebuild.
     */
    EyeBalloonTip linePopup;
    JCheckBox ignoreOutliers;
    private ScatterChartModel chartModel;
    /**
     * -1 until the transparency button is first pressed; after that it indexes alphaChoices and
     * wraps from 4 back to 0.
     */
    private int alphaIndex = -1;
    private final float[] alphaChoices = {.05f, .1f, .2f, .4f, .8f};
    /**
     * Percent of sorted values dropped from each end when outliers are ignored; a right click on
     * the checkbox cycles it 1, 5, 10, 1.
     */
    private int threshold=1;
    int labelCol;

    public ScatterChartSlave(final TickerMapView view) {
        super(view, view.getLabelPrefix() + "Scatter", "scatter-chart.png");
        DEBUG = false;

        // Regression type defaults to cubic only when none is stored yet.
        if (vodel.scatterRegression.getValue() == null) {
            vodel.scatterRegression.setValue("cubic", false);
        }
    }


    /** called if one of the top widgetry things changes (outlier threshold
     * or graphing variables) */
    public void createScatterChart(boolean userInput) {
        // The chart is rebuilt from scratch each time, so the old component must leave content
        // before a new one is added.
        if (scatterChart != null) {
            // destroy and start over.
            content.remove(scatterChart);
            scatterChart = null;
        }

        String xAxis = vodel.scatterChartX.getValue();
        String yAxis = vodel.scatterChartY.getValue();
        String color = vodel.scatterChartColor.getValue();

        // Columns the dropdown no longer offers are replaced: x falls back to a derived column
        // below, color becomes UNUSED, and y is forced to score.
        if (!view.showInDropDown(xAxis)) {
            xAxis = null;
        }

        if (!view.showInDropDown(color)) {
            vodel.scatterChartColor.setValue(EyeConstants.UNUSED, false);
        }

        if (!view.showInDropDown(yAxis)) {
            // forced to use score
            yAxis = "score";
            vodel.scatterChartY.setValue(yAxis, false);
        }

        EyeTable table = vodel.getSource().getTable();


        // if x axis (or the db that supports it) is no longer in this source
        // don't auto-use it.
        if (xAxis != null && !table.containsColumn(xAxis)) {
            xAxis = null;
        }

        // Fallback order: the first Float column among the PickMapView's popup-filtered fields,
        // then MarketCap if it has a value, then Trading_Days if present, then the last column.
        // For example, with no match in a 5-column table, the column at index 4 is used.
        if (xAxis == null) {
            // xAxis was set to some column, but it is unavailable.
            // pick the first float among the shown fields, as anything else
            // is not graphable.
            if (view instanceof PickMapView) {
                for (TreeMapField cand : (Iterable<TreeMapField>) ((PickMapView) view).filteredByPopup) {
                    int index = cand.getIndex();
                    final EyeType type = (EyeType) view.getTable().getColumnTypes().get(index);
                    if (type.equals(EyeType.Float)) {
                        xAxis= cand.getName();
                        break;
                    }
                }
            }

            if (xAxis == null) {
                // this should not happen - if xAxis is unused, then
                // every column should be selected?
                if (EyeTableUtil.hasValue(table, "MarketCap")) {
                    xAxis = "MarketCap";
                } else if (table.containsColumn("Trading_Days")){
                    xAxis = "Trading_Days";
                } else {
                    xAxis = (String) table.getColumnNames().get(table.getColumnCount()-1);
                }
            }

            // The chosen x is written back so the axis button shows what is actually plotted.
            vodel.scatterChartX.setValue(xAxis, false);
        }

        // Equal axes leave content with no chart, since the old one was already removed. Only
        // update passes userInput true, so the header listeners rebuild without a message.
        if (xAxis.equals(yAxis)) {
            // "Set Chart Variables"  This is what happens when the two
            // settings are set, but are the same.
            if (userInput) {
                SwingRenderingService.get().report("Scatter Charts must have distinct values for x and y");
            }
            return;
        }

        chartModel = createChartModel(xAxis, yAxis);

        // Suffix for y values in the regression popup, added only when y is score.
        final String maybeYPercent = yAxis.equals("score") ? "%" : "";

        // The popup hook decides which balloon to show: the shared row popup for a point, or
        // linePopup for the regression line.
        ScatterChart myChart = new ScatterChart(vodel.scatterRegression.getValue() ) {

            @Override
            public void createPopupContent() {
                assert scatterChart == this;
                ChartModel gModel = scatterChart.nearest;

                // Returning before reading the selection keeps a leftover balloon from acting on a
                // hidden chart.
                if (!isShowing()) {
                    // this can happen if a balloontip is still around after
                    // a dock is closed.
                    return;
                }

                if (gModel == null) {
                        Log.warning("What happened to our model?");
                    return;
                } if (gModel instanceof ScatterChartModel) {
                    // A point click selects its row in the view through point.index and hides any
                    // regression popup.
                    tip = view.popup;
                    final ScatterPoint point = (ScatterPoint) scatterChart.selection.getSelected();
                    view.setValue(vodel.getSource(), point.index);
                    linePopup.setVisible(false);
                } else {
                    // clicked on regression line
                    view.popup.setVisible(false);
                    // Slope is computed from the regression model's first point to the selected
                    // spot on the line.
                    double x = selection.getSelected().getX().position();
                    double y = selection.getSelected().getY().position();

                    double x0 = gModel.getPoint(0).getX().position();
                    double y0 = gModel.getPoint(0).getY().position();
                    double slope = NumberUtil.calcSlope(x0,x,y0,y);
                    linePopup.setContent(new JLabel(
                            String.format("<HTML>Point: (%s, %s), Rise/Run %s;",
                                    NumberUtil.formatWithUnits(x), NumberUtil.formatWithUnits(y) + maybeYPercent,
                                    NumberUtil.formatWithUnits(slope))));
                    tip = linePopup;
                }
            }
        };

        // Assigned before the chart is shown, because createPopupContent asserts that scatterChart
        // is this chart.
        scatterChart = myChart;
        linePopup = new EyeBalloonTip();
        linePopup.setColor(Color.blue);
        linePopup.setContent(new JLabel(
                "<HTML>Represents a  regression line"));

       // For score, the return label replaces the column label that getAxis set.
       if (yAxis.equals("score")) {
            chartModel.yAxis.setLabel(getReturnLabel());
        }

        scatterChart.chartModel = chartModel;

        // until the user cycles the transparency, a default alpha is used
        float alpha = alphaIndex>= 0 ? alphaChoices[alphaIndex] : .6f;

        // Alpha is 0.6 until the button is pressed; the first press gives alphaIndex 0, which is
        // 0.05.
        scatterChart.configureChart(chartModel.xAxis, chartModel.yAxis, vodel.getSource(),alpha);

        content.add(scatterChart, BorderLayout.CENTER);

        // A hidden slave skips refresh.
        if (isShowing()) {
            refresh();
        }
    }

    public void init() {
        super.init();
        setupHeader();
        startUpdate();
        // The screenshot supplier returns content only once the model has a non-empty y range, and
        // null otherwise.
        dock.setScreenshot(() -> {
            if (chartModel != null && chartModel.getYRange().size() > 0) {
                return content;
            }

            return null;
        });
    }

    /** have I sent a query that has not been received? */
    public void setOutOfDate(boolean dirty) {
        // The chart is disabled while a query is outstanding and enabled again when it arrives.
        super.setOutOfDate(dirty);
        if (scatterChart != null) {
            scatterChart.setEnabled(!dirty);
        }
    }

    public void setTooltipOnOutliers() {
        ignoreOutliers.setToolTipText(
                "<HTML> Throw out results in the top and bottom "+threshold +"% " +
                        "<br> <i>Right click to cycle through 1%,5%,10%");

    }

    /**
     * Passing true lets an equal x and y be reported to the user.
     */
    public void update() {
        createScatterChart(true);
    }

    /** since scatter chart does not fill the entire dock, we need to give the
     * shot a more helpful view.
     */
    @Override
    protected JComponent configureForScreenshot() {
        return scatterChart != null ? scatterChart : super.configureForScreenshot();
    }

    /**
     *
     * @param xAxis - models y as a function of x
     */
    protected ScatterChartModel createChartModel(String xAxis, String yAxis) {

        // populate gets the x and y column indices, the Ticker column index as the label, and the
        // color column name.
        ScatterChartModel model = new ScatterChartModel("scatter chart", vodel.getSource());

        model.xAxis = getAxis(xAxis);
        model.yAxis = getAxis (yAxis);


        String colorModel = vodel.scatterChartColor.getValue();
        int labelCol = vodel.getSource().findColumn("Ticker");
        model.populate(vodel.getSource().findColumn(xAxis), vodel.getSource().findColumn(yAxis),
                labelCol, colorModel);

        return model;
    }

    private Axis getAxis(String col) {
        double endValue;
        double startValue;
        int startCol;
        int endCol;
        // Trimming branch: the axis range comes from sorted column values instead of the vodel's
        // precomputed range.
        if (ignoreOutliers.isSelected()) {
            // when the ticker map outlier logic fails us, use this
             double[] columnValues = vodel.getSource().createDoubleColumn(col);
            // Arrays.sort places NaN after every number, so the scan below walks back from the end
            // past them.
            Arrays.sort(columnValues);

            // the sorted list has NaN values in it.
            endCol = columnValues.length;
            endValue = Double.NaN;
            // If every value is NaN, endCol drops below 0 and a UserException ends the build.
            while (Double.isNaN(endValue)) {
                endCol--;
                if (endCol < 0) {
                    endValue = 100;
                    throw new UserException("No usable points can be plotted using column " + col, true);
                }
                endValue = columnValues[endCol];
            }

            // Integer division; for example, 250 usable values (endCol 249) at 5% discard 12, so
            // the range spans sorted indices 12 to 237. Below 100/threshold values, nothing is
            // dropped.
            int discard = (threshold * (endCol + 1)) / 100;

            startCol = discard;
            endCol =  endCol - discard;
            startValue = columnValues[startCol];
            endValue = columnValues[endCol];
        } else {
            // A null range means too few points, and it is reported as a UserException.
            Pair<Double, Double> range = vodel.getRange(col);
            if (range == null)
                throw new UserException(
                        "Uh oh, we do not have enough data points to create a"+
                                " scatter chart.", true);
            startValue = range.getFirst();
            endValue = range.getSecond();
            startCol = 0;
            endCol = vodel.getTable().getRowCount() - 1;
        }

        double diff = Math.abs(endValue - startValue);
        // Padding is 10% of the span on each side.
        double pad = diff * 0.1f;

        // A positive start smaller than the span is pulled to just below zero. For example, start
        // 2 and end 50 give a span of 48 and a pad of about 4.8, so the axis runs from about -4.8
        // to 55.
        if (startValue > 0 &&  startValue < diff) {
            // there is no point in artificially reducing to negative here.
            // it just puts padding at the left for no reason.
            startValue = -pad;
            endValue = Math.ceil(endValue + pad);
        }else {
            startValue = startValue - pad;
            endValue += pad;

            // round to whole numbers for wide ranges.  this has to be done
            // after chopping off the bad ends
            if (diff > 1) {
                // Spans of 1 or less keep their fractional bounds.
                startValue = Math.floor(startValue);
                endValue = Math.ceil(endValue);
            }
        }

        // in case we have only 1 Marketcap
        if (startValue == endValue) {
            // A span of 0 (every value 7) reaches here with equal bounds and is widened to 6 to 8
            // so the axis has width.
            startValue -= 1;
            endValue += 1;
        }

        Axis axis = new Axis(startValue, endValue);
        String colLabel = "<HTML>" + view.emitHtmlLabel(col);
        axis.setLabel(colLabel);
        // The cast relies on the axis having a numeric default tick calculator; the unit format
        // then labels its ticks.
        DefaultNumericTickCalculator calc = (DefaultNumericTickCalculator) axis.getTickCalculator();
        calc.setNumberFormat(NumberUtil.UNIT_FORMAT);
        return axis;
    }


    private void setupHeader() {

        TickerMapVodel vodel = view.getVodel();
        // Outliers are ignored by default only when the source has more than 10 rows.
        boolean ignoreByDefault = vodel.getSource().getRowCount() > 10;
        ignoreOutliers = new JCheckBox("<HTML>Ignore <br>Outliers", ignoreByDefault);

        setTooltipOnOutliers();

        ignoreOutliers.setBackground(ColorService.transparent);
        ignoreOutliers.setOpaque(false);
        ignoreOutliers.setForeground(Color.decode(ColorService.mapToolbarLabel));
        // A checkbox toggle rebuilds with userInput false, so no error message is shown.
        ignoreOutliers.addActionListener(event -> createScatterChart(false));
        ignoreOutliers.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only right clicks change the threshold; the tooltip is refreshed so it shows the
                // new percent before the rebuild.
                if (SwingUtilities.isRightMouseButton(e)){
                    if (threshold == 1) {
                        threshold = 5;
                    } else if (threshold == 5) {
                        threshold = 10;
                    } else {
                        threshold = 1;
                    }
                    setTooltipOnOutliers();
                    createScatterChart(false);
                }
            }
        });

        // The x and y buttons take cells 0 and 1, sharedWrapper takes cell 2 and absorbs spare
        // width, and the color button takes cell 5.
        final CC c = new CC().width("80px").growX().growY().growPrioX(0).gapAfter("5:10:20");
        header.add(new MapAxisButton(vodel.scatterChartX, this), MigUtil.copy(c).cell(0, 0));
        header.add(new MapAxisButton(vodel.scatterChartY, this), MigUtil.copy(c).cell(1, 0));
        header.add(new MapColorButton(vodel.scatterChartColor, this), MigUtil.copy(c).cell(5, 0));
        header.add(sharedWrapper, new CC().growPrioX(1000).alignX("center").cell(2, 0).pushX());

        header.add(ignoreOutliers, new CC().spanY());

        header.add(new RegressionButton(vodel.scatterRegression, this), MigUtil.copy(c));
        // Any failure while building the transparency button is logged, and the header then goes
        // without it.
        try {
            ImageIcon icon = ImageUtil.getIcon("transparent.jpg",20);
            final EyeButton transparent = new EyeButton(icon, "<HTML>Adjust Transparency of dots <br> " +
                    "Will cycle between 0.1 to 1") {
                public void actionPerformed(ActionEvent e) {
                    // Pressing cycles through the five alphaChoices and rebuilds the chart so the
                    // new alpha applies.
                    alphaIndex++;
                    if (alphaIndex >= alphaChoices.length) {
                        alphaIndex = 0;
                    }

                    ScatterChartSlave.this.update();
                }
            };

            header.add(transparent, new CC().gapBefore("0:10:10").gapAfter("0:10:10"));

        } catch (Throwable t) {
            Log.warning(t);
        }
    }

}
