package eye.service.integration;

import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.ClientPositionService;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.charactoristic.Callback;

/**
 * The Simulator brokerage on the home page of the program (started with --login, needs xvfb-run) against the server
 * stand-in: create a portfolio (SimLoginDialog), buy a stock into it (BrokerageEnter), read the position back.
 */
class SimBrokerageServiceTest {

	@Test
	void buysIntoANewPortfolio() throws Exception {
		start("--login=demo:demo");
		awaitHome();

		// the brokerage chosen in Account Settings, as the auth service applies it; then "Create Portfolio"
		SimBrokerageService sim = BrokerageService.configure(SimBrokerageService.class);
		sim.loadPortfolio(ClientConnectionService.get().get("PortfolioWorld/create", "label", "Test Growth"));

		// Buy…: the order priced by the brokerage, sized for $1,000 in the dialog, then submitted
		TickerService.Ticker aapl = TickerService.get().getTickerBySymbol("AAPL");
		// At 100 a share, the $1,000 in the callback buys the 10 shares asserted below and leaves
		// 99,000 of buying power.
		sim.overrideNextPrice = 100; // the test hook in place of the real time quote
		sim.overrideNextDate = DateUtil.parseUserDate("12/1/2026");
		CompletableFuture<RequestOrder> done = new CompletableFuture<>();
		// checkBuy runs on the event thread. Its callbacks may come later, so the result is handed
		// back through the future, not a return value.
		SwingUtilities.invokeAndWait(() -> sim.checkBuy(aapl, sim.getBuy(), new Callback<RequestOrder>() {
			@Override
			public void call(RequestOrder order) {
				order.calcShares(1000);
				// With the price fixed at 100 and 10 shares, the estimate is 100 × 10 = 1,000.
				order.estimateTotal = order.estimatePerShare * order.getShares();
				sim.submitEnterOrder(order, new Callback<RequestOrder>() {
					@Override
					public void call(RequestOrder submitted) {
						done.complete(submitted);
					}
				});
			}
		}));
		// Waits at most 30 seconds. If the submit callback never comes, a TimeoutException fails
		// the test.
		done.get(30, TimeUnit.SECONDS);

		sim.updatePortfolio(); // the portfolio as the server keeps it
		// Read only after updatePortfolio, so the position is the one the server holds, not an
		// estimate.
		EyePosition position = ClientPositionService.get().getPosition(aapl.getId());
		assertNotNull(position, "the bought stock is a position of the portfolio");
		assertEquals(10, position.getShares(), 1e-9);
		// A tolerance of a cent, as buying power is a double.
		assertEquals(99000, sim.buyingPower, 0.01);
	}
}
