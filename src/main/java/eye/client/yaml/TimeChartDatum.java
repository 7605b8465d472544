package eye.client.yaml;

import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Loads a time table into a chart: the boolean columns become indicators (shaded stretches
 * or markers), the other columns after the date are plotted.
 */
public class TimeChartDatum extends EyeTableDatum<TimeChartVodel> {

	/** the price data of a stock chart, read by its candlestick dock and tooltip (StockChartView), not drawn as lines */
	private static final List<String> CANDLE_COLUMNS = Arrays.asList("Open", "High", "Low", "Close", "Volume");

	@Override
	public void load(TimeChartVodel vodel, EyeTable table) {
		super.load(vodel, table);
		ArrayList<Integer> plotted = new ArrayList<Integer>();
		List<EyeTable> ranges = new ArrayList<EyeTable>();
		List<TimeIndicator> indicators = new ArrayList<TimeIndicator>();
		for (int col = 1; col < table.getColumnCount(); col++) {
			if (table.getType(col) == EyeType.Boolean) {
				TimeIndicator indicator = new TimeIndicator();
				indicator.setName(table.getColumnName(col));
				indicator.description = table.getColumnDescription(col);
				indicator.source = new TimeOffsetTableModel(table, col);
				indicator.calculateColor(ranges);
				ranges.add(indicator.source.getTable());
				indicators.add(indicator);
			} else if (!CANDLE_COLUMNS.contains(table.getColumnName(col)))
				plotted.add(col);
		}
		// the chart paints its indicators on the event thread: they change there, before the refresh that follows the load
		RenderingService.get().runOnRenderingThread(() -> {
			vodel.indicators.clear();
			vodel.indicators.addAll(indicators);
		}, SwingUtilities.isEventDispatchThread());
		vodel.setColumns(plotted);
		if (table.get("benchmarkColumnNames") != null)
			vodel.updateRangeForPrimaryCols();
	}
}
