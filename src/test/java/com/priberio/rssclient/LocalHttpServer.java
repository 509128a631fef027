/*
 * Built on the JDK's com.sun.net.httpserver: a test opens it in try-with-resources, registers
 * answers per path, calls the address from url(), and then reads agents and bodies.
 */
package com.priberio.rssclient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small HTTP server on 127.0.0.1 that a test starts. It keeps each request's user agent and
 * body, and answers a path with the given statuses in turn, the last one from then on.
 */
public class LocalHttpServer implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Copy-on-write lists, because the server's handler thread adds to them while the test thread
	 * reads them.
	 */
	public final List<String> agents = new CopyOnWriteArrayList<String>();
	public final List<String> bodies = new CopyOnWriteArrayList<String>();

	public LocalHttpServer() throws IOException {
		// Port 0 lets the system choose a free port, which url() reads back; a backlog of 0 takes
		// the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void answer(String path, byte[] body, int... statuses) {
		// Each path has its own counter, so the status sequence advances only with requests to
		// that path.
		AtomicInteger count = new AtomicInteger();
		server.createContext(path, exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// With statuses 200, 500 the first request gets 200 and every later one 500; for an
			// empty body, -1 says no body follows.
			exchange.sendResponseHeaders(statuses[Math.min(count.getAndIncrement(), statuses.length - 1)],
					body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	// Answers path with half of body and hangs up, then with all of it from then on.
	public void answerCut(String path, byte[] body) {
		AtomicInteger count = new AtomicInteger();
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			// The full length is promised each time, so the first reply is cut short: a 10-byte
			// body sends 5 bytes before the exchange is closed.
			exchange.getResponseBody().write(body, 0, count.getAndIncrement() == 0 ? body.length / 2 : body.length);
			exchange.close();
		});
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges still running.
		server.stop(0);
	}
}
