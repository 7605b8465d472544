// Stand-in for the outside web services the client fetches from, which are not available here; the client reaches them
// through the setting -Deye.outside (EyeConstants.outside), under the server stand-in's path outside/<host>/<path>:
// EODHD's real-time price API (eodhd.com/api/real-time/<SYM>.US: the last close on or before today of the stand-in's
// data set, StubMarket), the help wiki (www.stockapp.example/wiki/<page>), the Google Docs exports of the walkthroughs,
// tips and smoke tests (docs.google.com/document/d/<id>/export), the report templates (www.stock-reports.example/report/
// <kind>) and the server-down message (download.stockapp.example/app-messages/server-down.html). Pages, documents and
// templates are the files of stubs/server-data/outside; an unknown one is a 404. The brokers' APIs are StubBrokers'.
package eye.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class StubOutside {

	static final String PREFIX = "outside/";

	private final File dir;
	private final StubMarket market;
	private final StubBrokers brokers;
	/** the server stand-in's lock on its data */
	private final Object lock;

	StubOutside(File dataDir, StubMarket market, StubBrokers brokers, Object lock) {
		dir = new File(dataDir, "outside");
		this.market = market;
		this.brokers = brokers;
		this.lock = lock;
	}

	/** a request to an outside host */
	static class Request {
		String host;
		String page;
		String method;
		String body;
		String authorization;
		Map<String, String> args = new HashMap<>();
	}

	/** an answer: status, content type, text */
	static class Reply {
		int status = 200;
		String type;
		String text;

		Reply(String type, String text) {
			this.type = type;
			this.text = text;
		}

		static Reply notFound(String path) {
			Reply reply = new Reply("text/plain", path + " not found");
			reply.status = 404;
			return reply;
		}
	}

	/** answers outside/<host>/<path>?<query> */
	void handle(HttpExchange exchange, String path, String query) throws IOException {
		Request request = new Request();
		EyeServerStub.parseQuery(query, request.args);
		int slash = path.indexOf('/');
		request.host = slash == -1 ? path : path.substring(0, slash);
		request.page = slash == -1 ? "" : path.substring(slash + 1);
		request.method = exchange.getRequestMethod();
		request.body = EyeServerStub.read(exchange);
		request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Reply reply;
		try {
			synchronized (lock) {
				reply = brokers.answer(request);
				if (reply == null) {
					reply = answer(request.host, request.page, request.args);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			reply = new Reply("text/plain", "The stand-in of " + request.host + " could not answer " + request.page + ": " + e);
			reply.status = 500;
		}
		System.out.println(reply.status + " " + request.method + " " + PREFIX + path);
		byte[] bytes = reply.text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Reply answer(String host, String page, Map<String, String> args) throws IOException {
		switch (host) {
		case "eodhd.com":
			return page.startsWith("api/real-time/") ? price(page.substring("api/real-time/".length())) : Reply.notFound(page);
		case "www.stockapp.example":
			return page.startsWith("wiki/") ? wiki(page.substring("wiki/".length())) : Reply.notFound(page);
		case "docs.google.com":
			// document/d/<id>/export?format=html
			String[] parts = page.split("/");
			return parts.length == 4 && parts[0].equals("document") && parts[3].equals("export") && "html".equals(args.get("format"))
					? file("docs/" + parts[2] + ".html") : Reply.notFound(page);
		case "www.stock-reports.example":
			return page.startsWith("report/") ? file(page + ".html") : Reply.notFound(page);
		case "download.stockapp.example":
			return page.equals("app-messages/server-down.html") ? new Reply("text/html", "<html><body><p>The Market Eyes server"
					+ " cannot be reached just now. Please check that it is running and try again in a minute.</p></body></html>")
					: Reply.notFound(page);
		default:
			return Reply.notFound(host + "/" + page);
		}
	}

	/** the real-time quote of <SYM>.US as EodRealTimePriceService reads it: the last close on or before today */
	private Reply price(String code) {
		int t = market.find(code.replaceAll("\\.US$", ""));
		if (t == -1) {
			return Reply.notFound(code);
		}
		int day = market.dayOnOrBefore(new Date());
		return new Reply("application/json", "{\"code\": \"" + code + "\", \"timestamp\": " + market.days[day] / 1000
				+ ", \"open\": " + market.open[t][day] + ", \"close\": " + market.close[t][day]
				+ ", \"previousClose\": " + market.close[t][Math.max(0, day - 1)] + "}");
	}

	/** a wiki page: its file, else a plain page for the key */
	private Reply wiki(String key) throws IOException {
		Reply reply = file("wiki/" + key + ".html");
		if (reply.status == 404 && key.matches("[\\w.-]+")) {
			String title = key.replace('_', ' ');
			reply = new Reply("text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
					+ "<p>The help wiki of the stand-in has no text on " + title + " yet. See the <a href='Help'>help overview</a>.</p></body></html>");
		}
		return reply;
	}

	private Reply file(String name) throws IOException {
		File file = new File(dir, name);
		if (!file.isFile()) {
			return Reply.notFound(name);
		}
		return new Reply("text/html", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}
}
