/*
 * Runs a small HTTP server that turns the path after /commands/ into an action on the current page
 * or on navigation. init creates and starts the server, handle strips the prefix and asks execute
 * for the answer, then replies in UTF-8 plain text: 200, 404 with the help for an unknown command,
 * or 500 with the error's message. Page actions are queued on the rendering thread, so the reply
 * only says they were started.
 */
package eye.client.command;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eye.page.stock.NavService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Lets the running client be driven from outside: http://localhost:PORT/commands/&lt;command&gt;
 * (help lists them). Only listens on the local host. Closing it frees the port; get() starts a new one.
 */
public class EyeCommandService extends EyeService {

	/**
	 * Read only in init, so a change applies to the next server created.
	 */
	public static int PORT = 9797;

	private static final String HELP = "help: this list\n"
			+ "page: the current page and its record id\n"
			+ "home: go to the home page\n"
			+ "reload: reload the current page\n";

	private HttpServer server;

	public EyeCommandService() {
		setGlobalService(true);
	}

	public static EyeCommandService get() {
		return ServiceUtil.requireService(EyeCommandService.class);
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	protected void doClose() {
		super.doClose();
		if (server != null) {
			// Stops without waiting for exchanges still running; clearing the field makes a second
			// close do nothing.
			server.stop(0);
			server = null;
		}
	}

	@Override
	protected void init() {
		try {
			// A busy port ends init with the wrapped IOException.
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		server.createContext("/commands/", this::handle);
		server.start();
		info("Listening for commands on port " + PORT);
	}

	private String execute(String command) {
		PageVodel page = Env.getPage();
		switch (command) {
		// A bare /commands/ leaves an empty command, which answers with the help.
		case "":
		case "help":
			return HELP;
		case "page":
			return page == null ? "no page" : page.toHandle() + " id:" + page.getRecordId();
		case "home":
			// handle runs on the server's thread, not the rendering thread, so navigation is
			// queued.
			RenderingService.get().runOnRenderingThread(() -> NavService.get().goHome(), false);
			return "going home";
		case "reload":
			if (page == null) {
				return "no page";
			}
			RenderingService.get().runOnRenderingThread(() -> page.reload(), false);
			return "reloading " + page.toHandle();
		default:
			// null tells handle the command is unknown.
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		// For /commands/reload this yields "reload".
		String command = exchange.getRequestURI().getPath().substring("/commands/".length());
		String answer;
		int status = 200;
		try {
			answer = execute(command);
			if (answer == null) {
				status = 404;
				answer = "unknown command " + command + "\n" + HELP;
			}
		} catch (Throwable e) {
			Log.warning("Command " + command + " failed", e);
			status = 500;
			answer = ExceptionUtil.getMessage(e);
		}
		// The length sent must count bytes, not characters, since the headers go out before the
		// body.
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
