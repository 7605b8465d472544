package eye.swing.pick;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.clickTile;

import eye.client.service.stock.TickerTableModel;
import eye.page.stock.EditorDataService;
import eye.page.stock.HoldingPage;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.UserActions;
import eye.transfer.EyeTable;
import eye.vodel.page.Env;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A watchlist's ticker on the home map, bought by its signal, is held until sold. */
class SignalJobTest {

	/**
	 * The id looked for in column 0 of the home map's tiles; clicks find the tile by its ticker KO
	 * instead.
	 */
	static final String KO = "s-KO-19700102";

	@Test
	void boughtTickerTurnsToHoldAndSellTakesItOff() throws Exception {
		UserActions.start("--login=demo:demo");
		UserActions.awaitHome();
		// a watchlist with KO handpicked
		((EditorDataService) Env.getDataService()).ensureWatchlist("Signals WL", List.of(TickerService.get().getTickerById(KO)));
		// The Results dock is shown before its refresh button is clicked by label.
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results"));
		click("Refresh results (Ctrl-R)");
		await(() -> "buy".equals(action()));

		clickTile("KO");
		click("I Bought KO");
		await(() -> "hold".equals(action()));
		// as the stand-in now reports it: held, with its return since
		click("Refresh results (Ctrl-R)");
		// score() reads row 0, so this holds only while KO is the map's first tile.
		await(() -> "hold".equals(action()) && score() != 0);

		clickTile("KO");
		click("Sell KO");
		await(() -> action() == null);
		// Kept by identity: the wait below needs a table other than this one, so the refresh must
		// have replaced it.
		EyeTable sold = tiles();
		click("Refresh results (Ctrl-R)");
		await(() -> tiles() != null && tiles() != sold && action() == null);
	}

	/** the home map's tiles, null while it has none */
	private static EyeTable tiles() {
		TickerTableModel tiles = ((HoldingPage) Env.getPage()).tickers.getSource();
		return tiles == null ? null : tiles.getTable();
	}

	/** the action of KO's tile on the home map, null without one */
	private static String action() {
		EyeTable tiles = tiles();
		// Without tiles, or without a KO row, the loop ends and the action is null.
		for (int row = 0; tiles != null && row < tiles.getRowCount(); row++) {
			if (KO.equals(tiles.getValueAt(row, 0))) {
				return (String) tiles.getValueAt(row, tiles.findColumn("action"));
			}
		}
		return null;
	}

	private static double score() {
		// Called only once action() has found KO's row, so tiles() is not null here.
		return tiles().getDouble(0, tiles().findColumn("score"));
	}
}
