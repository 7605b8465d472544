/*
 * Sends GET and PUT requests to a server through Apache HttpClient, adds the user's credentials
 * and auth flags to each query, and returns the reply body either as a string or parsed into an
 * EyeRecord. Calls pass from get, put, getAdmin and getHtml into connectBody, which builds the
 * full address with computeAddress and hands it to callConnect. callConnect executes the request,
 * turns status codes above 200 into exceptions and retries some of them through tryAgain with
 * growing sleeps. Running requests are kept in a synchronized set and in HttpRequestRegistry so
 * cancel can abort them. init must run before any call because it builds the client, and doClose
 * releases the clients and the pool.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.EncryptUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.TryAgainException;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.yaml.snakeyaml.util.UriEncoder;

/** communicate to some sort of server. */
public abstract class HttpConnectionService extends ConnectionService {

	/**
	 * On this status callConnect throws a UserException whose message is the trimmed response
	 * body, with its flag set to false.
	 */
	public static final int UNEXPECTED_USER_ERROR = 418;

	/** unexpected error in the server; designed really for testing */
	public static final int UNEXPECTED_ERROR = 417;
	/** an error that was expected to happen */
	public static final int EXPECTED_ERROR = 411;
	public static final int CANCELED = 412;
	/**
	 * On this status callConnect clears AuthService and throws LoginEx with the body as its
	 * message.
	 */
	public static final int LOGIN_ERROR = 410;

	/** service function issue */
	public static final int TIMEOUT_ERROR = 503;
	/**
	 * On this status callConnect sleeps and resends through tryAgain until attempts exceeds
	 * TRY_AGAIN_ATTEMPT_LIMIT, then throws TryAgainException.
	 */
	public static final int TRY_AGAIN_ERROR = 510;

	/** external provider gateway issue. Try again */
	public static final int BAD_GATEWAY = 502;
	/**
	 * One-shot flag shared by all instances: the next callConnect skips the not-UI-thread
	 * assertion and resets the flag to false.
	 */
	public static boolean SUPRESS_EVENT_THREAD_WARNING;
	/**
	 * attempts starts at 0 and is checked with ">", so a steady 510 reply is retried at attempts 0
	 * through 10 and throws at 11, which makes twelve requests in all.
	 */
	public static int TRY_AGAIN_ATTEMPT_LIMIT = 10;

	/**
	 * When true, callConnect keeps the direct client even for localhost paths while a proxy is
	 * set.
	 */
	public static boolean SKIP_PROXY;

	/**
	 * Reads args as alternating key and value, for example ("ticker", "X", "when", null) gives
	 * {ticker=X}, because a pair with a null value is dropped. Enums become their name, Dates are
	 * formatted with DateUtil.serverFormat and any other value uses toString. Keys must be
	 * Strings. An odd-length array throws on the last key, and a null array gives an empty map.
	 */
	public static Map<String, String> createParams(Object... args) {
		Map<String, String> params = new HashMap();
		if (args != null) {
			for (int i = 0; i < args.length; i += 2) {
				String key = (String) args[i];
				Object valueObj = args[i + 1];
				if (valueObj != null) {
					String value;
					if (valueObj instanceof Enum) {
						value = ((Enum) valueObj).name();
					} else if (valueObj instanceof Date) {
						value = DateUtil.serverFormat.format(valueObj);
					} else {
						value = valueObj.toString();
					}
					params.put(key, value);

				}
			}
		}
		return params;
	}

	public static HttpConnectionService get() {
		return ServiceUtil.requireService(HttpConnectionService.class);
	}

	public static String getAction(String path) {
		int pathStart = path.lastIndexOf("/") + 1;
		int pathEnd = path.indexOf("?");
		pathEnd = pathEnd == -1 ? path.length() : pathEnd;
		String save = path.substring(pathStart, pathEnd);
		// we know in general it is a get*, set*, update* format
		if (save.contains("update")) {
			int controlEnd = path.indexOf("Control");
			if (controlEnd != -1) {
				int controlStart = path.substring(0, controlEnd).lastIndexOf("/");
				String control = path.substring(controlStart + 1, controlEnd).toLowerCase();
				save = control + "-" + save;
			}
		}
		return save;
	}

