package eye.service.integration;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.ClientPositionService;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.charactoristic.Callback;

/**
 * The brokerages of the home page of the program (started with --login, needs xvfb-run) against the server stand-in
 * and, through -Deye.outside, its brokers: Tradier, Ally Invest, and an IB activity statement imported into the
 * simulator.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrokeragesTest {

	/**
	 * Runs once for the whole class, so every test shares one program, one server and one
	 * signed-in user.
	 */
	@BeforeAll
	static void start() throws Exception {
		startServer();
		startProgram("--login=demo:demo");
		awaitHome();
	}

	@Test
	void connectsTradierThenBuysAndSellsTwoShares() throws Exception {
		TradierService tradier = BrokerageService.configure(TradierService.class);
		tradier.connect(); // waits for the token of the login the user opens in the browser
		// Fetching the sign-in address is what lets the wait begun by connect finish; await then
		// polls isConnected.
		open(tradier.getAuthUrl());
		await(tradier::isConnected);

		TickerService.Ticker ko = TickerService.get().getTickerBySymbol("KO");
		CompletableFuture<String> refused = new CompletableFuture<>();
		CompletableFuture<RequestOrder> bought = new CompletableFuture<>();
		tradier.checkBuy(ko, 1000, then(order -> {
			order.setShares(0); // refused, then corrected and sent again, as the order dialog does
			// The corrected order is sent from inside the first submit's callback, so it goes out
			// only after the refusal has come back.
			tradier.submitEnterOrder(order, then(first -> {
				refused.complete(first.getMessage());
				order.setShares(2);
				tradier.submitEnterOrder(order, then(bought::complete));
			}));
		}));
		// The brokerage's name is put before the broker's refusal text.
		assertEquals("Tradier:The quantity must be positive", refused.get(30, TimeUnit.SECONDS));
		// filled at the last close, the real time price
		assertEquals(TickerService.get().getRealTimePrice(ko, true), bought.get(30, TimeUnit.SECONDS).getPrice(), 1e-9);
		EyePosition position = ClientPositionService.get().getPosition(ko.getId());
		// Two shares held after the corrected order filled.
		assertEquals(2, position.getShares(), 1e-9);

		CompletableFuture<RequestOrder> sold = new CompletableFuture<>();
		// No share count is set here; the position is null afterward, so the order as checkSell
		// made it sold both shares.
		tradier.checkSell(position, then(order -> tradier.submitSellOrder(position, order, then(sold::complete))));
		sold.get(30, TimeUnit.SECONDS);
		// A position sold down to nothing is gone, not left at zero shares.
		assertNull(ClientPositionService.get().getPosition(ko.getId()));
	}

	@Test
	void connectsAllyThenSellsMoreThanHeldAndTheTwoHeld() throws Exception {
		TradeKingService ally = BrokerageService.configure(TradeKingService.class);
		ally.connect();
		open(ally.getAuthUrl());
		await(ally::isConnected);
		TickerService.Ticker ko = TickerService.get().getTickerBySymbol("KO");
		CompletableFuture<RequestOrder> bought = new CompletableFuture<>();
		ally.checkBuy(ko, 1000, then(order -> {
			order.setShares(2);
			ally.submitEnterOrder(order, then(bought::complete));
		}));
		bought.get(30, TimeUnit.SECONDS);

		EyePosition position = ClientPositionService.get().getPosition(ko.getId());
		CompletableFuture<String> refused = new CompletableFuture<>();
		CompletableFuture<RequestOrder> sold = new CompletableFuture<>();
		ally.checkSell(position, then(order -> {
			order.setShares(5); // refused, then corrected and sent again, as the order dialog does
			ally.submitSellOrder(position, order, then(first -> {
				refused.complete(first.getMessage());
				order.setShares(2);
				ally.submitSellOrder(position, order, then(sold::complete));
			}));
		}));
		// Five asked for, two held; Ally's refusal carries an HTML tag and the "Trade King"
		// prefix.
		assertEquals("<HTML> Trade King:You hold fewer than 5.0 shares of KO", refused.get(30, TimeUnit.SECONDS));
		assertTrue(sold.get(30, TimeUnit.SECONDS).isDone()); // filled: the order dialog only shows the sale
	}

	@Test
	void importsAnActivityStatementIntoTheSimulator() {
		SimBrokerageService sim = BrokerageService.configure(SimBrokerageService.class);
		// A new portfolio labelled "From IB" is created on the server and loaded before the
		// import.
		sim.loadPortfolio(ClientConnectionService.get().get("PortfolioWorld/create", "label", "From IB"));
		// Two stock trades: WMT 10 at 60.5 and JPM 5 at 450, each with a 1 commission. The Total
		// row sums them.
		sim.importIBTrades("Statement,Header,Field Name,Field Value\nStatement,Data,Title,Activity Statement\n"
				+ "Trades,Header,DataDiscriminator,Asset Category,Currency,Symbol,Date/Time,Quantity,T. Price,Proceeds,Comm/Fee,Basis,Code\n"
				+ "Trades,Data,Order,Stocks,USD,WMT,\"2026-11-02, 10:15:00\",10,60.5,-605,-1,606,O\n"
				+ "Trades,Data,Order,Stocks,USD,JPM,\"2026-11-03, 11:00:00\",5,450,-2250,-1,2251,O\n"
				+ "Trades,Total,,Stocks,USD,,,,,-2855,-2,2857,\n");
		EyeRecord portfolio = sim.updatePortfolio();
		EyeTable trades = portfolio.require("tradeTable");
		// Only the two Data rows become trades; the Total row does not.
		assertEquals(2, trades.getRowCount());
		// 100000 less the summed Basis: 606 + 2251 = 2857, that is the proceeds 605 + 2250 plus
		// the two commissions, leaving 97143.
		assertEquals(100000 - 2857, sim.buyingPower, 1e-6);
	}

	/**
	 * Adapts a lambda to Callback, so nested order steps can be written inline.
	 */
	private static Callback<RequestOrder> then(Consumer<RequestOrder> next) {
		return new Callback<RequestOrder>() {
			@Override
			public void call(RequestOrder order) {
				next.accept(order);
			}
		};
	}

	/** what the browser shows for the address */
	private static String open(String address) throws Exception {
		// Reads the whole body as UTF-8; try-with-resources closes the stream even if the read
		// fails.
		try (InputStream in = new URL(address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
