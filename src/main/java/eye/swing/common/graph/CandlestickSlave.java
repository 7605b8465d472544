/*
 * Shows the source table's results as a candlestick chart in the dock, building a new chart on
 * each update and greying it while the data is out of date. The x range runs from the first row's
 * time to two days past the last row's time. It narrows to the final three months when the data
 * covers more than that.
 */
package eye.swing.common.graph;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.util.Date;

public class CandlestickSlave extends TimeChartSlave {
    CandlestickChart chart;
    
    CandlestickSlave(TimeChartView view) {
        super(view, "Results Candlestick", "candle.png");
    }

    public void setOutOfDate(boolean dirty) {
        super.setOutOfDate(dirty);
        if (chart != null) {
            chart.setEnabled(!dirty);
        }
    }

    protected void update() {
        chart = new CandlestickChart();
        StockChartView view = (StockChartView) this.view;
        dock.setContentPane(chart);
        EyeTable t = view.vodel.getSource().getTable();

        // Column 0 holds Long timestamps in milliseconds; row 0 gives the start and the last row
        // gives the end.
        Long from = (Long) t.getValueAt(0,0);
        Long to = (Long) t.getValueAt(t.getRowCount() -1,0);

        // two days in milliseconds
        to += 172800000L;
        long min = DateUtil.addMonths(new Date(to), -3).getTime();
        
        
        chart.configureChart(new EyeTableModel(t), from, to);
        // Data shorter than three months keeps the full range.
        if (min > from) {
            chart.setRange(new Date(min), new Date(to), true);
        }

    }
}