	/**
	 * Requests now executing on any thread, guarded by synchronized(this). Each is added just
	 * before execute and removed in a finally, so cancel only aborts requests that are still
	 * running.
	 */
	private final Set<HttpRequestBase> current = new HashSet();;
	private CloseableHttpClient client;
	private CloseableHttpClient adhdClient;
	public HttpHost proxy;
	/**
	 * While true, callConnect throws Interupt on entry and addRequest logs a severe message.
	 */
	private boolean canceling;
	private PoolingHttpClientConnectionManager pool;
	/**
	 * location on the local disk to save data. Set on construction to the disk
	 */
	public String cachingDir;
	/** use a second client for proxy */
	private CloseableHttpClient proxyClient;
	public boolean doingBatchProcessing;

	public HttpConnectionService() {
		setGlobalService(true);
	}

	@Override
	public void cancel() {
		// Holding the lock keeps addRequest and removeRequest out while the set is aborted and
		// cleared.
		synchronized (this) {
			assert !canceling : "Should not be here again";
			canceling = true;
			for (HttpRequestBase base : current) {
				try {
					base.abort();
					HttpRequestRegistry.removeCall();
				} catch (Throwable e) {
					if (!ExceptionUtil.isInterupt(e)) {
						Log.severe("While canceling in " + getName() + ", we got", e);
					}
				}
			}
			current.clear();
		}
		// The flag is cleared by a task submitted to ServiceEnv instead of inline, so calls that
		// arrive before that task runs still see canceling and throw Interupt.
		ServiceEnv.submit(() -> canceling = false);

	}

	/**
	 * Builds a pooled client that uses the same timeout for connect, socket and connection lease,
	 * ignores cookies, allows 10 connections per route and 30 in total, and keeps each connection
	 * for at most one hour. The built client is stored in client. The builder is returned so init
	 * can build a proxy client from it. When replacingCurrent is false, an existing client is
	 * closed first. When it is true, the old client is left open.
	 */
	public HttpClientBuilder createClient(int timeoutMillis, boolean replacingCurrent) {
		if (this.client != null && !replacingCurrent) {
			try {
				Log.warning("Unexpectedly we have a current client, closing it");
				this.client.close();
			} catch (IOException e) {

			}
		}
		pool = new PoolingHttpClientConnectionManager(1, TimeUnit.HOURS);
		pool.setDefaultMaxPerRoute(10);
		HttpClientBuilder builder = HttpClientBuilder.create();
		RequestConfig requestConfig = RequestConfig.custom()//
				.setConnectionRequestTimeout(timeoutMillis)//
				.setConnectTimeout(timeoutMillis)//
				.setSocketTimeout(timeoutMillis)//
				.setConnectionRequestTimeout(timeoutMillis)//
				.setCookieSpec("ignoreCookies")//
				.build();
		builder.setConnectionManager(pool);
		builder.setDefaultRequestConfig(requestConfig);

		builder.setMaxConnPerRoute(10);
		builder.setMaxConnTotal(30);
		builder.setConnectionTimeToLive(1, TimeUnit.HOURS);
		builder.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
		client = builder.build();
		return builder;

	}

	@Override
	public EyeRecord get(String path, Map<String, String> args) {
		// The reply body is parsed into an EyeRecord by getYaml().loadRecord.
		return connect(path, null, Type.get, args);
	}

	public EyeRecord get(String path, Object... args) {
		return get(path, createParams(args));
	}

	/**
	 * Puts one of the two admin controller prefixes before function and returns the raw body
	 * without parsing it.
	 */
	public String getAdmin(boolean usePort, String function, Object... args) {
		return connectBody(getAdminPath(usePort) + function, null, Type.get, createParams(args));
	}

