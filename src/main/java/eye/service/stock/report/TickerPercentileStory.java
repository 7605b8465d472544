/*
 * Builds a percentile table for positions. For each of nine fixed percentiles it shows the
 * per-position return, the days held from the Trading_Days column and, when the table has a
 * MarketCap column, market cap. Each of these series is sorted on its own, so a row's cells may
 * come from different positions.
 */
package eye.service.stock.report;

import eye.swing.Styles;
import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class TickerPercentileStory extends TickerTableStory {

	protected String emit(Percentile p, double quart) {
		p.setQuantile(quart);
		return EyeType.Percent.format(p.evaluate());
	}

	@Override protected void emitReport() {
		// Rebuilds scores from the current table before asserting that they hold a finite value.
		init();
		assert NumberUtil.hasFiniteValue(scores);
		result.addColumnNames("Percentile","Returns","Days Held ");
		result.setLabel(1, "Returns <br>"+Styles.Fonts.emitHtml(8, "per position"));
		result.setLabel(2, "Days held <br>"+Styles.Fonts.emitHtml(8, "shortest to longest"));
		// The fourth column is added only when the table has MarketCap, and each row gets a fourth
		// cell only in that case.
		boolean hasMarketCap=table .containsColumn("MarketCap");
		if (hasMarketCap) {
			result.addColumnNames("MarketCap");
			result.setLabel(3, "Market Cap <br>"+Styles.Fonts.emitHtml(8, "low to high"));
		}
		Percentile p=new Percentile();
		p.setData(scores);
		Percentile holding = new Percentile();
		double[] held = table .createDoubleColumn("Trading_Days");
		holding.setData(held);
		Percentile marketCap = new Percentile();
		if (hasMarketCap) {
			double[] marketCapData = table.createDoubleColumn("MarketCap");
			marketCapData = NumberUtil.selectNonFinite(marketCapData);
			marketCap.setData(marketCapData);
		}

		// Unlike TableStory.emitPercentiles, the 2.5 and 97.5 points are left out.
		double[] quartiles={1,5,10,25,50,75,90,95,99};
		for (double quart : quartiles) {
			p.setQuantile(quart);
			final String returns = EyeType.Percent.format(p.evaluate());
			holding.setQuantile(quart);
			// Days held and market cap are shown as integers, while returns are formatted as
			// percents.
			final String holdingValue = EyeType.Integer.format(holding.evaluate());
			List row=ListUtil.create(EyeType.Percent.format(quart), returns,holdingValue);
			if (hasMarketCap) {
				marketCap.setQuantile(quart);
				final String marketValue = EyeType.Integer.format(marketCap.evaluate());
				row.add(marketValue);
			}
			result.addRow(row);
		}
	}

}
