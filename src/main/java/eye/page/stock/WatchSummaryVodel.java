/*
 * Watchlist summary panel that uses fixed HTML help text as its description prompt. It adds the
 * simulator-follow checkbox and position-size field only when the simulator flag is on at
 * construction time.
 */
package eye.page.stock;

import eye.vodel.FieldVodel;
import eye.vodel.common.CashBoxVodel;
import eye.vodel.common.CheckBoxVodel;

public class WatchSummaryVodel extends FilterSummaryVodel {

	public CheckBoxVodel followWithSim;
	public CashBoxVodel posSize;

	public WatchSummaryVodel() {
		super(
				"<HTML>Add a description of your watchlist <b>here</b>. <br/> Please read our <a href=WatchlistQuickStart> quick start guide </a> to learn how to use  Watchlists  </HTML>");

		// The static flag is read when the constructor runs, so it must be set before
		// construction, as WatchlistPage.createSummary does.
		if (WatchlistPage.FOLLOW_WITH_SIMULATOR) {
			followWithSim = add(new CheckBoxVodel("meta-follow-with-sim",
					"Automatically place trades in simulator"));
			// 100,000 is passed as the starting position size.
			posSize = add(new CashBoxVodel(100_000d, "Position Size",
					"meta-follow-pos-size"));
			posSize.labelPos = FieldVodel.LabelPos.West;

		}

	}
}