	public String getHtml(String path, Object... args) {
		return connectBody(path, null, Type.get, createParams(args));
	}

	/**
	 * Asks the server for a replacement id under the "replacement" key and resolves that id
	 * through TickerService.
	 */
	public final TickerService.Ticker lookupTickerFromPython(String ticker) {
		Log.config("Guessing " + ticker, "data.tickers");
		EyeRecord record = doLookupTickerFromPython(ticker);
		String id = (String) record.require("replacement");
		return TickerService.get().getTickerById(id);
	}

	@Override
	public EyeRecord put(String path, String content, Map<String, String> args) {
		return connect(path, content, Type.put, args);
	}

	/**
	 * Each flag is added only when it is set, so a flag that is off is left out of the query
	 * instead of being sent as "false".
	 */
	protected void addAuthSettings(Map<String, String> args) {
		AuthService auth = getAuthService();
		boolean superAdmin = auth.superAdminMode;
		if (superAdmin) {
			args.put("superAdminMode", "true");
		}
		boolean testMode = auth.useDebugData;
		if (testMode) {
			args.put("debug-data", "true");
		}
	}

	/**
	 * The request goes into both the instance set and the thread-keyed registry, so cancel can
	 * abort it, and so can HttpRequestRegistry.interupt on its thread.
	 */
	protected void addRequest(HttpRequestBase request) {
		synchronized (this) {
			if (canceling) {
				Log.severe("Should not be canceling right now!");
				assert false : "Should not be canceling, throws an exception in testing";
			}
			current.add(request);
			HttpRequestRegistry.addCall(request);
		}
	}

