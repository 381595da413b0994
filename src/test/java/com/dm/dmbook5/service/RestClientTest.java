/*
 * Two checks of RestClient: an image that answers 404 must not enter its static cache, and a
 * finished GET must close its connection. The second test plays the server by hand on a
 * ServerSocket, reading the request and writing a raw response, so it can see whether the client
 * hangs up.
 */
package com.dm.dmbook5.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dm.dmbook5.DmTestRunner;
import com.dm.dmbook5.Host;
import com.dm.dmbook5.server.ApiServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A request leaves no connection open behind it, and a missing image is asked for again next time. */
@RunWith(DmTestRunner.class)
public class RestClientTest {

	@Test
	public void aMissingImageIsNotCached() throws Exception {
		Host.boot();
		String url = ApiServer.start() + "/media/merchants/999/128x37.png"; // 404
		RestClient client = new RestClient();
		client.setUrl(url);
		client.downLoadBitmap();
		assertFalse(RestClient.isInCache(url));
	}

	@Test
	public void theConnectionIsClosedWhenTheCallEnds() throws Exception {
		Host.boot();
		try (ServerSocket server = new ServerSocket(0)) {
			final RestClient client = new RestClient();
			client.setUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
			// doGet runs on its own thread because accept() blocks this one until the client
			// connects.
			new Thread(new Runnable() {
				@Override
				public void run() {
					client.doGet();
				}
			}).start();
			Socket s = server.accept();
			// A stalled read fails after 10 seconds instead of hanging the test.
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			while (!in.readLine().isEmpty()) {
				// the request's headers
			}
			// Content-Length 2 matches "{}" exactly, so the client has the whole body and nothing
			// more to wait for.
			s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.US_ASCII));
			assertEquals(-1, in.read()); // the client hung up, it did not keep the connection
		}
	}
}
