// Stand-in for the Market Eyes server (ClientConnectionService.PLAY_URL), which is not available: a small HTTP server on
// the JDK's com.sun.net.httpserver that answers the request paths the client calls, in the client's own wire format
// (YAML records written and read by eye.transfer.EyeYaml, tables as the tab-separated blocks after them, the status
// codes HttpConnectionService reads: 410 for a refused sign-in, 411 for a user error, 418 for a failure).
// Accounts come from stubs/server-data/accounts.tsv; what the client saves is kept per account (StubStore). It is NOT a
// backtesting engine: where the real server evaluates a strategy it does the plainest honest computation
// (StubStrategy) over the small synthetic data set in stubs/server-data (StubMarket). Listens on 127.0.0.1:9080; the
// first argument or -Deye.stub.port changes the port, -Deye.stub.data the data directory, -Deye.stub.persist names a
// directory to keep the saved records in, -Deye.stub.batch the capture batch output (default <EqDir>/batch),
// -Deye.stub.tws=PORT starts the stand-in for IB's trading host (StubTws) on that port of the IPv6 loopback too.
package eye.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.EyeYaml;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.EncryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.text.StringEscapeUtils;

public class EyeServerStub {

	static final int DEFAULT_PORT = 9080;
	static final String[] ACCOUNT_KEYS = { "name", "label", "id", "description", "student", "professor", "institutional",
			"admin", "nagLesson", "brokerage", "tearSheet" };
	/** fields of an account that the account page may not change */
	static final List<String> FIXED_ACCOUNT_KEYS = List.of("id", "dataType", "name", "password", "student", "professor",
			"institutional", "admin", "courseKey", StubStore.OWNER);
	static final double START_CASH = 100000;
	/** the admin console's actions and what they answer */
	static final Map<String, String> ADMIN_ACTIONS = new LinkedHashMap<>();

	static {
		ADMIN_ACTIONS.put("help", "this list");
		ADMIN_ACTIONS.put("checkStatus", "the accounts, records, background backtests, client logs and data of the server;"
				+ " with account=NAME, of that account");
		ADMIN_ACTIONS.put("getStatusRecord", "the load of the server, as the batch jobs read it");
		ADMIN_ACTIONS.put("getTimeClock", "the build time of the server");
		ADMIN_ACTIONS.put("reportGC", "the memory the server uses");
	}

	private final StubStore store;
	private final StubMarket market;
	private final File batchDir;
	private final StubOutside outside;
	private final StubBrokers brokers;
	/** the portfolio reports made by PortfolioWorld/createSummaryReport, as report/<n>.html */
	private final Map<String, byte[]> reports = new HashMap<>();
	private HttpServer server;
	private ExecutorService executor;

	public EyeServerStub(File dataDir, File persistDir, File batchDir) throws IOException {
		market = new StubMarket(dataDir);
		store = new StubStore(dataDir, persistDir);
		this.batchDir = batchDir;
		brokers = new StubBrokers(store, market, dataDir);
		outside = new StubOutside(dataDir, market, brokers, store);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("eye.stub.port", DEFAULT_PORT);
		String persist = System.getProperty("eye.stub.persist");
		EyeServerStub stub = new EyeServerStub(new File(System.getProperty("eye.stub.data", "stubs/server-data")),
				persist == null ? null : new File(persist),
				new File(System.getProperty("eye.stub.batch", EyeConstants.getEqDir() + "batch")));
		stub.start(port);
		System.out.println("Market Eyes server stand-in listening on http://127.0.0.1:" + port + "/");
		Integer tws = Integer.getInteger("eye.stub.tws");
		if (tws != null) {
			stub.startTws(tws);
			System.out.println("TWS stand-in listening on [::1]:" + tws);
		}
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.start();
	}