	protected final String callConnect(final String path, final String content, final Type type, final Map<String, String> args,
			int attempts) {
		assert !isCloseTriggered() : this + " should not be accessed if closed!";
		// the query holds the user name and password, so logs and messages show the path without it
		final String shownPath = StringUtil.getPrefix(path, "?");
		CloseableHttpClient client = this.client;
		// we only want to do it locally, and avoid world, secure
		if (proxy != null && !SKIP_PROXY) {
			if (path.contains("localhost") && !path.contains("World")) {
				Log.warning("Using Proxy Client");
				client = proxyClient;
			}
		}
		if (SUPRESS_EVENT_THREAD_WARNING) {
			// turn it back off
			SUPRESS_EVENT_THREAD_WARNING = false;
		} else {

			// in the normal case, a call on the UI thread means some bad synch could
			// happen
			assert ServiceEnv.assertNotUIThread();
		}
		if (Log.isConfig("server")) {
			Log.config("Request:" + path + "args:" + args, "server");
		}
		// Checked before any logging, saving or network work happens for this request.
		if (canceling) {
			Log.config("If I'm canceling all requests, I should not be adding a new one", "server");
			throw new Interupt();
		}
		// Snapshot taken before the request and compared in the catch below. If the context has
		// changed, a failure becomes an Interupt instead of a message to the user. This class
		// always returns 0.
		int hash = getContextHash();
		CloseableHttpResponse response = null;

		try {
			String save = getAction(path);

			ready();

			String conf;
			if (content != null) {
				conf = content;

			} else {
				conf = "No Content\n";
			}
			// A failed save is not fatal; the request text is written into the warning log
			// instead.
			try {
				Log.save(save + "_request.yyml.txt", conf, "server");
			} catch (Exception e) {
				Log.warning("Could not save last request", e);
				Log.warning("#######Begin Request ############\n" + conf + "\n############## End Request##########");
			}
			Log.fine(conf, "server");

			if (type == Type.get) {
				HttpGet httpget = new HttpGet(path);
				addRequest(httpget);
				StopWatch watch = new StopWatch("execute", false);
				assert !isCloseTriggered() : this + " should not be accessed if closed!";

				try {
					// The finally unregisters the GET whether execute returns or throws. A failed
					// GET has no socket retry and goes straight to the outer catch.
					response = client.execute(httpget);
				} finally {
					watch.report("response");
					removeRequest(httpget);
				}
			} else {
				HttpPut httpPut = new HttpPut(path);
				// StringEntity rejects null, so PUT callers must supply content, whereas a GET
				// with no content is only logged as "No Content".
				httpPut.setEntity(new StringEntity(content));
				addRequest(httpPut);
				try {
					HttpRequestRegistry.addCall(httpPut);

					assert !isCloseTriggered() : this + " should not be accessed if closed!";
					response = client.execute(httpPut);
				} catch (Throwable e) {
					if (e instanceof Interupt) {
						throw (Interupt) e;
					}
					if (!isProbablyCanceled(hash, httpPut)) {
						// Try again for one other case where we just got back the socket was closed.
						boolean isSocket = false;
						// Walks the cause chain, stopping at any Interupt, to look for a
						// SocketException. Only that case resends the PUT, and only once.
						for (Throwable t = e; t != null && !(t instanceof Interupt); t = t.getCause()) {
							if (t instanceof SocketException) {
								isSocket = true;
								break;
							}
						}
						if (isSocket) {
							Log.warning("Retrying due to socket exception:" + shownPath);
							try {
								if (response != null) {
									response.close();
								}
								assert !isCloseTriggered() : this + " should not be accessed if closed!";
								response = client.execute(httpPut);
							} catch (Exception newThrow) {
								if (isProbablyCanceled(hash, httpPut)) {
									// if the retry fails and we're canceled, throw an interupt
									throw new Interupt(newThrow);
								} else {
									throw newThrow;
								}
							}

						} else {

							// Interrupted IO is only logged at config level. Other failures are
							// reported through onThrowable as a UserException that names the path
							// without its query.
							if (e instanceof InterruptedIOException || e instanceof InterruptedException) {
								Log.config(e, "control.flow");
							} else {
								UserException ex = new UserException("While asking for " + shownPath, e);
								onThrowable(ex);
							}
						}
					} else {
						Log.config("Is probably canceled, so silently aborting", "server");
					}
					// Any failure that did not produce a response ends here as an Interupt; only a
					// successful socket retry goes on.
					if (response == null) {
						throw new Interupt(e);
					}
				} finally {
					removeRequest(httpPut);
				}
			}
			// The whole body is read as UTF-8 and trimmed before the status is checked, so the
			// error branches can use it as their message.
			String userMessage = EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")).trim();
			int statusCode = response.getStatusLine().getStatusCode();
			// Every status above 200 takes this path, including other 2xx codes.
			if (statusCode > 200) {
				if (statusCode == UNEXPECTED_ERROR) {
					throw new UserException("Sorry, the server took a nap, please try again in a minute...", false);
				}
				if (statusCode == EXPECTED_ERROR) {
					throw new UserException(userMessage, true);
				}
				if (statusCode == UNEXPECTED_USER_ERROR) {
					throw new UserException(userMessage, false);
				}
				// Retried while attempts is 3 or less, which is four retries. After that a
				// ConnectException goes to the outer catch, which shows the server-down message.
				if (statusCode == BAD_GATEWAY) {
					if (attempts > 3) {
						Log.warning("Got Bad GateWay");
						throw new ConnectException();
					}
					return tryAgain(path, content, type, args, attempts);
				}
				if (statusCode == TRY_AGAIN_ERROR) {
					if (attempts > TRY_AGAIN_ATTEMPT_LIMIT) {
						throw new TryAgainException(userMessage);
					}
					return tryAgain(path, content, type, args, attempts);
				}
				if (statusCode == LOGIN_ERROR) {
					AuthService.get().clear();
					Log.warning("Got 410 from server");
					throw new LoginEx(userMessage);
				}
				if (statusCode == 404) {
					throw new UserException("<HTML> We're very sorry, our server could not find the page you were looking for:"
							+ "<br>" + " path:" + shownPath + "<br>" + StringUtil.cutOff(userMessage, 300), false);
				}
				Log.warning(shownPath + " caused user exception:" + userMessage, "server");
				if (StringUtil.isEmpty(userMessage)) {
					userMessage = "status code:" + statusCode;
				}
				// If a header div appears after the start of the body, the HTML from that div
				// onward becomes the user message.
				int header = userMessage.indexOf("<div id=\"header\" class=\"block\">");
				if (header > 0) {
					throw new UserException("<HTML>" + userMessage.substring(header), false);
				}
				// Other HTML bodies are reduced to plain text with Jsoup for the warning log.
				if (userMessage.contains("<html>")) {

					try {
						userMessage = Jsoup.parse(userMessage).text();
					} catch (Throwable e) {
						// parsing can fail; fall back to an empty message
						userMessage = "";

					}
				}
				Log.warning("status code:" + statusCode + "\n" + userMessage);
				// Any status not handled above ends as a ConnectException. The outer catch turns
				// it into the server-down message.
				throw new ConnectException();
			}
			// On success the body is saved under the action name, for example
			// "updateX_response.yyml.txt".
			String responseFile = save + "_response.yyml.txt";
			Log.save(responseFile, userMessage, "server");

			String message = userMessage;
			return message;
		} catch (Throwable t) {
			// wrap on a try again or if we are canceled and the error is some grotty IO
			// exception, forget about it
			if (!canceling && hash == getContextHash()) {
				// For connection failures a server-down HTML message is fetched through
				// FetchService. If that fetch also fails, a generic message about reachability is
				// thrown instead.
				if (t instanceof ConnectException || t instanceof HttpHostConnectException || t instanceof UnknownHostException) {
					String message;
					try {
						message = FetchService.get().getDoc("http://download.stockapp.example/app-messages/server-down.html")
								.body().html();
					} catch (Throwable e) {
						// no internet, or a firewall blocks the traffic, we can't tell you
						throw new UserException(
								"Your internet connection cannot reach us. If you can browse to www.stockapp.example, then you might be having firewall issues",
								false);
					}
					Log.severe(getType() + " failed to connect to " + shownPath + "\n");
					throw new UserException("<HTML>" + message, false);
				}
				if (t instanceof UserException) {
					throw (UserException) t;
				}
				if (t instanceof Interupt) {
					throw (Interupt) t;
				}
				if (t instanceof OutOfMemoryError) {
					throw (OutOfMemoryError) t;
				}
				// if our direct connect times out
				UserException e = new UserException(
						"Sorry, we are having trouble connecting to our server.\n Path:" + shownPath, t);

				// Every other throwable, such as a socket timeout, is wrapped with the path
				// stripped of its query, so the credentials stay out of the message.
				throw e;
			} else
				throw new Interupt(t);
		} finally {
			// Closing the response is best effort; a failure is only logged, so it cannot replace
			// the result or the exception already thrown.
			try {
				if (response != null) {
					response.close();
				}
			} catch (Throwable e) {
				Log.config(e, "control.flow");
			}
		}
	}

