package com.lantator.bluray;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.lantator.bluray.gui.TestXlet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * An http image is fetched once and kept by the local image cache; &forceUpdate fetches it
 * again.
 */
public class NetworkImageTest {

	/**
	 * Counts the fetches that reached the server; each handled request adds one.
	 */
	private int requests;

	@Test
	public void networkImagesAreFetchedOnceAndKept() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress for the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				requests++;
				InputStream in = getClass().getResourceAsStream("/images/red.png");
				byte[] data = in.readAllBytes();
				exchange.sendResponseHeaders(200, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				// Closing the body completes the response of the declared length.
				out.close();
			}
		});
		server.start();
		try {
			// a new address each run, so that no copy is kept from an earlier run
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png?" + System.nanoTime();
			TestXlet xlet = TestXlet.startAndDraw("keys");
			// Red.png is 20 pixels wide, so the image came through the server intact.
			assertEquals(20, AssetManager.getDefault().getImage(url).getImage(null, false).getWidth(null));
			assertEquals(1, requests);
			xlet.destroyXlet(true);

			// a new start of the xlet finds the kept copy
			xlet = TestXlet.startAndDraw("keys");
			// Still one request: the kept copy served the new start without a fetch.
			assertEquals(20, AssetManager.getDefault().getImage(url).getImage(null, false).getWidth(null));
			assertEquals(1, requests);
			// The suffix fetches again even though a copy is kept.
			AssetManager.getDefault().getImage(url + "&forceUpdate");
			assertEquals(2, requests);
			xlet.destroyXlet(true);
		} finally {
			// Stop at once, without waiting for open exchanges, also when an assertion failed.
			server.stop(0);
		}
	}
}