	/** starts the stand-in for IB's trading host on the port of the IPv6 loopback, trading the IB account of the data */
	public void startTws(int port) throws IOException {
		new StubTws(brokers, market).start(port);
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	// ****************************************** transport

	/** one call of the client */
	static class Call {
		String user;
		String control;
		String action;
		Map<String, String> args = new HashMap<>();
		EyeRecord body;
		/** the body as sent */
		String text;

		String arg(String key) {
			return args.get(key);
		}

		Long id(String key) {
			String value = args.get(key);
			return value == null || value.isEmpty() || value.equals("null") ? null : Long.valueOf(value);
		}

		Date date(String key) {
			String value = args.get(key);
			return value == null ? null : DateUtil.parseServer(value);
		}

		EyeRecord requireBody() {
			if (body == null) {
				throw new UserError(control + "/" + action + " needs a record");
			}
			return body;
		}
	}

	/** a mistake of the user's request: status 411, the client shows the message as it is */
	static class UserError extends RuntimeException {
		UserError(String message) {
			super(message);
		}
	}

	/** a refused sign-in: status 410, the client asks the user to sign in again */
	static class LoginError extends RuntimeException {
		LoginError(String message) {
			super(message);
		}
	}

	/** the request is for a page the stand-in does not have */
	static class NotFound extends RuntimeException {
		NotFound(String path) {
			super(path);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer = null;
		byte[] file = null;
		// paths may come as //AccountControl/..., which java.net.URI would read as a host: split the raw text instead
		String target = exchange.getRequestURI().toString();
		int question = target.indexOf('?');
		String path = URLDecoder.decode(question == -1 ? target : target.substring(0, question), StandardCharsets.UTF_8).replaceAll("^/+", "");
		if (path.startsWith(StubOutside.PREFIX)) {
			outside.handle(exchange, path.substring(StubOutside.PREFIX.length()), question == -1 ? null : target.substring(question + 1));
			return;
		}
		try {
			if (path.startsWith("backtest/")) {
				file = capturedFile(path);
			} else if (path.startsWith("report/")) {
				file = reports.get(path);
				if (file == null) {
					throw new NotFound(path);
				}
			} else {
				Call call = new Call();
				parseQuery(question == -1 ? null : target.substring(question + 1), call.args);
				int slash = path.indexOf('/');
				call.control = slash == -1 ? path : path.substring(0, slash);
				call.action = slash == -1 ? "" : path.substring(slash + 1);
				String content = read(exchange);
				call.text = content;
				if (!content.isBlank() && !call.action.equals("importTradesForIB")) {
					call.body = new EyeYaml().loadRecord(content);
				}
				synchronized (store) {
					call.user = brokers.isOpen(call) ? call.arg("userName")
							: call.control.equals("RestControl") ? restUser(call.arg("key")) : signIn(call.arg("userName"), call.arg("password"));
					Object result = dispatch(call);
					answer = result instanceof EyeRecord ? new EyeYaml().dumpRecord((EyeRecord) result) : (String) result;
				}
			}
		} catch (NotFound e) {
			status = 404;
			answer = "The Market Eyes server stand-in has no page " + e.getMessage();
		} catch (LoginError e) {
			status = HttpConnectionService.LOGIN_ERROR;
			answer = e.getMessage();
		} catch (UserError e) {
			status = HttpConnectionService.EXPECTED_ERROR;
			answer = e.getMessage();
		} catch (Throwable e) {
			e.printStackTrace();
			status = HttpConnectionService.UNEXPECTED_USER_ERROR;
			answer = "The Market Eyes server stand-in could not answer " + path + ": " + e;
		}
		System.out.println(status + " " + exchange.getRequestMethod() + " " + path);
		byte[] bytes = file != null ? file : answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", file == null
				? answer.startsWith("<html>") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8"
				: path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void parseQuery(String query, Map<String, String> args) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				// the client escapes with snakeyaml's UriEncoder, so a '+' is never a space
				args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
	}

	static String read(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		// the client's StringEntity sends ISO-8859-1 unless it says otherwise
		Charset charset = StandardCharsets.ISO_8859_1;
		if (type != null && type.contains("charset=")) {
			charset = Charset.forName(type.substring(type.indexOf("charset=") + 8).trim());
		}
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return new String(bytes.toByteArray(), charset);
		}
	}

	/** the signed in account; the client sends EncryptUtil.encrypt of the password, so we compare the same way */
	private String signIn(String user, String password) {
		EyeRecord account = user == null ? null : store.account(user);
		if (account == null || password == null || !EncryptUtil.encrypt((String) account.get("password")).equals(password)) {
			throw new LoginError("Your user name or password is not correct");
		}
		return user;
	}

	/** the account of a published address's key, EncryptUtil.encrypt of "name#password" as PublishMenu makes it */
	private String restUser(String key) {
		for (EyeRecord account : store.accounts.values()) {
			if (EncryptUtil.encrypt(account.getName() + "#" + account.get("password")).equals(key)) {
				return account.getName();
			}
		}
		throw new LoginError("The key of this address is not of an account of the server");
	}

	/**
	 * RestControl/get, the address Publish for Rest API puts on the clipboard, for a third party: the screener
	 * (EncryptUtil.encrypt of "id#type") run as of the date (today, or as 2000-1-21), its tickers one a line; with
	 * metadata=true first the screener's label and the date screened, then the columns of the screen and each ticker's
	 * values under them, tab-separated.
	 */
	private String rest(Call call) {
		if (!call.action.equals("get")) {
			throw new NotFound(call.control + "/" + call.action);
		}
		EyeRecord screener = null;
		for (EyeRecord r : store.records.values()) {
			if (EncryptUtil.encrypt(r.getId() + "#" + r.getDataType()).equals(call.arg("screener")) && store.canSee(call.user, r)) {
				screener = r;
			}
		}
		if (screener == null) {
			throw new UserError("There is no screener of this address in the account");
		}
		Date date = "today".equals(call.arg("date")) ? new Date() : call.date("date");
		EyeTable tickers = strategy(call.user, screener).screen(date, null);
		StringBuilder answer = new StringBuilder();
		boolean metadata = "true".equals(call.arg("metadata"));
		if (metadata) {
			answer.append(screener.getLabel()).append('\n').append(DateUtil.serverFormat.format(market.date(market.dayOnOrBefore(date))))
					.append('\n').append(String.join("\t", tickers.getColumnNames())).append('\n');
		}
		for (int i = 0; i < tickers.getRowCount(); i++) {
			List<String> row = new ArrayList<>();
			for (int c = 0; c < tickers.getColumnCount(); c++) {
				row.add(String.valueOf(tickers.getValueAt(i, c)));
			}
			answer.append(metadata ? String.join("\t", row) : tickers.getValueAt(i, "Ticker")).append('\n');
		}
		return answer.toString();
	}

	/**
	 * What the capture batch job wrote for a screener (summary.html, report-*.html, chart-*.jpg, ...):
	 * backtest/<id>/<file> is <batch dir>/<run name>/<id>/<file>, the newest of the runs.
	 */
	private byte[] capturedFile(String path) throws IOException {
		String[] parts = path.split("/");
		File found = null;
		File[] runs = batchDir.listFiles(File::isDirectory);
		if (parts.length == 3 && runs != null) {
			for (File run : runs) {
				File file = new File(new File(run, parts[1]), parts[2]);
				if (file.isFile() && (found == null || file.lastModified() > found.lastModified())) {
					found = file;
				}
			}
		}
		if (found == null) {
			throw new NotFound(path);
		}
		return Files.readAllBytes(found.toPath());
	}

	// ****************************************** paths

	private Object dispatch(Call call) {
		Object result;
		switch (call.control) {
		case "TickerControl":
			if (!call.action.equals("getTickers")) {
				throw new NotFound(call.control + "/" + call.action);
			}
			return new EyeRecord(market.createTickerTable());
		case "PositionControl":
			return positions(call);
		case "BrokerageControl":
		case "TradeKingControl":
			return brokers.answer(call);
		case "BackgroundControl":
			return background(call);
		case "AdminControl":
			return admin(call);
		case "CustomPropControl":
			return customProp(call);
		case "AdminContentControl":
			if (!call.action.equals("findFormulaUses")) {
				return adminAction(call);
			}
			return formulaUses(call.user, call.id("id"));
		case "AdminWorld":
			return adminAction(call);
		case "RestControl":
			return rest(call);
		case "AccountControl":
			result = account(call);
			break;
		case "CourseControl":
			result = course(call);
			break;
		case "PlayControl":
			if (!call.action.equals("getRecord")) {
				throw new NotFound(call.control + "/" + call.action);
			}
			return store.require(call.user, call.id("id"));
		default:
			if (call.control.equalsIgnoreCase("PortfolioWorld")) {
				return portfolio(call);
			}
			if (!call.control.endsWith("Control")) {
				throw new NotFound(call.control + "/" + call.action);
			}
			result = null;
		}
		if (result == null && call.control.equals("FormulaControl") && call.action.equals("addGroupDescription")) {
			result = addGroupDescription(call);
		}
		return result != null ? result : records(call);
	}

	private EyeRecord ok(String message) {
		EyeRecord r = new EyeRecord();
		r.set("message", message);
		return r;
	}

	/** the account record the client reads: name, label, id, description, student, professor, ..., tearSheet */
	private EyeRecord accountRecord(String user) {
		EyeRecord account = store.account(user);
		EyeRecord r = new EyeRecord();
		for (String key : ACCOUNT_KEYS) {
			r.set(key, account.get(key));
		}
		// and what the account page saved
		for (Map.Entry<String, Object> entry : account.getEntries()) {
			if (!entry.getKey().equals("password") && !entry.getKey().equals("courseKey")) {
				r.set(entry.getKey(), entry.getValue());
			}
		}
		// an account record belongs to its own account
		r.set(StubStore.OWNER, user);
		r.setType(EyeType.account.name());
		return r;
	}

	private Object account(Call call) {
		EyeRecord account = store.account(call.user);
		switch (call.action) {
		case "websiteLogin":
			return "<html><body>The web site is not part of the Market Eyes server stand-in.</body></html>";
		case "load":
			return accountRecord(call.user);
		case "save":
			for (Map.Entry<String, Object> entry : call.requireBody().getEntries()) {
				if (!FIXED_ACCOUNT_KEYS.contains(entry.getKey())) {
					Object value = entry.getValue();
					// a chosen tear sheet travels as a ref; the account keeps its id
					account.set(entry.getKey(), value instanceof EyeData && entry.getKey().equals("tearSheet")
							? ((EyeData) value).getLong("id") : value);
				}
			}
			store.saveAccount(call.user);
			return accountRecord(call.user);
		case "getHome": {
			EyeRecord home = new EyeRecord(store.home(call.user));
			if ("true".equals(call.arg("needsProps"))) {
				EyeTable props = new EyeTable(EyeConstants.PER_USER_PROPS_KEY);
				props.addColumns("Label:String, Name:String, Replaced:String, Description:String, Unit:String, Keywords:String,"
						+ " Classifications:String, Time Code:String, Institutional?:Boolean, Frequency%:Float");
				home.add(props);
			}
			return home;
		}
		case "stopNaggingLesson":
			account.set("nagLesson", false);
			store.saveAccount(call.user);
			return ok("stopped");
		case "remoteLog": {
			System.out.println("client log of " + call.user + ":\n" + (call.body == null ? "" : call.body.toYaml()));
			// kept with the account's data for the admin's checkStatus
			List<Object> logs = store.data(call.user).get("clientLogs");
			if (logs == null) {
				logs = new ArrayList<>();
				store.data(call.user).set("clientLogs", logs);
			}
			logs.add(call.requireBody().get("clientError"));
			store.saveData(call.user);
			return ok("logged");
		}
		case "rename": {
			// the new name replaces the item's own name; its groups stay
			EyeRecord r = store.requireOwn(call.user, call.requireBody().getLong("id"));
			String newLabel = call.body.get("newLabel");
			int group = r.getLabel().lastIndexOf(':');
			r.setLabel(group == -1 || newLabel.contains(":") ? newLabel : r.getLabel().substring(0, group + 1) + newLabel);
			store.save(r);
			return r;
		}
		case "renameGroup":
			for (EyeRecord r : refs(call, true)) {
				String[] path = r.getLabel().split(" *: *");
				for (int i = 0; i < path.length; i++) {
					if (path[i].equals(call.body.get("original")) && (i == path.length - 1 || !Boolean.TRUE.equals(call.body.getBoolean("leaf")))) {
						path[i] = call.body.get("replacement");
					}
				}
				r.setLabel(String.join(":", path));
				store.save(r);
			}
			return ok("renamed");
		case "deleteGroup":
			for (EyeRecord r : refs(call, true)) {
				store.delete(call.user, r.getId());
			}
			return ok("deleted");
		case "copyGroup":
			for (EyeRecord r : refs(call, false)) {
				store.copy(call.user, r, call.user.equals(r.get(StubStore.OWNER)) ? r.getLabel() + " (copy)" : r.getLabel());
			}
			return ok("copied");
		case "moveGroup": {
			// Move To Different Account: the items become the target account's
			String target = call.requireBody().get("target");
			if (target == null || store.account(target) == null) {
				throw new UserError("There is no account " + target);
			}
			for (EyeRecord r : refs(call, true)) {
				r.set(StubStore.OWNER, target);
				store.save(r);
			}
			return ok("moved to " + target);
		}
		case "importObject": {
			EyeRecord r = store.copy(call.user, call.requireBody(), call.body.getLabel());
			r.setType(call.arg("dataType"));
			store.save(r);
			return r;
		}
		case "getAvailableRecords": {
			if (EyeType.account.name().equals(call.arg("dataType"))) {
				return accountListings(call);
			}
			EyeTable table = new EyeTable("listings");
			table.addColumns("id:Long, label:String, owner:String, description:String");
			for (EyeRecord r : store.records.values()) {
				if (r.getDataType().equals(call.arg("dataType"))) {
					table.addRow(r.getId(), StubStore.clean(r.getLabel()), r.get(StubStore.OWNER), StubStore.clean(r.getDescription()));
				}
			}
			return new EyeRecord(table);
		}
		case "addAccount": {
			requireAdmin(call);
			EyeRecord added = new EyeRecord();
			for (String key : ACCOUNT_KEYS) {
				added.set(key, call.requireBody().get(key));
			}
			added.set("password", call.body.get("password"));
			// after the highest, as a deleted account leaves a gap
			added.setId(store.accounts.values().stream().mapToLong(EyeRecord::getId).max().orElse(0) + 1);
			store.accounts.put(added.getName(), added);
			return ok("added " + added.getName());
		}
		case "replaceCat":
			// Rename Category: the category (a group, or the name, of a label) becomes the replacement in every record's label
			requireAdmin(call);
			for (EyeRecord r : store.records.values()) {
				List<String> path = Arrays.asList(r.getLabel().split(" *: *"));
				if (Collections.replaceAll(path, call.requireBody().get("current"), call.body.get("rename"))) {
					r.setLabel(String.join(":", path));
					store.save(r);
				}
			}
			return ok("renamed");
		case "deleteAccount": {
			// Delete User: the account goes with its records, data and background tasks
			requireAdmin(call);
			EyeRecord deleted = null;
			for (EyeRecord r : store.accounts.values()) {
				if (r.getId().equals(call.id("accountId"))) {
					deleted = r;
				}
			}
			if (deleted == null) {
				throw new UserError("There is no account " + call.arg("accountId"));
			}
			for (EyeRecord r : store.owned(deleted.getName())) {
				store.remove(r.getId());
			}
			store.accounts.remove(deleted.getName());
			store.accountData.remove(deleted.getName());
			store.tasks.remove(deleted.getName());
			return ok("deleted " + deleted.getName());
		}
		case "resetDB":
			throw new UserError(call.action + " is not available on the server stand-in");
		default:
			return null;
		}
	}

	private void requireAdmin(Call call) {
		if (!Boolean.TRUE.equals(store.account(call.user).getBoolean("admin"))) {
			throw new UserError("Only administrators may do that");
		}
	}

	/** the admin console's table of the accounts, one row each, with the records each keeps; the first column stays in view */
	private EyeRecord accountListings(Call call) {
		requireAdmin(call);
		EyeTable listings = new EyeTable("listings");
		listings.addColumns("label:String, name:String, account id:Long, description:String, student:Boolean, professor:Boolean,"
				+ " admin:Boolean, records:Integer");
		for (EyeRecord account : store.accounts.values()) {
			listings.addRow(account.getLabel(), account.getName(), account.getId(), account.getDescription(), account.get("student"),
					account.get("professor"), account.get("admin"), store.owned(account.getName()).size());
		}
		return new EyeRecord(listings);
	}

	/** the records named by the body's typed-refs: [type, id, label] each */
	private List<EyeRecord> refs(Call call, boolean own) {
		List<EyeRecord> list = new ArrayList<>();
		List<List> refs = call.requireBody().get("typed-refs");
		for (List ref : refs) {
			Long id = ((Number) ref.get(1)).longValue();
			list.add(own ? store.requireOwn(call.user, id) : store.require(call.user, id));
		}
		return list;
	}

	/** the description of a group lives in the formula "Template:<group>" */
	private EyeRecord addGroupDescription(Call call) {
		Long id = call.requireBody().getLong("id");
		EyeRecord r = id == null ? store.create(call.user, EyeType.macro, call.body.getLabel()) : store.requireOwn(call.user, id);
		r.setDescription(call.body.getDescription());
		store.save(r);
		return r;
	}

	// ****************************************** records of the pages (<dataPath>Control/)

	private EyeRecord records(Call call) {
		String dataPath = call.control.substring(0, call.control.length() - "Control".length());
		switch (call.action) {
		case "load":
			if (dataPath.equals("Holding")) {
				return holding(call.user);
			}
			return withCourseTables(copy(store.require(call.user, call.id("id"))), call.user);
		case "save":
			return save(call, dataPath);
		case "update": {
			EyeRecord request = call.requireBody();
			if (dataPath.equals("Holding")) {
				return holding(call.user);
			}
			if (dataPath.equals("Course")) {
				return withCourseTables(copy(store.require(call.user, request.getId())), call.user);
			}
			EyeRecord r = new EyeRecord();
			r.setId(request.getId());
			if (dataPath.equals("StockPick") || dataPath.equals("TradingModel")) {
				r.add(stockChart(call.user, request));
				return r;
			}
			r.add(strategy(call.user, request).screen(date(request, "filter-date"), date(request, "score-date")));
			String updateType = call.arg("updateType");
			if (updateType != null && updateType.contains("backtest")) {
				backtest(call.user, request, r);
			}
			return r;
		}
		case "backtest": {
			EyeRecord r = new EyeRecord();
			r.setId(call.requireBody().getId());
			backtest(call.user, call.body, r);
			return r;
		}
		case "backtestAsOf": {
			EyeRecord r = copy(store.require(call.user, call.id("id")));
			Date from = call.date("date");
			strategy(call.user, r).backtest(from == null ? market.date(0) : from, market.date(market.days.length - 1), r);
			return r;
		}
		case "screenAsOf": {
			EyeRecord stored = store.require(call.user, call.id("id"));
			EyeRecord r = new EyeRecord(strategy(call.user, stored).screen(call.date("date"), null));
			r.setId(stored.getId());
			return r;
		}
		case "delete":
		case "deleteItem":
			store.delete(call.user, call.id("id"));
			return ok("deleted");
		case "getNote": {
			EyeRecord r = new EyeRecord();
			r.set("note", notes(call.user).get(call.arg("tickerId")));
			return r;
		}
		case "saveNote":
			notes(call.user).set(call.arg("tickerId"), call.requireBody().get("note"));
			store.saveData(call.user);
			return ok("saved");
		case "processSignal":
			return processSignal(call);
		case "loadFromTradingModel": {
			// a stock pick's chosen trading model: its rules on the pick's ticker, and the chart of them there over all the data
			EyeRecord model = copy(store.require(call.user, call.id("tradingModelId")));
			int t = market.find(call.arg("ticker"));
			model.set("security", t == -1 ? call.arg("ticker") : market.ids.get(t));
			model.set("viewBegin", market.date(0));
			model.set("viewEnd", market.date(market.days.length - 1));
			EyeRecord r = new EyeRecord(stockChart(call.user, model));
			r.set("security", model.get("security"));
			r.set("strategy", model.get("strategy"));
			return r;
		}
		case "loadTearSheet":
			return new EyeRecord(tearSheet(call.arg("tickerId"), call.date("date")));
		case "joinCourse":
			return store.join(call.user, call.arg("key"));
		case "getCourses": {
			EyeTable courses = new EyeTable("courses");
			courses.addColumns("name:String, label:String, description:String");
			for (EyeRecord r : store.records.values()) {
				if (EyeType.course.name().equals(r.getDataType()) && Boolean.TRUE.equals(r.getBoolean("public"))) {
					courses.addRow(r.get("key"), StubStore.clean(r.getLabel()), StubStore.clean(r.getDescription()));
				}
			}
			return new EyeRecord(courses);
		}
		case "saveMacro": {
			EyeRecord r = store.copy(call.user, call.requireBody(), call.requireBody().getLabel());
			r.setType(EyeType.macro.name());
			store.save(r);
			return r;
		}
		case "updateRank": {
			EyeRecord r = store.requireOwn(call.user, call.id("id"));
			r.set("rank", call.id("rank"));
			store.save(r);
			return ok("ranked");
		}
		case "ensureWatchlist": {
			EyeRecord r = null;
			for (EyeRecord own : store.owned(call.user)) {
				if (EyeType.watchlist.name().equals(own.getDataType()) && own.getLabel().equals(call.requireBody().getLabel())) {
					r = own;
				}
			}
			if (r == null) {
				r = store.create(call.user, EyeType.watchlist, call.requireBody().getLabel());
			}
			r.set("whitelist", call.body.get("tickers"));
			store.save(r);
			return r;
		}
		default:
			throw new NotFound(call.control + "/" + call.action);
		}
	}

	private EyeRecord save(Call call, String dataPath) {
		EyeRecord body = call.requireBody();
		if (dataPath.equals("Holding")) {
			return body;
		}
		Long id = body.getId();
		EyeRecord r;
		if (id == null) {
			String type = body.getDataType();
			r = store.create(call.user, type == null ? EyeType.pickFilter : EyeType.valueOf(type), body.getLabel());
		} else {
			r = store.requireOwn(call.user, id);
		}
		for (Map.Entry<String, Object> entry : body.getEntries()) {
			// the portfolios of a report (folios) are chosen anew for each report, and are not refs the explorer lists
			if (!entry.getKey().equals("id") && !entry.getKey().equals(StubStore.OWNER) && !entry.getKey().equals("folios")) {
				r.set(entry.getKey(), entry.getValue());
			}
		}
		store.save(r);
		if (EyeType.watchlist.name().equals(r.getDataType())) {
			// the client saves a watchlist to update it: the answer carries its tickers as of its date (today if none)
			EyeRecord answer = copy(r);
			answer.add(strategy(call.user, r).screen(date(r, "as-of-date"), null));
			return answer;
		}
		return r;
	}

	private static Date date(EyeData request, String key) {
		Object value = request.get(key);
		return value == null ? null : DateUtil.toDate(value);
	}

	/** the backtest tables over the request's backtest range (default: all the data) */
	private void backtest(String user, EyeRecord request, EyeRecord into) {
		Date begin = date(request, "backtestBegin");
		Date end = date(request, "backtestEnd");
		strategy(user, request).backtest(begin == null ? market.date(0) : begin,
				end == null ? market.date(market.days.length - 1) : end, into);
	}

	/** the strategy of the record, with the saved formulas the user may import */
	private StubStrategy strategy(String user, EyeData record) {
		return new StubStrategy(market, record, id -> store.require(user, id));
	}

	private EyeRecord copy(EyeRecord r) {
		return new EyeYaml().loadRecord(new EyeYaml().dumpRecord(r));
	}

	private EyeData notes(String user) {
		EyeRecord data = store.data(user);
		return data.get("notes");
	}

	/**
	 * A signal on a watchlist's ticker. buy (whitelist, enterShort) puts it on the handpicked list and records it bought,
	 * sell (exitShort) takes it off; userSell takes a handpicked one off and blacklists one its screeners picked, neverBuy
	 * blacklists it. The client updates its map itself when there is no message; a userSell tells it which list changed.
	 */
	private EyeRecord processSignal(Call call) {
		EyeRecord watchlist = store.requireOwn(call.user, call.id("watchlistId"));
		List<Object> tickers = list(watchlist, "whitelist");
		List<Object> bought = list(watchlist, "bought");
		List<Object> blacklist = list(watchlist, "blacklist");
		String signal = call.arg("signal");
		String tickerId = call.arg("tickerId");
		String message = null;
		bought.remove(tickerId);
		switch (signal) {
		case "buy":
		case "whitelist":
		case "enterShort":
			if (!tickers.contains(tickerId)) {
				tickers.add(tickerId);
			}
			bought.add(tickerId);
			blacklist.remove(tickerId);
			break;
		case "userSell":
			if (tickers.remove(tickerId)) {
				message = call.arg("tickerLabel") + " was taken off the whitelist of " + watchlist.getLabel();
			} else {
				blacklist.add(tickerId);
				message = call.arg("tickerLabel") + " is now blacklisted on " + watchlist.getLabel();
			}
			break;
		case "neverBuy":
			tickers.remove(tickerId);
			blacklist.add(tickerId);
			break;
		default:
			tickers.remove(tickerId);
		}
		store.save(watchlist);
		return ok(message);
	}

	private static List<Object> list(EyeRecord r, String key) {
		List<Object> list = r.get(key);
		if (list == null) {
			list = new ArrayList<>();
			r.set(key, list);
		}
		return list;
	}

	/** the chart of a stock pick or trading model: its security traded by its rules over its view range */
	private EyeTable stockChart(String user, EyeRecord request) {
		String security = request.get("security");
		int t = security == null ? -1 : market.find(security);
		if (t == -1) {
			throw new UserError("The stand-in server's data set has no ticker " + security);
		}
		String benchmark = request.get("benchmark");
		int alternative = benchmark == null || benchmark.equals("$") || benchmark.equals("_cash") ? -1 : market.find(benchmark);
		return strategy(user, request).stockChart("viewGraph", t, alternative, date(request, "viewBegin"), date(request, "viewEnd"));
	}

	/**
	 * one row: the ticker's listing and its price and valuation on the date, as the detail variables (p-detail_x) of the
	 * tear sheet, which the client's TearSheetService lists
	 */
	private EyeTable tearSheet(String tickerId, Date date) {
		int t = market.find(tickerId);
		if (t == -1) {
			throw new UserError("The stand-in server's data set has no ticker " + tickerId);
		}
		int day = market.dayOnOrBefore(date);
		StubStrategy values = new StubStrategy(market, new EyeRecord());
		EyeTable table = new EyeTable("tearSheet");
		table.addColumns(("TickerId:String, Company:String, Sector:String, Industry:String, Date:DateOnly, Close:Float,"
				+ " MarketCap:Float, PE:Float, EPS:Float, DividendYield:Float, Beta:Float").replace(" ", " p-detail_"));
		table.addRow(market.ids.get(t), market.info(t, "Company"), market.info(t, "Sector"), market.info(t, "Industry"),
				market.date(day), values.prop("Close", t, day), values.prop("MarketCap", t, day), values.prop("PE", t, day),
				values.prop("EPS", t, day), values.prop("DividendYield", t, day), values.prop("Beta", t, day));
		return table;
	}

	/**
	 * The home page: the map of the tickers on the account's watchlists (with their three month return) and positions
	 * (with their return since bought), and the list of background backtests.
	 */
	private EyeRecord holding(String user) {
		EyeTable map = new EyeTable("tickers");
		// action: the signal of the row (held or signalled bought: hold; handpicked on a watchlist: buy); Watchlist: the id
		// of the row's watchlist, 0 for the positions, which have no watchlist record here; score_from: the start of the score;
		// PickId: the row's stock pick, 0 as the stand-in keeps none; position-type: of a position (BOUGHT, SHORTING, ...)
		map.addColumns("TickerId:String, Ticker:String, score:Float, Close:Float, MarketCap:Float, Watchlist_Label:String, action:String,"
				+ " Watchlist:Long, score_from:DateOnly, PickId:Long, position-type:String");
		EyeTable positions = store.data(user).get("positions");
		List<Object> held = new ArrayList<>();
		for (int i = 0; positions != null && i < positions.getRowCount(); i++) {
			held.add(positions.getValueAt(i, 0));
		}
		int last = market.days.length - 1;
		StubStrategy values = new StubStrategy(market, new EyeRecord());
		for (EyeRecord r : store.owned(user)) {
			List<Object> tickers = r.get("whitelist");
			List<Object> bought = r.get("bought");
			if (EyeType.watchlist.name().equals(r.getDataType()) && tickers != null) {
				for (Object id : tickers) {
					int t = market.find(String.valueOf(id));
					if (t != -1) {
						map.addRow(market.ids.get(t), market.symbol(t), (market.close[t][last] / market.close[t][Math.max(0, last - 63)] - 1) * 100,
								market.close[t][last], values.prop("MarketCap", t, last), StubStore.clean(r.getLabel()),
								held.contains(market.ids.get(t)) || bought != null && bought.contains(id) ? "hold" : "buy", r.getId(), market.date(Math.max(0, last - 63)), 0L, null);
					}
				}
			}
		}
		if (positions != null) {
			for (int i = 0; i < positions.getRowCount(); i++) {
				int t = market.find((String) positions.getValueAt(i, 0));
				double cost = positions.getDouble(i, positions.findColumn("avgCost"));
				if (t != -1) {
					map.addRow(market.ids.get(t), market.symbol(t), (market.close[t][last] / cost - 1) * 100, market.close[t][last],
							values.prop("MarketCap", t, last), "My positions", "hold", 0L, positions.getValueAt(i, positions.findColumn("start")), 0L,
							positions.getValueAt(i, positions.findColumn("type")));
				}
			}
		}
		EyeRecord home = new EyeRecord(map);
		home.setType(EyeType.holding.name());
		home.setLabel(store.account(user).getLabel());
		home.set(StubStore.OWNER, user);
		home.add(backtestTable(user));
		return home;
	}

	// ****************************************** positions, background tasks, admin

	private EyeRecord positions(Call call) {
		EyeRecord data = store.data(call.user);
		switch (call.action) {
		case "loadPositions": {
			EyeTable positions = data.get("positions");
			if (positions == null) {
				positions = new EyeTable("positions");
				positions.addColumns("TickerId:String, shares:Float, avgCost:Float, start:DateOnly, brokerage:String, type:String");
			}
			return new EyeRecord(positions);
		}
		case "savePositions":
			for (Map.Entry<String, Object> entry : call.requireBody().getEntries()) {
				if (entry.getValue() instanceof EyeTable) {
					EyeTable table = (EyeTable) entry.getValue();
					table.setName("positions");
					data.set("positions", table);
				}
			}
			store.saveData(call.user);
			return ok("saved");
		case "getOrders": {
			EyeTable orders = data.get("orders");
			if (orders == null) {
				orders = ordersTable(new ArrayList<>());
			}
			return new EyeRecord(orders);
		}
		case "clearPositions":
			data.remove("positions");
			store.saveData(call.user);
			return ok("cleared");
		default:
			throw new NotFound(call.control + "/" + call.action);
		}
	}

	private EyeTable backtestTable(String user) {
		EyeTable table = new EyeTable(EyeConstants.BACKTEST_TABLE_NAME);
		table.addColumns("status:String, label:String, started:DateTime");
		EyeData errors = new EyeData();
		for (EyeRecord task : store.tasks(user).values()) {
			table.addRow(task.get("status"), task.getLabel(), task.get("started"));
			if (task.get("error") != null) {
				errors.set(task.getLabel(), task.get("error"));
			}
		}
		table.set("errors", errors);
		return table;
	}

	/** background backtests run at once; their answers wait until the client loads them */
	private EyeRecord background(Call call) {
		Map<String, EyeRecord> tasks = store.tasks(call.user);
		switch (call.action) {
		case "addTask": {
			EyeRecord request = call.requireBody();
			EyeRecord task = new EyeRecord();
			task.setLabel(request.getLabel());
			Object started = request.get("date-started");
			task.set("started", started instanceof Date ? started : new Date());
			try {
				EyeRecord response = copy(request);
				response.set(StubStore.OWNER, call.user);
				backtest(call.user, request, response);
				task.set("response", response);
				task.set("status", "ready");
			} catch (UserError e) {
				task.set("status", "error");
				task.set("error", e.getMessage());
			}
			tasks.put(task.getLabel(), task);
			return ok("added");
		}
		case "loadBacktestTable":
			return new EyeRecord(backtestTable(call.user));
		case "loadResponse": {
			EyeRecord task = tasks.get(call.arg("label"));
			if (task == null || task.get("response") == null) {
				throw new UserError("There is no finished backtest " + call.arg("label"));
			}
			return task.get("response");
		}
		case "removeTask":
			tasks.remove(call.arg("task"));
			return ok("removed");
		case "clearAll":
			tasks.clear();
			return ok("cleared");
		default:
			throw new NotFound(call.control + "/" + call.action);
		}
	}

	/**
	 * The 1-year treasury yield (percent), oldest first (FinanceUtil.ensureTreasury turns it around): the monthly rates
	 * from before the first trading day, so a report over all the data finds a rate before its start, then each trading day.
	 */
	private EyeRecord treasury() {
		EyeTable table = new EyeTable("table");
		table.addColumns("date:Date, value:Float");
		for (int i = 0; i < market.rates.getRowCount() && ((Date) market.rates.getValueAt(i, 0)).getTime() < market.days[0]; i++) {
			table.addRow(market.rates.getValueAt(i, 0), market.rates.getDouble(i, 1));
		}
		for (int day = 0; day < market.days.length; day++) {
			table.addRow(market.date(day), market.rate(day));
		}
		return new EyeRecord(table);
	}

	/** a macro series (Fred_<code>, Fred_Retro_<code>, Qd_<code>): the data set has one, the treasury yield, for each */
	private EyeRecord customProp(Call call) {
		if (!call.action.equals("getMeta") && !call.action.equals("retrieve")) {
			throw new NotFound(call.control + "/" + call.action);
		}
		String name = call.arg(call.action.equals("getMeta") ? "name" : "key");
		if (name == null || !name.startsWith("Fred_") && !name.startsWith("Qd_")) {
			throw new UserError("The server stand-in has no data for " + name);
		}
		if (call.action.equals("retrieve")) {
			return treasury();
		}
		// what FredWorker shows on the property
		EyeRecord r = new EyeRecord();
		String code = name.substring(name.lastIndexOf('_') + 1);
		r.setName(code);
		r.setLabel(code + " (stand-in series)");
		r.setDescription("The server stand-in answers " + code + " with its synthetic monthly 1-year treasury yield, in percent.");
		return r;
	}

	/** the records the user can see that import the formula (a prop Import_<id> or an import op -<id>_) */
	private EyeRecord formulaUses(String user, Long id) {
		EyeTable table = new EyeTable("macro-uses");
		table.addColumns("id:Long, label:String, type:String, owner:String");
		for (EyeRecord r : store.records.values()) {
			String yaml = new EyeYaml().dumpRecord(r);
			if (store.canSee(user, r) && !r.getId().equals(id) && (yaml.matches("(?s).*Import_" + id + "\\b.*") || yaml.contains("-" + id + "_"))) {
				table.addRow(r.getId(), StubStore.clean(r.getLabel()), r.getDataType(), r.get(StubStore.OWNER));
			}
		}
		return new EyeRecord(table);
	}

	private Object admin(Call call) {
		switch (call.action) {
		case "checkStatus":
			return status(call.arg("account"));
		case "getStatusRecord": {
			// StatusService throttles batch jobs on cpu_usage (percent) and is_slow: the stand-in's own CPU load
			EyeRecord r = new EyeRecord();
			r.set("status", "ok");
			double cpu = ((com.sun.management.OperatingSystemMXBean) java.lang.management.ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
			r.set("cpu_usage", Math.max(0d, cpu) * 100);
			r.set("is_slow", false);
			return r;
		}
		case "getTimeClock":
			// the stand-in is built with the client, so its build time is the client's
			return EyeInfo.getTimeClock();
		case "reportGC": {
			Runtime runtime = Runtime.getRuntime();
			return "used memory " + (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024) + " MB";
		}
		default:
			throw new NotFound(call.control + "/" + call.action);
		}
	}

	/** the admin console's actions (AdminContentControl/ and AdminWorld/): help lists them, the others are AdminControl's */
	private Object adminAction(Call call) {
		requireAdmin(call);
		if (call.action.equals("help")) {
			StringBuilder help = new StringBuilder("<html><body><h3>Admin actions of the Market Eyes server stand-in</h3>");
			ADMIN_ACTIONS.forEach((action, what) -> help.append("<b>").append(action).append("</b>: ").append(what).append("<br>"));
			return help.append("</body></html>").toString();
		}
		if (!ADMIN_ACTIONS.containsKey(call.action)) {
			throw new UserError("The server stand-in has no admin action " + call.action + ", help lists them");
		}
		return admin(call);
	}

	/** the state of the server, or with an account name of that account: its records by type, tasks, positions and client logs */
	private String status(String account) {
		Map<String, Integer> types = new TreeMap<>();
		int tasks = 0;
		int logs = 0;
		String last = null;
		StringBuilder status = new StringBuilder("<html><body><h3>Market Eyes server stand-in</h3>");
		if (account == null) {
			status.append(store.accounts.size()).append(" accounts, ").append(market.size()).append(" tickers, prices ")
					.append(DateUtil.serverFormat.format(market.date(0))).append(" to ")
					.append(DateUtil.serverFormat.format(market.date(market.days.length - 1))).append("<br>");
			store.records.values().forEach(r -> types.merge(r.getDataType(), 1, Integer::sum));
			for (Map<String, EyeRecord> own : store.tasks.values()) {
				tasks += own.size();
			}
			for (EyeRecord data : store.accountData.values()) {
				logs += data.get("clientLogs") == null ? 0 : ((List<?>) data.get("clientLogs")).size();
			}
		} else {
			EyeRecord r = store.account(account);
			if (r == null) {
				throw new UserError("There is no account " + account);
			}
			EyeTable positions = store.data(account).get("positions");
			status.append(account).append(": ").append(r.getLabel()).append(Boolean.TRUE.equals(r.getBoolean("admin")) ? ", admin" : "")
					.append(Boolean.TRUE.equals(r.getBoolean("professor")) ? ", professor" : "")
					.append(Boolean.TRUE.equals(r.getBoolean("student")) ? ", student" : "").append(", ")
					.append(positions == null ? 0 : positions.getRowCount()).append(" positions<br>");
			store.owned(account).forEach(own -> types.merge(own.getDataType(), 1, Integer::sum));
			tasks = store.tasks(account).size();
			List<?> clientLogs = store.data(account).get("clientLogs");
			logs = clientLogs == null ? 0 : clientLogs.size();
			last = logs == 0 ? null : (String) clientLogs.get(logs - 1);
		}
		status.append(types.values().stream().mapToInt(Integer::intValue).sum()).append(" records ").append(types).append(", ")
				.append(tasks).append(" background backtests, ").append(logs).append(" client log entries");
		if (last != null) {
			status.append("<br>the last:<pre>").append(StringEscapeUtils.escapeHtml4(last)).append("</pre>");
		}
		return status.append("</body></html>").toString();
	}

	// ****************************************** courses

	// a course's homework has "master-course" (the course's id); a student's work on it is the student's own copy with
	// "master-homework" (the homework's id) and no master-course, as HomeworkFilterPage.isStudent tells them apart

	private EyeRecord course(Call call) {
		switch (call.action) {
		case "createCourse": {
			if (store.findCourse(call.arg("name")) != null) {
				EyeRecord taken = new EyeRecord();
				taken.set("course-message", "The course code " + call.arg("name") + " is taken, choose another");
				return taken;
			}
			EyeRecord course = store.create(call.user, EyeType.course, call.arg("name"));
			course.set("course-name", call.arg("name"));
			course.set("key", call.arg("name"));
			course.set("members", new ArrayList<>());
			store.save(course);
			return withCourseTables(copy(course), call.user);
		}
		case "getHomeworks": {
			EyeRecord course = store.require(call.user, call.id("courseId"));
			return new EyeRecord(gradeTable(course));
		}
		case "getHomeworksForImport": {
			EyeTable listings = new EyeTable("listings");
			listings.addColumns("label:String, description:String, owner:String, id:Long, type:String");
			for (EyeRecord r : store.records.values()) {
				if (EyeType.homework.name().equals(r.getDataType()) && r.get("master-homework") == null && store.canSee(call.user, r)) {
					listings.addRow(StubStore.clean(r.getLabel()), StubStore.clean(r.getDescription()), r.get(StubStore.OWNER), r.getId(),
							r.getDataType());
				}
			}
			return new EyeRecord(listings);
		}
		case "importHomework": {
			EyeRecord course = store.requireOwn(call.user, call.id("courseId"));
			EyeRecord source = store.require(call.user, call.id("homeworkId"));
			EyeRecord homework = store.copy(call.user, source, source.getLabel());
			homework.set("master-course", course.getId());
			store.save(homework);
			return homework;
		}
		case "removeMember": {
			EyeRecord course = store.requireOwn(call.user, call.id("courseId"));
			List members = course.get("members");
			members.remove(call.arg("studentAccount"));
			for (EyeRecord r : new ArrayList<>(store.owned(call.arg("studentAccount")))) {
				if (course.equals(store.courseOf(r))) {
					store.remove(r.getId());
				}
			}
			store.save(course);
			return ok("removed");
		}
		case "deleteItem": {
			// the professor resets a student's work on a homework of the course (CourseView's reset dialog)
			EyeRecord work = store.require(call.user, call.id("id"));
			EyeRecord course = store.courseOf(work);
			if (work.get("master-homework") == null || course == null || !call.user.equals(course.get(StubStore.OWNER))) {
				return null;
			}
			store.remove(work.getId());
			return ok("deleted");
		}
		case "workOnHomework": {
			// the student works on a copy of the homework of their own
			EyeRecord homework = store.require(call.user, call.id("homeworkId"));
			EyeRecord work = work(call.user, homework);
			if (work == null) {
				work = store.copy(call.user, homework, homework.getLabel());
				work.set("master-homework", homework.getId());
				work.remove("master-course");
				store.save(work);
			}
			return work;
		}
		default:
			return null;
		}
	}

	/** the account's own work on the homework, or null */
	private EyeRecord work(String user, EyeRecord homework) {
		for (EyeRecord own : store.owned(user)) {
			if (homework.getId().equals(own.getLong("master-homework"))) {
				return own;
			}
		}
		return null;
	}

	/** the homeworks of the course (not the students' work on them) */
	private List<EyeRecord> homeworks(EyeRecord course) {
		List<EyeRecord> homeworks = new ArrayList<>();
		for (EyeRecord r : store.records.values()) {
			if (EyeType.homework.name().equals(r.getDataType()) && course.getId().equals(r.getLong("master-course"))) {
				homeworks.add(r);
			}
		}
		return homeworks;
	}

	/**
	 * A course as its page reads it: the list of its homeworks (for a student with the state of their work on each:
	 * not started, in process, complete), and for its professor the tables of its students and their grades.
	 */
	private EyeRecord withCourseTables(EyeRecord r, String user) {
		if (!EyeType.course.name().equals(r.getDataType())) {
			return r;
		}
		// all but its professor take the course, as the client's course page browses it (the tutorial is open to everyone)
		boolean student = !user.equals(r.get(StubStore.OWNER));
		EyeTable list = new EyeTable("homeworks");
		list.addColumns(student ? "label:String, description:String, id:Long, homework status:String"
				: "label:String, description:String, id:Long");
		for (EyeRecord homework : homeworks(r)) {
			if (student) {
				EyeRecord work = work(user, homework);
				list.addRow(StubStore.clean(homework.getLabel()), StubStore.clean(homework.getDescription()), homework.getId(),
						work == null ? "not started" : submitted(work) ? "complete" : "in process");
			} else {
				list.addRow(StubStore.clean(homework.getLabel()), StubStore.clean(homework.getDescription()), homework.getId());
			}
		}
		r.add(list);
		if (user.equals(r.get(StubStore.OWNER))) {
			EyeTable students = new EyeTable("student-table");
			students.addColumns("owner:String, label:String, email:String");
			List<String> members = r.get("members");
			for (String member : members) {
				EyeRecord account = store.account(member);
				students.addRow(member, account == null ? member : account.getLabel(), "");
			}
			r.add(students);
			r.add(gradeTable(r));
		}
		return r;
	}

	/** submitted work has a submission date after the client's 1/1/1990 default */
	private static boolean submitted(EyeRecord work) {
		Object submitted = work.get("meta-homework-submitted");
		return submitted != null && DateUtil.getYear(DateUtil.toDate(submitted)) > 1990;
	}

	/**
	 * per student: for each homework of the course a "<homework>" column with the student's work on it (a ref, empty until
	 * started) and a "<homework> grade" column (NaN until submitted)
	 */
	private EyeTable gradeTable(EyeRecord course) {
		List<EyeRecord> homeworks = homeworks(course);
		EyeTable table = new EyeTable("grade-table");
		table.addColumns("owner:String, label:String, email:String");
		for (EyeRecord homework : homeworks) {
			table.addColumn(StubStore.clean(homework.getLabel()), EyeType.homework);
			table.addColumn(StubStore.clean(homework.getLabel()) + " grade", EyeType.Float);
		}
		List<String> members = course.get("members");
		for (String member : members) {
			List<Object> row = new ArrayList<>();
			EyeRecord account = store.account(member);
			row.add(member);
			row.add(account == null ? member : account.getLabel());
			row.add("");
			for (EyeRecord homework : homeworks) {
				EyeRecord work = work(member, homework);
				row.add(work == null ? null : work.getId());
				row.add(work != null && submitted(work) && work.get("meta-homework-grade") instanceof Number
						? ((Number) work.get("meta-homework-grade")).doubleValue() : Double.NaN);
			}
			table.addRow(row.toArray());
		}
		return table;
	}

	/**
	 * PortfolioWorld/retrieveCourseOverview: for each student of the body's student-table, the simulator portfolio to
	 * evaluate (one whose label contains the course's folio key if there is one, else any of theirs; id -1 if none)
	 * with its value at the last close and its return on the start cash.
	 */
	private EyeRecord courseOverview(Call call) {
		EyeTable students = call.requireBody().get("student-table");
		String key = call.body.get("meta-class-folio-key");
		EyeTable table = new EyeTable("course-overview");
		table.addColumns("label:String, owner:String, portfolio:String, id:Long, value:Float, return:Float");
		int last = market.days.length - 1;
		for (int i = 0; i < students.getRowCount(); i++) {
			String student = (String) students.getValueAt(i, "owner");
			EyeRecord chosen = null;
			for (EyeRecord r : store.records.values()) {
				if (EyeType.portfolio.name().equals(r.getDataType()) && store.isMember(student, r)
						&& (chosen == null || key != null && !key.isEmpty() && r.getLabel().contains(key))) {
					chosen = r;
				}
			}
			if (chosen == null) {
				table.addRow(students.getValueAt(i, "label"), student, "", -1L, Double.NaN, Double.NaN);
			} else {
				double value = portfolioValue(chosen.get("orders"), last);
				table.addRow(students.getValueAt(i, "label"), student, chosen.getLabel(), chosen.getId(), value,
						(value / START_CASH - 1) * 100);
			}
		}
		return new EyeRecord(table);
	}

	// ****************************************** simulator portfolios (PortfolioWorld/)

	private EyeRecord portfolio(Call call) {
		EyeRecord data = store.data(call.user);
		switch (call.action) {
		case "getOpenPrice": {
			int t = market.find(call.arg("tickerId"));
			if (t == -1) {
				throw new UserError("The stand-in server's data set has no ticker " + call.arg("tickerId"));
			}
			Date date = call.date("date");
			EyeRecord r = new EyeRecord();
			r.set("openPrice", market.open[t][date == null ? market.days.length - 1 : market.dayOnOrAfter(date)]);
			return r;
		}
		case "retrieveAll": {
			EyeTable table = new EyeTable("portfolios");
			table.addColumns("label:String, secret-code:String, id:Long, cash:Float");
			for (EyeRecord r : store.records.values()) {
				if (EyeType.portfolio.name().equals(r.getDataType()) && store.isMember(call.user, r)) {
					table.addRow(r.getLabel(), r.get("secret-code"), r.getId(), r.get("cash"));
				}
			}
			EyeRecord all = new EyeRecord(table);
			// the label of the portfolio in use, which SimLoginDialog names
			EyeRecord active = activePortfolio(call.user, false);
			all.set("activePortfolio", active == null ? null : active.getLabel());
			return all;
		}
		case "create": {
			EyeRecord r = store.create(call.user, EyeType.portfolio, call.arg("label"));
			r.set("secret-code", Long.toString(Math.abs(EncryptUtil.encrypt(call.user + r.getId()).hashCode()), 36) + r.getId());
			r.set("cash", START_CASH);
			r.set("members", new ArrayList<>(List.of(call.user)));
			r.set("orders", new ArrayList<>());
			store.save(r);
			data.set("activePortfolio", r.getId());
			store.saveData(call.user);
			return portfolioRecord(r);
		}
		case "setActive": {
			EyeRecord r = null;
			for (EyeRecord candidate : store.records.values()) {
				if (EyeType.portfolio.name().equals(candidate.getDataType()) && call.arg("code").equals(candidate.get("secret-code"))) {
					r = candidate;
				}
			}
			if (r == null) {
				throw new UserError("There is no portfolio with the key " + call.arg("code"));
			}
			List<String> members = r.get("members");
			if (!members.contains(call.user)) {
				members.add(call.user);
				store.save(r);
			}
			data.set("activePortfolio", r.getId());
			store.saveData(call.user);
			return portfolioRecord(r);
		}
		case "hasPortfolio": {
			EyeRecord r = new EyeRecord();
			r.set("result", activePortfolio(call.user, false) != null);
			return r;
		}
		case "loadPortfolio":
		case "update":
			return portfolioRecord(activePortfolio(call.user, true));
		case "browsePortfolio": {
			EyeRecord r = store.records.get(call.id("id"));
			if (r == null || !EyeType.portfolio.name().equals(r.getDataType())) {
				throw new UserError("There is no portfolio " + call.arg("id"));
			}
			EyeRecord browsed = portfolioRecord(r);
			// the professor's grade of it (saveGrade), once graded
			if (r.get("grade") != null) {
				browsed.set("grade", r.get("grade"));
			}
			return browsed;
		}
		case "deleteOrder":
		case "updateOrders": {
			// orders are matched by their order-id: a deleted one gives back its change of cash, an updated one takes its
			// place with its new change (the client sends a trade's as NaN) and keeps its portfolio
			EyeRecord r = activePortfolio(call.user, true);
			List<EyeData> orders = r.get("orders");
			List<EyeData> updates = call.body == null ? List.of() : orders(call.body);
			double cash = ((Number) r.get("cash")).doubleValue();
			for (int i = orders.size() - 1; i >= 0; i--) {
				EyeData old = orders.get(i);
				String id = old.get("order-id").toString();
				EyeData update = updates.stream().filter(order -> order.get("order-id").toString().equals(id)).findFirst().orElse(null);
				if (update != null || id.equals(call.arg("orderId"))) {
					cash -= ((Number) old.get("available-change")).doubleValue();
					orders.remove(i);
				}
				if (update != null) {
					update.set("portfolio", old.get("portfolio"));
					update.set("available-change", cashChange(update, old));
					cash += (Double) update.get("available-change");
					orders.add(i, update);
				}
			}
			r.set("cash", cash);
			store.save(r);
			return ok("changed");
		}
		case "getNote":
		case "saveNote":
			return records(call);
		case "retrieveCourseOverview":
			return courseOverview(call);
		case "save": {
			// the portfolio page's settings (report choices, ignore cash, outlawed stocks) are kept with the portfolio
			EyeRecord r = reportPortfolio(call.user, call.requireBody().getId());
			for (Map.Entry<String, Object> entry : call.body.getEntries()) {
				if (!PORTFOLIO_KEYS.contains(entry.getKey()) && !entry.getKey().equals("folios") && !(entry.getValue() instanceof EyeTable)) {
					r.set(entry.getKey(), entry.getValue());
				}
			}
			store.save(r);
			return portfolioRecord(r);
		}
		case "createSummaryReport":
			return summaryReport(call);
		case "saveGrade": {
			EyeRecord r = store.records.get(call.id("portId"));
			r.set("grade", Double.valueOf(call.arg("grade")));
			store.save(r);
			return ok("graded");
		}
		case "requestOverview":
			return new EyeRecord(overviewTable(activePortfolio(call.user, true)));
		case "importTradesForIB":
			return brokers.importTradesForIB(activePortfolio(call.user, true), call.text);
		case "retrieveTrades":
			return new EyeRecord(ordersTable(activePortfolio(call.user, true).get("orders")));
		case "addOrders": {
			EyeRecord r = activePortfolio(call.user, true);
			List<EyeData> orders = r.get("orders");
			long next = 1;
			for (EyeData order : orders) {
				next = Math.max(next, order.getLong("order-id") + 1);
			}
			for (EyeData order : orders(call.requireBody())) {
				order.set("order-id", next++);
				orders.add(order);
			}
			if (call.body.get("buyingPower") instanceof Number) {
				r.set("cash", ((Number) call.body.get("buyingPower")).doubleValue());
			}
			store.save(r);
			return ok("added");
		}
		case "clear": {
			EyeRecord r = activePortfolio(call.user, true);
			r.set("orders", new ArrayList<>());
			r.set("cash", START_CASH);
			store.save(r);
			return ok("cleared");
		}
		case "leave":
		case "delete": {
			EyeRecord r = activePortfolio(call.user, true);
			List<String> members = r.get("members");
			members.remove(call.user);
			if (call.action.equals("delete") || members.isEmpty()) {
				store.remove(r.getId());
			} else {
				store.save(r);
			}
			data.remove("activePortfolio");
			store.saveData(call.user);
			return ok(call.action.equals("delete") ? "deleted" : "left");
		}
		default:
			throw new UserError("PortfolioWorld/" + call.action + " is not available on the server stand-in");
		}
	}

	/** the fields of a portfolio that only the simulator changes */
	static final List<String> PORTFOLIO_KEYS = List.of("id", "dataType", "label", "secret-code", "cash", "members", "orders",
			"grade", StubStore.OWNER);

	/** a portfolio the user may report on: one of theirs, or of a student in a course of theirs */
	private EyeRecord reportPortfolio(String user, Long id) {
		EyeRecord r = id == null ? null : store.records.get(id);
		boolean portfolio = r != null && EyeType.portfolio.name().equals(r.getDataType());
		boolean allowed = portfolio && store.isMember(user, r);
		for (EyeRecord course : portfolio ? store.owned(user) : List.<EyeRecord>of()) {
			if (EyeType.course.name().equals(course.getDataType())) {
				for (Object student : (List<?>) course.get("members")) {
					allowed |= store.isMember((String) student, r);
				}
			}
		}
		if (!allowed) {
			throw new UserError("There is no portfolio " + id + " in your account or your courses");
		}
		return r;
	}

	/**
	 * PortfolioWorld/createSummaryReport: a table of the chosen portfolios (folios) and benchmarks (meta-report-tickers)
	 * over the report's range (meta-eval-start-date up to, not including, meta-eval-end-date), with the columns whose
	 * meta-report-has-... box is checked, computed from the orders and the closes of the data set. It is served as
	 * report/<n>.html at the server address the client sent (equities-lab-client-url), which the client opens.
	 */
	private EyeRecord summaryReport(Call call) {
		EyeRecord request = call.requireBody();
		Date start = date(request, "meta-eval-start-date");
		Date end = date(request, "meta-eval-end-date");
		int first = start == null ? 0 : market.dayOnOrAfter(start);
		int last = Math.max(first, end == null ? market.days.length - 1 : market.dayOnOrBefore(new Date(end.getTime() - 1)));
		String[] keys = { "value", "returns-1w", "returns-1m", "returns-ytd", "returns-total", "returns-annual", "std-dev",
				"max-drawdown", "num-trades" };
		String[] heads = { "Value", "1W", "1M", "YTD", "Gain/Loss", "Annualized Gain/Loss", "Standard Deviation", "Max Drawdown",
				"Number of Trades" };
		StringBuilder html = new StringBuilder("<html><head><title>Portfolio Report</title></head><body><h2>Portfolio Report</h2><p>"
				+ DateUtil.serverFormat.format(market.date(first)) + " to " + DateUtil.serverFormat.format(market.date(last))
				+ " (closes of the stand-in server's data set)</p><table border=1 cellpadding=4><tr><th>Name</th>");
		for (int k = 0; k < keys.length; k++) {
			if (Boolean.TRUE.equals(request.get("meta-report-has-" + keys[k]))) {
				html.append("<th>").append(heads[k]).append("</th>");
			}
		}
		html.append("</tr>");
		// the year to date is from the last close of the year before
		int yearStart = market.dayOnOrBefore(new Date(DateUtil.parseServer(DateUtil.getYear(market.date(last)) + "-01-01").getTime() - 1));
		List<Object> folios = request.get("folios");
		List<Object> tickers = request.get("meta-report-tickers");
		List<Object> items = new ArrayList<>(folios == null ? List.of() : folios);
		int folioCount = items.size();
		items.addAll(tickers == null ? List.of() : tickers);
		for (int i = 0; i < items.size(); i++) {
			boolean folio = i < folioCount;
			Object item = items.get(i);
			EyeRecord portfolio = folio ? reportPortfolio(call.user, ((Number) item).longValue()) : null;
			int t = folio ? -1 : market.find(String.valueOf(item));
			if (!folio && t == -1) {
				throw new UserError("The stand-in server's data set has no ticker " + item);
			}
			double[] values = new double[last + 1];
			for (int day = first; day <= last; day++) {
				values[day] = folio ? portfolioValue(portfolio.get("orders"), day) : market.close[t][day];
			}
			double sum = 0;
			double squares = 0;
			double peak = values[first];
			double drawdown = 0;
			for (int day = first + 1; day <= last; day++) {
				double change = values[day] / values[day - 1] - 1;
				sum += change;
				squares += change * change;
				peak = Math.max(peak, values[day]);
				drawdown = Math.max(drawdown, 1 - values[day] / peak);
			}
			int n = Math.max(1, last - first);
			double total = values[last] / values[first] - 1;
			double years = Math.max(1, market.days[last] - market.days[first]) / (365.25 * 24 * 3600 * 1000);
			Object[] cells = { String.format("%,.2f", values[last]), percent(values, last, Math.max(first, last - 5)),
					percent(values, last, Math.max(first, last - 21)), percent(values, last, Math.max(first, yearStart)),
					String.format("%.2f%%", total * 100), String.format("%.2f%%", (Math.pow(1 + total, 1 / years) - 1) * 100),
					String.format("%.2f%%", Math.sqrt(Math.max(0, squares / n - (sum / n) * (sum / n))) * 100),
					String.format("%.2f%%", drawdown * 100), folio ? ((List<?>) portfolio.get("orders")).size() : "" };
			html.append("<tr><td>").append(folio ? portfolio.getLabel() : market.info(t, "Company") + " (" + market.symbol(t) + ")")
					.append("</td>");
			for (int k = 0; k < keys.length; k++) {
				if (Boolean.TRUE.equals(request.get("meta-report-has-" + keys[k]))) {
					html.append("<td>").append(cells[k]).append("</td>");
				}
			}
			html.append("</tr>");
		}
		String path = "report/" + (reports.size() + 1) + ".html";
		reports.put(path, html.append("</table></body></html>").toString().getBytes(StandardCharsets.UTF_8));
		EyeRecord r = new EyeRecord();
		String address = request.get("equities-lab-client-url");
		r.set("url", (address.endsWith("/") ? address : address + "/") + path);
		return r;
	}

	private static String percent(double[] values, int last, int from) {
		return String.format("%.2f%%", (values[last] / values[from] - 1) * 100);
	}

	/** the rows of the order tables of the record, each as keyed data */
	private static List<EyeData> orders(EyeRecord record) {
		List<EyeData> orders = new ArrayList<>();
		for (Map.Entry<String, Object> entry : record.getEntries()) {
			if (entry.getValue() instanceof EyeTable) {
				EyeTable table = (EyeTable) entry.getValue();
				for (int i = 0; i < table.getRowCount(); i++) {
					EyeData order = new EyeData();
					for (int c = 0; c < table.getColumnCount(); c++) {
						order.set(table.getColumnName(c), table.getValueAt(i, c));
					}
					orders.add(order);
				}
			}
		}
		return orders;
	}

	/**
	 * the change of cash of an updated order, as StockOrder.ensureBuyingPower reckons it: a deposit's or withdrawal's as
	 * sent, a buy's or short's the cost, a sale's the proceeds, a cover's the gain on the average cost its old change implies
	 */
	private static double cashChange(EyeData order, EyeData old) {
		if (order.get("order-type").equals("CASH")) {
			return ((Number) order.get("available-change")).doubleValue();
		}
		double shares = Math.abs(((Number) order.get("shares")).doubleValue());
		double price = ((Number) order.get("price")).doubleValue();
		switch ((String) order.get("order-type")) {
		case "SOLD":
			return shares * price;
		case "COVERED": {
			double oldShares = Math.abs(((Number) old.get("shares")).doubleValue());
			double cost = ((Number) old.get("price")).doubleValue() + ((Number) old.get("available-change")).doubleValue() / oldShares;
			return shares * (cost - price);
		}
		default:
			return -shares * price;
		}
	}

	private EyeRecord activePortfolio(String user, boolean required) {
		Long id = store.data(user).getLong("activePortfolio");
		EyeRecord r = id == null ? null : store.records.get(id);
		if (r == null && required) {
			throw new UserError("You have no simulator portfolio yet");
		}
		return r;
	}

	private EyeTable ordersTable(List<EyeData> orders) {
		EyeTable table = new EyeTable("orders");
		table.addColumns("order-id:Long, order-type:String, ticker-id:String, shares:Float, price:Float, date:DateOnly,"
				+ " portfolio:String, available-change:Float, is-pending:Boolean");
		for (EyeData order : orders) {
			List<Object> row = new ArrayList<>();
			for (String column : table.getColumnNames()) {
				row.add(order.get(column));
			}
			table.addRow(row.toArray());
		}
		return table;
	}

	/**
	 * The portfolio as SimBrokerageService loads it: label, secret-code, id, cash, and its trade table (one row per
	 * ticker: the shares held now at their average cost, valued at the last close; "still holding" while shares remain).
	 */
	/** the overview of a simulator portfolio: name, members, buying power */
	private EyeTable overviewTable(EyeRecord portfolio) {
		EyeTable overview = new EyeTable("overview");
		overview.addColumns("Name:String, Members:StringList, Buying Power:Price");
		overview.addRow(portfolio.getLabel(), new ArrayList<>((List<String>) portfolio.get("members")), portfolio.get("cash"));
		return overview;
	}

	private EyeRecord portfolioRecord(EyeRecord portfolio) {
		EyeRecord r = new EyeRecord();
		r.setId(portfolio.getId());
		r.setLabel(portfolio.getLabel());
		r.set("secret-code", portfolio.get("secret-code"));
		r.set("cash", portfolio.get("cash"));
		// and the settings its page saved (PortfolioWorld/save): the report's choices, ignore cash, outlawed stocks
		for (Map.Entry<String, Object> entry : portfolio.getEntries()) {
			if (entry.getKey().startsWith("meta-")) {
				r.set(entry.getKey(), entry.getValue());
			}
		}
		EyeTable trades = new EyeTable("tradeTable");
		trades.addColumns("TickerId:String, Shares:Float, Start_Type:String, End_Type:String, Start_Date:Date, End_Date:Date,"
				+ " Start_Price:Float, End_Price:Float, PositionSize:Float, start-value:Float, end-value:Float, score:Float, Ticker:String,"
				+ " Trading_Days:Integer");
		Map<String, double[]> held = new LinkedHashMap<>();
		Map<String, Date> since = new HashMap<>();
		for (EyeData order : (List<EyeData>) portfolio.get("orders")) {
			String id = order.get("ticker-id");
			double shares = ((Number) order.get("shares")).doubleValue();
			double price = ((Number) order.get("price")).doubleValue();
			double[] position = held.computeIfAbsent(id, k -> new double[2]);
			if (shares > 0) {
				position[1] = (position[0] * position[1] + shares * price) / (position[0] + shares);
			}
			position[0] += shares;
			since.putIfAbsent(id, DateUtil.toDate(order.get("date")));
		}
		int last = market.days.length - 1;
		double invested = 0;
		double value = 0;
		for (Map.Entry<String, double[]> entry : held.entrySet()) {
			double shares = entry.getValue()[0];
			double cost = entry.getValue()[1];
			int t = market.find(entry.getKey());
			if (shares == 0 || t == -1) {
				continue;
			}
			double price = market.close[t][last];
			trades.addRow(entry.getKey(), shares, "ENTER", "still holding", since.get(entry.getKey()), DateUtil.getPureDate(), cost, price,
					shares * price, shares * cost, shares * price, (price / cost - 1) * 100, market.symbol(t),
					last - market.dayOnOrAfter(since.get(entry.getKey())));
			invested += shares * cost;
			value += shares * price;
		}
		r.add(trades);
		// the portfolio summary of the portfolio page: its overview and what it holds
		r.add(overviewTable(portfolio));
		EyeTable summary = new EyeTable("summaryTable");
		summary.addColumns("Positions:Integer, Invested:Price, Market Value:Price, Cash:Price, Total Value:Price");
		double cash = ((Number) portfolio.get("cash")).doubleValue();
		summary.addRow(trades.getRowCount(), invested, value, cash, cash + value);
		r.add(summary);
		r.add(ordersTable(portfolio.get("orders")));
		r.add(portfolioChart(portfolio.get("orders")));
		r.set(StubStore.OWNER, portfolio.get(StubStore.OWNER));
		return r;
	}

	/** the daily growth of the portfolio's value (cash and shares at the close) since its first order, against SPY */
	private EyeTable portfolioChart(List<EyeData> orders) {
		int last = market.days.length - 1;
		int first = last - 1;
		for (EyeData order : orders) {
			first = Math.min(first, market.dayOnOrAfter(DateUtil.toDate(order.get("date"))));
		}
		int spy = market.find("SPY");
		EyeTable chart = new EyeTable("backtestGraph");
		chart.addColumns("date:Date, plot-Portfolio:Float, plot-SPY:Float");
		double value = portfolioValue(orders, first);
		for (int day = first; day < last; day++) {
			// the ratio of each row is the move after its date, as in the backtest chart
			double next = portfolioValue(orders, day + 1);
			chart.addRow(market.date(day), value > 0 ? next / value : 1d, market.close[spy][day + 1] / market.close[spy][day]);
			value = next;
		}
		chart.addRow(market.date(last), 1d, 1d);
		StubStrategy.describeChart(chart);
		return chart;
	}

	private double portfolioValue(List<EyeData> orders, int day) {
		double value = START_CASH;
		for (EyeData order : orders) {
			int t = market.find((String) order.get("ticker-id"));
			if (t != -1 && market.dayOnOrAfter(DateUtil.toDate(order.get("date"))) <= day) {
				double shares = ((Number) order.get("shares")).doubleValue();
				value += shares * (market.close[t][day] - ((Number) order.get("price")).doubleValue());
			}
		}
		return value;
	}
}