	/**
	 * Writes userName, the encrypted password and the auth flags into the caller's args, then
	 * appends every entry as a query. The order follows HashMap iteration, so it is not fixed.
	 * Keys are not encoded. Values are URI-encoded, and then '&' and '=' are escaped. For example,
	 * a ticker value "A&B" is sent as "ticker=A%26B", so it cannot split into two parameters.
	 */
	protected String computeAddress(String path, Map<String, String> args) {
		args.put("userName", getUserName());
		args.put("password", EncryptUtil.encrypt(getPassword()));
		addAuthSettings(args);
		StringBuilder accum = new StringBuilder();
		accum.append(getAddress()).append(path);
		boolean first = true;

		for (Map.Entry<String, String> arg : args.entrySet()) {
			if (first) {
				accum.append("?");
				first = false;
			} else {
				accum.append("&");
			}
			accum.append(arg.getKey() + "=" + UriEncoder.encode(arg.getValue()).replace("&", "%26").replace("=", "%3D"));
		}
		String fullAddress = accum.toString();
		return fullAddress;
	}

	protected EyeRecord connect(String path, String content, Type type, Map<String, String> args) {
		String userMessage = connectBody(path, content, type, args);
		EyeRecord r = getYaml().loadRecord(userMessage);
		return r;

	}

