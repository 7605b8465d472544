/*
 * Starts creating a stock pick from a saved watchlist. The dialog asks for a trading model from a
 * searchable tree and a ticker symbol. onLoad checks the symbol, builds a fresh StockPickPage with
 * that model and ticker, and navigates to it through the watchlist's crumbs.
 */
package eye.swing.pick;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.WatchlistPage;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.stock.PageLoadDialog;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.BorderLayout;

import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public final class WatchlistCreateStockPick implements Runnable {
	@Override
	public void run() {
		WatchlistPage page = (WatchlistPage) Env.getPage();
		// An unsaved watchlist gets a message and no dialog.
		if (page.isNewRecord()) {
			RenderingService.get().report("You must save your watchlist before you can add stock picks.");
			return;
		}
		new PageLoadDialog(EyeType.tradingModel, "Create new stock pick") {
			JTextField ticker;

			@Override
			protected EyeBorderPanel createContent() {
				// Puts the trading model tree in the centre and the ticker field in the north
				// panel, with initial focus on the ticker.
				EyeBorderPanel panel = super.createContent();
				ControlTreeView loadTreeView = (ControlTreeView) loadTree.getWidget();
				loadTreeView.searchBox.setHintText("Search");
				loadTreeView.setBorder(new TitledBorder("Select Trading Model"));
				panel.center(loadTreeView);
				cur = new EyePanel(new BorderLayout());
				cur.setBackground(ColorService.controlBody);
				cur.setBorder(new TitledBorder((String) "Select Ticker"));
				panel.north(cur);
				ticker = new JTextField();
				cur.add(ticker, "West");
				ticker.setColumns(40);
				setInitFocusedComponent(ticker);
				return panel;
			}

			@Override
			protected boolean onLoad(LoadTreeVodel.LoadNode selected) {
				String value = ticker.getText();
				if (StringUtil.isEmpty(value)) {
					report("You must provide a ticker for your new stock pick", ticker);
					return false;
				} else {
					// The symbol is upper-cased before lookup, so typing "aapl" searches for
					// "AAPL".
					value = value.toUpperCase();
					TickerService.Ticker row = TickerService.get().getTickerBySymbol(value);
					if (row == null) {
						report("Sorry, our system does not think  " + value + " is a ticker", ticker);
						return false;
					} else {
						WatchlistPage page = (WatchlistPage) Env.getPage();
						StockPickPage stock = new StockPickPage();
						// The page is cleared before the selected model and ticker are applied.
						stock.clearRecord();
						selected.update(stock.tradingModel);
						stock.setTicker(row.getId());
						page.crumbs.goForwardTo(stock);
						return true;
					}
				}
			}
		}.display();
	}
}
