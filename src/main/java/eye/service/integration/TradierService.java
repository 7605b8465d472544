/*
 * Connects to a brokerage's REST api and runs its account and order work. connect either reuses a
 * kept token or opens the Authorize dialog, whose browser login ends with oAuth storing the token.
 * oAuth then reads the profile and positions in the background. Order checks and submissions run
 * under the TASK_TRADE lock: createOrderArgs builds the form, post sends it to the account's
 * orders path, and TradierXmlService reads the xml answer. Every request goes through call, which
 * sends the shared token, so connect or oAuth must set it first.
 */
package eye.service.integration;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.ScaledDim;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.vodel.service.RenderingService;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Tradier brokerage through its REST api; the xml answers are read by TradierXmlService. The user
 * authorizes us in the browser (the OAuth login starts and ends on our server, see
 * BrokerageControl/login); the access token then comes from BrokerageControl/tokenPoll and is kept.
 */
public class TradierService extends RestBrokerageService {

	/**
	 * Read by getApiUrl on each request, so a change applies to the next call.
	 */
	public static boolean USE_SANDBOX = false;

	private static final String TOKEN_KEY = "token";
	private static final String TASK_TRADE = "trade";

	/**
	 * Set by connect from the kept key or by oAuth; call sends it as the bearer token on every
	 * request.
	 */
	private String token;

	public static TradierService get() {
		return ServiceUtil.requireService(TradierService.class);
	}

