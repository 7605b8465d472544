package eye.page.stock;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import eye.client.batch.BatchPickFilterPage;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.stub.server.EyeServerStub;
import eye.transfer.EyeTable;
import eye.util.logging.LogConfig;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.page.Env;
import eye.vodel.term.ValueTermVodel;

/** A typed screener filter, refreshed through the page's data service against the server stand-in, fills the results. */
class PickFilterPageRefreshTest {

	@Test
	void refreshFillsTheResultsWithTheMatchingTickers() throws Exception {
		// The stub is started with no home directory and is stopped last, after the services
		// close.
		EyeServerStub stub = startServer(null);
		try {
			LogConfig.standardSetup("./test-result/log");
			// These statics must be set before page.run(), because run() opens the real connection
			// and signs in.
			ClientConnectionService.PLAY_URL = "http://127.0.0.1:" + port + "/";
			MockEqClientAuthService.PASSWORD_OVERRIDE = "robot"; // the batch account eq_robot
			// the screener page as the load test runs it: no views, the real connection; its tools need the
			// explorer's items and the user's properties, so it waits for them as the batch jobs do
			BatchPickFilterPage page = new BatchPickFilterPage(null) {
				@Override
				protected HeaderVodel createHeader() {
					NavService.get().ready();
					return super.createHeader();
				}
			};
			// useMockUI is set before run(), so the page builds without views.
			page.useMockUI = true;
			page.run();

			// what the editor does with the typed formula, then Results > Refresh
			((ValueTermVodel) Env.require("filter")).callSetValue("Close > 100");
			// The results table is read as soon as this returns.
			HasAccountDataService.get().update(CompletableFuture.completedFuture(null));

			EyeTable results = page.tickers.getSource().getTable();
			assertTrue(results.getRowCount() > 0, "some tickers match");
			// Both bounds are strict: the filter must match some tickers, but not all of them.
			assertTrue(results.getRowCount() < TickerService.get().getTickerTable().getRowCount(), "not every ticker matches");
			assertNotNull(results.get("statistics"), "the results overview that the map reports");
			for (int i = 0; i < results.getRowCount(); i++) {
				// Every row must satisfy the typed filter, Close > 100.
				assertTrue(((Number) results.getValueAt(i, "Close")).doubleValue() > 100, results.getValueAt(i, "Ticker") + " closed above 100");
			}
		} finally {
			// Services are closed and Env cleared before the stub stops, so nothing is left
			// calling a dead server.
			ServiceUtil.ensureClosed();
			Env.clear();
			stub.stop();
		}
	}
}
