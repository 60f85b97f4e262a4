/*
 * Runs an HTTP server on localhost port 8765 that answers each request from the file under
 * stubs/ad at the request path and logs every request URI for tests to check. Construction starts
 * the server and stop frees the port. waitFor idles the Robolectric main looper between polls so
 * that posted work can make its requests.
 */
package com.x25.apps.FarmMatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Serves the stand-in ad server's files (stubs/ad) on its port and records every request. */
class StubAdServer {
	/**
	 * The server's handler threads write to this list while tests read it, so any iteration must
	 * lock the list itself, as matching does.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	StubAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			File file = new File("stubs/ad", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 sends no body, so a missing path gets a 404 with no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	/** The requests whose address contains part, in the order they came. */
	List<String> matching(String part) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests) {
				if (request.contains(part)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	/** Runs the main looper until condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still doesn't hold after the 1000 polls.
		assertTrue(condition.getAsBoolean());
	}
}
