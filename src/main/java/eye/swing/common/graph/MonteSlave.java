/*
 * Shows a shared table of results either as that table's own view or as a bar chart, chosen by
 * showTable and rebuilt from scratch on every update(). init() must run before update(), because
 * it fetches the table vodel that update() reads. In chart mode, createBarChartHeader builds the
 * switch button and the two column selectors, and creates a fresh content panel. createBarChart
 * then fills that panel: createPoints groups rows by the x column and averages their y values into
 * one bar per group, and the y axis is scaled from the observed range. Every button and selector
 * changes a field and then calls update() again.
 */
package eye.swing.common.graph;

import com.jidesoft.chart.ChartColor;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartCategory;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.RealPosition;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Positionable;

import eye.service.stock.report.FinanceUtil;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.table.TableView;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.TableVodel;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.CC;

public class MonteSlave extends TimeChartSlave {

    /**
     * Key used by init() to look up the shared table vodel in Env.
     */
    public static final String MONTE_TABLE = "monteTable";
    private BarChart barChart;
    private JLabel errorMessage;
    /**
     * Range of the y values. createPoints resets it, and createBarChart then widens and rounds it
     * into the y axis bounds.
     */
    private double max;
    private double min;
    /**
     * Column indices into monteTable. They get the defaults 2 (x) and 1 (y) from the header, or
     * are set by the selector callbacks before they call update().
     */
    private int xCol;
    private int yCol;
    private EyeTable monteTable;
    private TableVodel monteVodel;
    /**
     * One category per distinct x value, filled by createPoints and used as the x axis range.
     */
    private CategoryRange<Double> cats;
    /**
     * Starts true, so the first update() shows the table.
     */
    private boolean showTable = true;

    public MonteSlave(TimeChartView view) {
        super(view, view.vodel.getLabel() + " Monte", "manager-icon");
        DEBUG = false;
        dock.removeScroller();
    }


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

