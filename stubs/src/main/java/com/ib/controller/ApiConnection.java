// Stand-in for the Interactive Brokers API's com.ib.controller.ApiConnection: the socket to the trading host (TWS
// or IB Gateway, which is not part of this build). TWS's own wire format is not reproduced: this stand-in speaks
// a plain line protocol, one message a line, fields separated by tabs, and logs every line through the loggers.
// Client to host: hello clientId | reqPositions | cancelPositions | reqAccountSummary reqId group tags(comma list)
// | cancelAccountSummary reqId | reqContractDetails reqId symbol secType exchange currency primaryExch
// | reqOpenOrders | placeOrder orderId symbol secType exchange currency primaryExch action orderType quantity lmtPrice.
// Host to client: accounts a,b | nextOrderId n | position account symbol secType quantity avgCost | positionEnd
// | accountSummary reqId account tag value currency | accountSummaryEnd reqId
// | contractDetails reqId symbol secType exchange currency primaryExch longName | contractDetailsEnd reqId
// | openOrder orderId symbol secType exchange currency primaryExch action orderType quantity lmtPrice status
// | openOrderEnd | orderStatus orderId status filled remaining avgFillPrice permId parentId lastFillPrice clientId
// whyHeld mktCapPrice | error id code message.
package com.ib.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ApiConnection {
	public interface ILogger {
		void log(String valueOf);
	}

	private static final int CONNECT_TIMEOUT = 2000;
	private final ILogger inLogger, outLogger;
	private final Socket socket = new Socket();
	private BufferedReader in;
	private PrintWriter out;

	public ApiConnection(ILogger inLogger, ILogger outLogger) {
		this.inLogger = inLogger;
		this.outLogger = outLogger;
	}

	public void open(String host, int port) throws IOException {
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	public boolean isConnected() {
		return socket.isConnected() && !socket.isClosed();
	}

	/** Sends one message, its fields tab separated (tabs and line breaks inside a field become spaces). */
	public synchronized void send(Object... fields) {
		StringBuilder line = new StringBuilder();
		for (Object f : fields) {
			if (line.length() > 0)
				line.append('\t');
			line.append(String.valueOf(f == null ? "" : f).replaceAll("[\t\r\n]", " "));
		}
		outLogger.log(line.toString());
		out.println(line);
	}

	/** The fields of the next message, null at the end of the stream. */
	public String[] receive() throws IOException {
		String line = in.readLine();
		if (line == null)
			return null;
		inLogger.log(line);
		return line.split("\t", -1);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
