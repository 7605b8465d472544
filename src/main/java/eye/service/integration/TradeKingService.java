package eye.service.integration;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.ClientPositionService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.vodel.service.RenderingService;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Ally Invest (formerly TradeKing) through its REST api; the xml answers are read by TradeKingParser
 * and orders are written as FIXML by TradeKingDoc. The user authorizes us in the browser (see
 * TradeKingConnect); Ally calls our server back (TradeKingConfig), and the token then comes from
 * BrokerageControl/tokenPoll. Someone who signs in through Ally (a "TradeKing-" user) is then
 * logged into the account that belongs to the brokerage account.
 */
public class TradeKingService extends RestBrokerageService {

	public static Random random = new Random();

	private static final String API = "https://api.tradeking.com/v1/";
	private static final String TOKEN_KEY = "token";
	private static final String TASK_TRADE = "trade";

	private String token;
	/** a sign in through Ally has its token */
	boolean signingIn;

	public static TradeKingService get() {
		return ServiceUtil.requireService(TradeKingService.class);
	}

	@Override
	public void checkBuy(TickerService.Ticker ticker, double dollars, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			RequestOrder order = new RequestOrder(ticker);
			getParser().update(order, get("market/ext/quotes.xml?symbols=" + ticker.getSymbol()));
			order.calcShares(dollars);
			callback.call(order);
		});
	}

	@Override
	public void checkSell(EyePosition position, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			RequestOrder order = new RequestOrder(position);
			getParser().update(order, get("market/ext/quotes.xml?symbols=" + order.ticker));
			callback.call(order);
		});
	}

	/**
	 * with a kept token we connect right away, otherwise the user authorizes us in the browser; a sign in through
	 * Ally always does, as the kept token is of whoever was signed in before
	 */
	@Override
	public void connect() {
		token = getSystemKey(TOKEN_KEY);
		if (token != null && !AuthService.get().getUserName().contains("TradeKing-")) {
			runLazy(TASK_UPDATE, () -> oAuth(token));
		} else {
			RenderingService.runOnEventThread(() -> new TradeKingConnect().display());
		}
	}

	@Override
	public void disconnect() {
		setConnected(false);
	}

	/** sets the trade dates of the positions from the account history */
	public void fillHistory(HashMap<String, EyePosition> positions) {
		getParser().fillInHistory(positions, get(getAccountPath() + "history.xml?range=all&transactions=trade"));
	}

	/** where the user authorizes us; the server starts the OAuth login with Ally and keeps its answer */
	public String getAuthUrl() {
		try {
			return new URIBuilder(ClientConnectionService.PLAY_URL + "BrokerageControl/login")
					.addParameter("brokerage", "Ally Invest")
					.addParameter("userName", AuthService.get().getUserName())
					.addParameter("callback", TradeKingConfig.getUrl())
					.build().toString();
		} catch (Exception e) {
			throw new UserException("Could not make the Ally login address", e);
		}
	}

	@Override
	public String getBrokerageId() {
		return "Ally Invest";
	}

	@Override
	public String getShortName() {
		return "Ally";
	}

	@Override
	public String getSubtitle() {
		return "Ally Invest Edition";
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	/**
	 * someone who signs in through Ally is logged into the account of the brokerage account in the
	 * background (signingIn keeps the connect dialog from logging the temporary user out meanwhile)
	 */
	@Override
	public void oAuth(String token) {
		this.token = token;
		setSystemKey(TOKEN_KEY, token);
		if (AuthService.get().getUserName().contains("TradeKing-")) {
			signingIn = true;
			runLazy(TASK_UPDATE, () -> getParser().parseMember(get("member/profile.xml")));
			return;
		}
		setAccount(getParser().parseAccount(get("accounts.xml")));
		setConnected(true);
		getParser().parsePositions(get(getAccountPath() + "holdings.xml"));
	}

	@Override
	public void showAccountDetails() {
		runLazy(TASK_TRADE, () -> {
			String balance = getParser().parseBalance(get(getAccountPath() + "balances.xml"));
			ServiceEnv.report("<HTML>" + balance + "</table>");
		});
	}

	@Override
	public void submitEnterOrder(RequestOrder order, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			if (placeOrder(order)) {
				ClientPositionService.get().buyPosition(order, getPosLabel());
			}
			callback.call(order);
		});
	}

	@Override
	public void submitSellOrder(EyePosition position, RequestOrder order, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			if (placeOrder(order)) {
				ClientPositionService.get().exitPosition(order, getPosLabel());
			}
			callback.call(order);
		});
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		addLock(TASK_TRADE);
	}

	private String call(HttpRequestBase request) {
		request.setURI(URI.create(EyeConstants.outside(request.getURI().toString())));
		request.setHeader("Authorization", "Bearer " + token);
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			String text = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status == 401) {
				setSystemKey(TOKEN_KEY, null);
				setConnected(false);
				throw new UserException("Ally no longer accepts our login, please connect again", true);
			}
			if (status >= 300) {
				throw new UserException("Ally answered " + status + " for " + request.getURI().getPath(), true);
			}
			return text;
		} catch (IOException e) {
			throw new UserException("Could not reach Ally", e);
		}
	}

	private String get(String path) {
		return call(new HttpGet(API + path));
	}

	private String getAccountPath() {
		return "accounts/" + getPortName() + "/";
	}

	private TradeKingParser getParser() {
		TradeKingParser parser = TradeKingParser.get();
		parser.brokerage = this;
		return parser;
	}

	/** sends the order and reads its state: true when filled (done), else pending, or refused with its error */
	private boolean placeOrder(RequestOrder order) {
		HttpPost post = new HttpPost(API + getAccountPath() + "orders.xml");
		post.setEntity(new StringEntity(new TradeKingDoc(getPortName()).createOrder(order),
				ContentType.create("application/xml", StandardCharsets.UTF_8)));
		try {
			getParser().extractOrderId(call(post), order);
			if (getParser().parseOrder(order, get(getAccountPath() + "orders.xml"))) {
				order.state = RequestOrder.State.done; // the position's report confirms it
				return true;
			}
		} catch (UserException e) {
			order.setError(e.getMessage()); // the dialog shows it
			return false;
		}
		order.becomePending();
		return false;
	}
}