        // Every update() reads this vodel, so init() has to come first.
        monteVodel = (TableVodel) Env.require(MONTE_TABLE);
        monteVodel.usePopup = false;
    }

    @Override
    public void update() {
        // Each update() builds the whole view again, so the old children are dropped first to keep
        // views from stacking up.
        removeAll();

        // The table is fetched again on every update(), so the view follows whatever table the
        // vodel currently holds.
        monteTable = monteVodel.getTable();
        if (showTable) {
            createTable();
        } else  {
            createBarChartHeader();
            createBarChart();
        }
    }


    /**
     * Rounds to two decimals by scaling by 100 and back. For example, 3.14159 becomes 314.159,
     * rounds to 314, and returns 3.14.
     */
    protected double round(double d) {
        double result = d * 100;
        result = Math.round(result);
        result /= 100;
        return result;
    }


    /**
     * Adds a refresh button that reruns update(), but only while DEBUG is set. The constructor
     * clears DEBUG.
     */
    private void addDebug(MigPanel header) {
        if (DEBUG) {
            header.add(new EyeButton("refresh") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MonteSlave.this.update();
                }
            }, new CC().alignX("right"));
        }
    }



    private void createBarChart() {
        // Bar Chart
        barChart = new BarChart() {
            @Override
            protected void createPopupContent() {
                // The cast holds because createPoints puts only TablePoint instances into the
                // model.
                TablePoint current = (TablePoint)getCurrentChartPoint();
                tip.setContent(new JLabel(current.getLabel()));
            }

            @Override
            protected void doRightContext(MouseEvent e) {
                // ensures right popup menu does not come up
            }

        };
        DefaultChartModel barModel = createPoints();
        // When every y value is 0, max and min both end up 0 and a chart would say nothing, so a
        // message is shown in its place.
        if (NumberUtil.equal(max, min) && NumberUtil.equal(max, 0.0)) {
            errorMessage = new JLabel("<HTML>" + Styles.Fonts.s5("Your values must have returns for this chart to be meaningful <br> " +
                    "You can create a custom return by adding a <b>score</b> tab."));
            content.add(errorMessage);
            return;
        }

        // Adds 10% headroom above the top value, and below a negative bottom value, before asking
        // NiceScale for about 10 ticks. For example, min -5 and max 20 go in as -5.5 and 22.
        double adjustedMax = max * 1.1;
        if (min < 0) {
            min *= 1.1;
        }
        NumberUtil.NiceScale niceScale = new NumberUtil.NiceScale(min, adjustedMax, 10, true);

        // The nice bounds are rounded to two decimals so the axis ends on tidy numbers.
        max = round(niceScale.getNiceMax()) ;
        min = round(niceScale.getNiceMin());

        // ensure 0 appears
        min = Math.min(min, 0);

        // Keeps the axis range from being empty. For example, 0 and 0 become -1 and 1.
        if (max == min) {
            max += 1;
            min -= 1;
        }


        // The category axis title is hidden on the next line. The tick labels are turned by 0.2π
        // (36°) so long category names fit.
        CategoryAxis xAxis = new CategoryAxis(cats, "Results for " + monteTable.getLabel(xCol));
        xAxis.setLabelVisible(false);
        xAxis.setTickLabelRotation(.2 * Math.PI);
        NumericAxis y = new NumericAxis(new NumericRange(min, max), monteTable.getLabel(yCol));
        y.setNumberFormat("###,###,###.##");
        barChart.configureChart(xAxis, y);

        barChart.setRolloverEnabled(true);
        ChartStyle style = createStyle(new Color(0x79a3d6));
        // Bars under the mouse are redrawn in the red highlight style, while the rest use the blue
        // style.
        barChart.setHighlightStyle(ChartColor.red.getHighlight(), createStyle(Color.decode("#BD4242")));
        barChart.addModel(barModel, style);

        content.add(barChart);
        updateUI();

        barChart.setBorder(null);
        barChart.setAllowTickLabelOverlap(true);
        barChart.setAxisLabelPadding(0);
        barChart.setTitleVisible(false);
        barChart.setChartBorder(new LineBorder(ColorService.chartBorder));

        // The screenshot supplier hands back the chart that was just built.
        dock.setScreenshot( () -> barChart);
    }




    /**
     * One bar per distinct x value. yVals collects every y value for that x, and init() must be
     * called after all of them are added.
     */
    private class TablePoint extends BarChart.BarPoint {
        final List<Double> yVals = new ArrayList<Double>();


        public TablePoint(ChartCategory x) {
            super(x, 0);
        }

        public void init() {
            // The bar height is the average of the collected values. For example, [1, 2, 6] gives
            // a bar of 3.
            score = FinanceUtil.calcArithAverage(yVals);
            Positionable pos = new RealPosition(score);
            setY(pos);
            // With more than 6 values, the HTML body gets a fixed width so the long value list
            // wraps in the tooltip.
            if (yVals.size() > 6) {
                setLabel("<HTML> <body style='width:" + Sizes.scale(300) + "px'>");
            } else {
                setLabel("<HTML>");
            }
            setLabel(getLabel() + "Geo Average: " + ObjectUtil.format(score) + " <br>Values were " +
                    yVals.toString());
        }

        @Override
        public String toString() {
            return ObjectUtil.format(getX(), "," ,getY());
        }
    }


    /** Builds the header with the switch button and the axis selectors. */
    private void createBarChartHeader() {
        // The header goes to the north. The content panel created below is the one createBarChart
        // adds to, so this method must run first.
        MigPanel header = new MigPanel();
        add(header, BorderLayout.NORTH);
        EyeTableModel tableModel = (EyeTableModel) monteVodel.getSource();

        // This is only checked when assertions are enabled.
        assert tableModel.getTable() == monteTable;

        // On the first chart build, the axis choices are created as text boxes on the shared
        // vodel, so they survive later rebuilds. They default to column 2 for x and column 1 for
        // y.
        if (monteVodel.xAxisForBarChart == null) {
            // default initial settings
            xCol = 2;
            yCol = 1;
            monteVodel.xAxisForBarChart = (TextBoxVodel) monteVodel.add(new TextBoxVodel());
            monteVodel.xAxisForBarChart.setLabel("x-axis");
            monteVodel.xAxisForBarChart.setValue(monteTable.getName(xCol), false);
            monteVodel.yAxisForBarChart = (TextBoxVodel) monteVodel.add(new TextBoxVodel());
            monteVodel.yAxisForBarChart.setValue(monteTable.getName(yCol), false);
            monteVodel.yAxisForBarChart.setLabel("y-axis");
        } else if ((!tableModel.containsColumn((String) monteVodel.yAxisForBarChart.getValue())) ||
            !tableModel.containsColumn((String) monteVodel.xAxisForBarChart.getValue())) {
            // If either saved column name is no longer in the table, both axes fall back to the
            // defaults.
            xCol = 2;
            yCol = 1;
            monteVodel.xAxisForBarChart.setValue(monteTable.getName(xCol), false);
            monteVodel.yAxisForBarChart.setValue(monteTable.getName(yCol), false);
        }

        // Each selector stores the picked column index and rebuilds, so the next createPoints uses
        // it.
        TableButton xAxisSelector = new TableButton(tableModel, monteVodel.xAxisForBarChart, true, true) {
            @Override
            public void select(int col) {
                xCol = col;
                MonteSlave.this.update();
            }
        };
        TableButton yAxisSelector = new TableButton(tableModel, monteVodel.yAxisForBarChart, true, false) {
            @Override
            public void select(int col) {
                yCol = col;
                MonteSlave.this.update();
            }
        };
        header.add(new EyeButton("Switch to table") {

            @Override
            public void actionPerformed(ActionEvent e) {
                showTable = true;
                MonteSlave.this.update();
            }

        });
        header.addSep();
        header.add(xAxisSelector, new CC().alignX("right").gapBefore("10").minWidth("80"));
        header.add(yAxisSelector, new CC().alignX("right").gapBefore("10").gapAfter("5").minWidth("80"));
        // A new content panel is made on each rebuild, so an error message or chart from an
        // earlier pass does not remain.
        content = new EyeBorderPanel();
        add(content);

        addDebug(header);

    }


    private DefaultChartModel createPoints() {
        // Starting at opposite extremes lets the first row set both bounds.
        max = -Double.MAX_VALUE;
        min = Double.MAX_VALUE;
        DefaultChartModel model = new DefaultChartModel("Monte Breakdown");
        // values finds a point by its x cell value (equals/hashCode). list keeps the same points
        // so they can be sorted.
        HashMap<Object, TablePoint> values = new HashMap<Object, TablePoint>();
        ArrayList<TablePoint> list = new ArrayList<TablePoint>();
        cats = new CategoryRange<Double>();
        for (int row = 0; row < monteTable.getRowCount(); row++) {
            Object xVal = monteTable.get(row, xCol);
            // The y cell is cast to Double. Any other type throws ClassCastException, and a null
            // throws NullPointerException on unboxing.
            double yVal = (Double) monteTable.get(row, yCol);
            TablePoint val = values.get(xVal);
            if (val==null) {
                ChartCategory cat = new ChartCategory(xVal);
                cats.add(cat);
                val = new TablePoint(cat);
                values.put(xVal, val);
                list.add(val);
            }
            val.yVals.add(yVal);
            max = Math.max(max, yVal);
            min = Math.min(min, yVal);
        }
        // Categories and points are sorted, the points by the ordering BarPoint defines, so the
        // bars come out in a stable order.
        cats.setSorted(true);
        Collections.sort(list);
        // init() runs only after every row is read, so each average covers all of that group's
        // values.
        for (TablePoint point : list) {
            point.init();
            model.addPoint(point);
        }
        return model;
    }


    private void createTable() {
        // Clears the vodel's widget and renders it again. The result is cast to TableView so the
        // switch button can go into its table header.
        monteVodel.clearWidget();
        TableView view = (TableView) SwingRenderingService.get().renderVodel(monteVodel);
        view.tableWidget.header.add(new EyeButton("Switch to bar chart") {
            @Override
            public void actionPerformed(ActionEvent e) {
                showTable = false;
                MonteSlave.this.update();
            }

        }, new CC().dockWest());

        addDebug(view.tableWidget.header);

        add(view);
    }


}
