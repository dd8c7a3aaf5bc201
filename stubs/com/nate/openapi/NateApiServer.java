// Stand-in for the Nate API (a sign-in and friends service, not rebuilt): a small HTTP server on
// 127.0.0.1 at a free port. GET /friends with an oauth_token answers the friends file's JSON; a
// request without a token is refused with 401.
package com.nate.openapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class NateApiServer {
	private final HttpServer mServer;

	public NateApiServer(final File friendsFile) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/friends", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getQuery();
				boolean hasToken = query != null && query.matches("(.*&)?oauth_token=[^&]+.*");
				byte[] body = hasToken ? Files.readAllBytes(friendsFile.toPath())
						: "{\"error\": \"oauth_token required\"}".getBytes("UTF-8");
				exchange.sendResponseHeaders(hasToken ? 200 : 401, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}
}
