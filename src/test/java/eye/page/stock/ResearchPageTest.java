package eye.page.stock;

import static eye.swing.UserActions.port;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.MockEqClientAuthService;
import eye.client.yaml.TimeTableModel;
import eye.service.EyeService;
import eye.stub.server.EyeServerStub;
import eye.swing.ColorService;
import eye.util.logging.LogConfig;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

/**
 * Research one stock (the Welcome dock's "Chart Stock:"): the research page of a ticker, run without views against
 * the server stand-in on loopback, gets the stock chart of its default trading model.
 */
class ResearchPageTest {

	@Test
	void chartsTheChosenStock() throws Exception {
		EyeServerStub stub = startServer(null);
		// The old value is restored in the finally block. With USE_ASYNC false, service calls run
		// in line, so the chart is filled when updatePage returns.
		boolean async = EyeService.USE_ASYNC;
		try {
			LogConfig.standardSetup("./test-result/log");
			EyeInfo.TESTING = true;
			EyeService.USE_ASYNC = false;
			// This is a static flag and stays set after the test.
			NavService.IGNORE_BACKTEST_DATA = true; // as pages without views do (BatchPickFilterPage)
			ClientConnectionService.PLAY_URL = "http://127.0.0.1:" + port + "/";
			MockEqClientAuthService.PASSWORD_OVERRIDE = "robot";

			// as WelcomeView does with the ticker chosen in its box: the page gets the ticker's id
			ResearchPage page = new ResearchPage() {
				@Override
				protected void conf(Env env, PageVodel.Mode mode) {
					super.conf(env, mode);
					env.ensureService(ColorService.class); // the chart's indicator colours; SwingPage ensures it with views
				}
			};
			// The mode and readOnlyTicker are set before run(), which reads them.
			page.mode = PageVodel.Mode.serverOnly;
			page.readOnlyTicker = false;
			page.setTicker("s-AAPL-19801212");
			page.run();
			assertEquals("AAPL", ((StrackSummaryVodel) page.summary).sec.tickerName.getValue());

			// what StockPickSummaryView asks for once the page shows
			RenderingService.get().updatePage(false);

			TimeTableModel chart = page.viewGraph.getSource();
			assertNotNull(page.viewGraph.getColumns(), "the chart knows its lines");
			// More than 200 rows of days.
			assertTrue(chart.getRowCount() > 200, "three years of days");
			// The line must exist and must not be the first column.
			assertTrue(chart.findColumn("AAPL") > 0, "the line StockChartView draws for the ticker");
		} finally {
			EyeService.USE_ASYNC = async;
			stub.stop();
		}
	}
}
