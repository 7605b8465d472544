package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a time table into a chart: the boolean columns become indicators (shaded stretches
 * or markers), the other columns after the date are plotted.
 */
public class TimeChartDatum extends EyeTableDatum<TimeChartVodel> {

	/** the price data of a stock chart, read by its candlestick dock and tooltip (StockChartView), not drawn as lines */
	private static final List<String> CANDLE_COLUMNS = Arrays.asList("Open", "High", "Low", "Close", "Volume");

	@Override
	public void load(TimeChartVodel vodel, EyeTable table) {
		vodel.indicators.clear();
		super.load(vodel, table);
		ArrayList<Integer> plotted = new ArrayList<Integer>();
		List<EyeTable> ranges = new ArrayList<EyeTable>();
		for (int col = 1; col < table.getColumnCount(); col++) {
			if (table.getType(col) == EyeType.Boolean) {
				TimeIndicator indicator = new TimeIndicator();
				indicator.setName(table.getColumnName(col));
				indicator.description = table.getColumnDescription(col);
				indicator.source = new TimeOffsetTableModel(table, col);
				indicator.calculateColor(ranges);
				ranges.add(indicator.source.getTable());
				vodel.indicators.add(indicator);
			} else if (!CANDLE_COLUMNS.contains(table.getColumnName(col)))
				plotted.add(col);
		}
		vodel.setColumns(plotted);
		if (table.get("benchmarkColumnNames") != null)
			vodel.updateRangeForPrimaryCols();
	}
}