	/**
	 * A null args is replaced by a new map because computeAddress writes into it. A missing user
	 * name or password throws LoginEx before any address is built or request is sent.
	 */
	protected String connectBody(String path, String content, Type type, Map<String, String> args) {
		assert StringUtil.notEmpty(getAddress());
		if (args == null) {
			args = new HashMap();
		}
		if (StringUtil.isEmpty(getUserName()) || StringUtil.isEmpty(getPassword())) {
			throw new LoginEx(null);
		} else {
			String fullAddress = computeAddress(path, args);
			// attempts starts at 0, so the first backoff in tryAgain is 500 ms.
			String userMessage = callConnect(fullAddress, content, type, args, 0);
			return userMessage;
		}

	}

	/**
	 * The clients and the pool are released after super.doClose. Any failure is only logged, so
	 * closing never throws from here.
	 */
	@Override
	protected void doClose() {
		assert !isClosed();
		super.doClose();
		try {
			if (client != null) {
				client.close();
				client = null;
			}
			if (adhdClient != null) {
				adhdClient.close();
				adhdClient = null;
			}
			if (pool != null) {
				pool.shutdown();
				pool = null;
			}
		} catch (Throwable t) {
			Log.config(t, "control.flow");
		}
	}

	/**
	 * Sets the one-shot flag so this lookup may run on the UI thread without tripping the
	 * assertion in callConnect.
	 */
	protected EyeRecord doLookupTickerFromPython(String ticker) {
		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		return get("PyAdminControl/lookupTicker", "ticker", ticker);
	}

	protected String getAdminPath(boolean useTow) {
		if (useTow) {

			return "AdminWorld/";

		} else {

			return "AdminContentControl/";
		}
	}

	/**
	 * get an id that only changes when something of interest is going so that
	 * errors can be quietly ignored
	 */
	protected int getContextHash() {
		// The value is only ever compared with itself in callConnect; while it stays constant,
		// only canceling decides whether an error is hidden.
		return 0;
	}

	@Override
	protected void init() {
		super.init();
		// 100,000,000 ms is about 27.8 hours, and it applies to connect, socket and
		// connection-lease waits alike.
		int timeout = 100000000;
		HttpClientBuilder builder = createClient(timeout, false);
		if (proxy != null) {
			// The proxy client is built from the same builder, so it shares the pool and the
			// request config of the direct client. proxy must be set before init for it to exist.
			proxyClient = builder.setProxy(proxy).build();
		}
		// The directory is created under the app's data folder and ends with "/", so file names
		// can be appended directly.
		cachingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/data").getAbsolutePath() + "/";

	}

	/**
	 * Returns false in this class, so every PUT failure is handled as a real error.
	 */
	protected boolean isProbablyCanceled(final int hash, HttpPut httpPut) {
		return false;
	}

	protected void removeRequest(HttpRequestBase request) {
		synchronized (this) {
			current.remove(request);
			HttpRequestRegistry.removeCall();
		}
	}

	protected String tryAgain(final String path, final String content, final Type type, final Map<String, String> args,
			int attempts) throws InterruptedException {
		try {
			// more time each time
			int sleep = (int) Math.pow(2, attempts) * 500;
			Thread.sleep(sleep);
		} catch (Throwable e) {
			Log.config("Canceled by someone else", e, "control.flow");
			throw new Interupt();
		}
		// Incremented after the sleep so the next callConnect checks its limits against the new
		// count.
		attempts++;
		return callConnect(path, content, type, args, attempts);
	}

	/**
	 * callConnect builds an HttpGet for get and an HttpPut for any other value.
	 */
	public static enum Type {
		put, get
	}
}