	@Override
	public void checkBuy(TickerService.Ticker ticker, double dollars, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			// The preview is posted for a single share; calcShares then sets the real share count
			// from the dollar amount.
			String preview = post(createOrderArgs(ticker.getSymbol(), "buy", 1, true));
			RequestOrder order = TradierXmlService.get().createBuyOrder(preview);
			order.calcShares(dollars);
			callback.call(order);
		});
	}

	@Override
	public void checkSell(EyePosition position, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			RequestOrder order = new RequestOrder(position);
			// Unlike a buy check, the sell preview uses the position's full share count, and
			// parseSellOrder fills the order built from the position.
			String preview = post(createOrderArgs(order.ticker, "sell", order.getShares(), true));
			TradierXmlService.get().parseSellOrder(order, preview);
			callback.call(order);
		});
	}

	/** with a kept token we connect right away, otherwise the user authorizes us in the browser */
	@Override
	public void connect() {
		// A null key means no token is kept, so the user must authorize in the browser.
		token = getSystemKey(TOKEN_KEY);
		if (token != null) {
			oAuth(token);
		} else {
			// The dialog is Swing, so it is built on the event thread.
			RenderingService.runOnEventThread(() -> new Authorize().display());
		}
	}

	@Override
	public void disconnect() {
		setConnected(false);
	}

	@Override
	public String getBrokerageId() {
		return TRADIER;
	}

	@Override
	public String getShortName() {
		return TRADIER;
	}

	@Override
	public String getSubtitle() {
		return "Tradier Edition";
	}

	public boolean isAccount(String accountNumber) {
		return accountNumber.equals(getPortName());
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void oAuth(String token) {
		this.token = token;
		setSystemKey(TOKEN_KEY, token);
		// The profile is parsed with this service and the service marked connected before the
		// positions are read; a failing profile request skips both later steps.
		runLazy(TASK_UPDATE, () -> {
			TradierXmlService.get().parseAccount(get("user/profile"), this);
			setConnected(true);
			TradierXmlService.get().parsePositions(get("user/positions"));
		});
	}

	@Override
	public void showAccountDetails() {
		runLazy(TASK_TRADE, () -> {
			String balances = get("accounts/" + getPortName() + "/balances");
			// The parsed balances are wrapped in html for the report.
			ServiceEnv.report("<HTML>" + TradierXmlService.get().parseBalance(balances) + "</table>");
		});
	}

	@Override
	public void submitEnterOrder(RequestOrder order, Callback<RequestOrder> callback) {
		// A short entry opens with sell_short, and a short exit in submitSellOrder closes with
		// buy_to_cover.
		submitOrder(order, order.isShort() ? "sell_short" : "buy", true, callback);
	}

	@Override
	public void submitSellOrder(EyePosition position, RequestOrder order, Callback<RequestOrder> callback) {
		submitOrder(order, order.isShort() ? "buy_to_cover" : "sell", false, callback);
	}

	/** sends the order, then reads its fill from the orders; a refused one carries the broker's error to the callback */
	private void submitOrder(RequestOrder order, String side, boolean enter, Callback<RequestOrder> callback) {
		runLazy(TASK_TRADE, () -> {
			try {
				// The trade answer is parsed first; then the orders list decides the fill, and a
				// false parse leaves the order pending.
				TradierXmlService.get().parseTradeResult(order, post(createOrderArgs(order.ticker, side, order.getShares(), false)));
				String orders = get("user/orders");
				if (!(enter ? TradierXmlService.get().parseBuy(order, orders) : TradierXmlService.get().parseSell(order, orders))) {
					order.becomePending();
				}
			} catch (UserException e) {
				// A UserException from call or a parser becomes the order's error instead of
				// escaping, so the callback below still runs.
				order.setError(e.getMessage()); // the dialog shows it
			}
			callback.call(order);
		});
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		// Trade tasks get their own lock, in addition to the parent's locks.
		addLock(TASK_TRADE);
	}

	/** where the user authorizes us; the server takes the answer and hands out the token */
	String getAuthUrl() {
		try {
			// URIBuilder encodes the user name, so a name with spaces or symbols still gives a
			// valid query.
			return new URIBuilder(ClientConnectionService.PLAY_URL + "BrokerageControl/login")
					.addParameter("brokerage", TRADIER)
					.addParameter("userName", AuthService.get().getUserName())
					.build().toString();
		} catch (Exception e) {
			throw new UserException("Could not make the Tradier login address", e);
		}
	}

	private String call(HttpRequestBase request) {
		request.setURI(URI.create(EyeConstants.outside(request.getURI().toString())));
		request.setHeader("Authorization", "Bearer " + token);
		request.setHeader("Accept", "application/xml");
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			String text = EntityUtils.toString(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			// A 401 drops the kept token, so the next connect goes back to the browser
			// authorization.
			if (status == 401) {
				setSystemKey(TOKEN_KEY, null);
				setConnected(false);
				throw new UserException("Tradier no longer accepts our login, please connect again", true);
			}
			// Any status from 300 up, redirects included, becomes a user error carrying the parsed
			// error text.
			if (status >= 300) {
				throw new UserException("Tradier:" + TradierXmlService.get().parseError(text), true);
			}
			return text;
		} catch (IOException e) {
			throw new UserException("Could not reach Tradier", e);
		}
	}

	private List<NameValuePair> createOrderArgs(String symbol, String side, double quantity, boolean preview) {
		List<NameValuePair> args = new ArrayList<>();
		args.add(new BasicNameValuePair("class", "equity"));
		args.add(new BasicNameValuePair("symbol", symbol));
		args.add(new BasicNameValuePair("side", side));
		// The quantity is cut to whole shares, so 12.7 becomes "12".
		args.add(new BasicNameValuePair("quantity", String.valueOf((long) quantity)));
		args.add(new BasicNameValuePair("type", "market"));
		args.add(new BasicNameValuePair("duration", "day"));
		if (preview) {
			args.add(new BasicNameValuePair("preview", "true"));
		}
		return args;
	}

	private String get(String path) {
		return call(new HttpGet(getApiUrl() + path));
	}

	private String getApiUrl() {
		return USE_SANDBOX ? "https://sandbox.tradier.com/v1/" : "https://api.tradier.com/v1/";
	}

	private String post(List<NameValuePair> args) {
		// All posts go to the orders path of the current account, so getPortName must already be
		// known.
		HttpPost post = new HttpPost(getApiUrl() + "accounts/" + getPortName() + "/orders");
		post.setEntity(new UrlEncodedFormEntity(args, java.nio.charset.StandardCharsets.UTF_8));
		return call(post);
	}

	/** opens the login in the browser and waits for the token */
	private class Authorize extends RestConnect<TradierService> {

		@Override
		protected JComponent createContent() {
			// The dialog's service is set here, before poll runs.
			service = TradierService.this;
			setTitle("Connect to Tradier");
			setPreferredSize(new ScaledDim(500, 200));
			// There is nothing to confirm; the connection completes through poll.
			okButton.setVisible(false);
			String url = getAuthUrl();
			// The address goes to the clipboard in case the browser does not open.
			ClipboardUtil.copyToClipboard(url);
			BrowserUtil.launch(url);
			poll();
			return new JLabel("<HTML>If your browser does not open by itself, the address is in your clipboard. "
					+ "Authorize us there; we connect as soon as Tradier tells us.");
		}

		@Override
		protected boolean run() {
			return false;
		}
	}
}
