/*
 * Starts the offline editor harness with a mock connection that answers the single ticker request
 * made at start-up. It then builds the mock control tree, bread crumbs and time chart on that
 * page. The finally block closes the services, clears Env and resets the testing flag so that
 * later tests in the same JVM start clean.
 */
package eye.data.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import eye.EyeInfo;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.MockEditorPage;
import eye.service.MockConnectionService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.TsvLoader;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.screen.PageLinkVodel;
import eye.vodel.page.Env;

import org.junit.jupiter.api.Test;

/** The mock fixtures build their vodels on the offline editor harness (MockEditorPage, Mode.mock). */
class MockFixturesTest {

	@Test
	void fixturesBuildTheirVodels() {
		EyeInfo.TESTING = true;
		MockEditorPage page = new MockEditorPage();
		page.datum = new StrategyDatum();
		// the one request made while the services start: the ticker universe
		MockConnectionService server = new MockConnectionService();
		// Without this record under TickerService.PATH, the ticker service would have no answer
		// while the page starts; a single SPY row with an empty EndDate is enough.
		EyeRecord tickers = new EyeRecord();
		tickers.setName(TickerService.PATH);
		tickers.set("tickers", TsvLoader.load("TickerId\tCompany\tBeginDate\tEndDate\tSymbol\tExchange\tDescription\n"
				+ "s-SPY-20060203\tSPDR S&P 500\t2006-02-03\t\tSPY\tNYSE\tindex fund\n", true));
		server.mockData.put(tickers);
		// The server must be added before run, since the services start inside run.
		page.extraServices.add(server);
		page.run();
		try {
			assertNotNull(MockControlTree.create());
			// the bread crumbs of the demo pages, added to the current page
			assertEquals(4, page.crumbs.getChildCount());
			assertEquals("A page Visuals Test", ((PageLinkVodel) page.crumbs.getChild(0)).getLabel());
			assertSame(MockBreadCrumbs.crumbC, page.crumbs.getChild(3));

			TimeChartVodel chart = MockTimeChart.createTimeChart();
			assertEquals("mockTimeChart", chart.getName());
			assertEquals(2, chart.getColumns().length, "Example and Benchmark of MockTimeChartData.txt are plotted");
		} finally {
			// The cleanup order is: close services, drop page state, then reset TESTING.
			ServiceUtil.ensureClosed();
			Env.clear();
			EyeInfo.TESTING = false;
		}
	}
}
