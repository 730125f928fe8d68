/*
 * Sends requests through the engine's HTTP bridge to a local HttpServer and checks both sides:
 * what the server received and the line the engine prints for each answer. Each server exchange is
 * recorded in the seen queue, so a test can block until its request arrives; engine lines are
 * awaited with host.expect() and then fetched whole by line(). The bridge is created with handle 7
 * on the GL thread before each test, and its sendRequest calls are made there too.
 */
package com.belvavik.application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EngineHttpTest {
	/**
	 * One entry per handled request: method, URI, headers sorted by name, then the body.
	 */
	private final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
	private HttpServer server;
	private String url;
	private EngineHost host;
	private EngineJNIHTTP http;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url; a backlog of 0
		// leaves the queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		host = EngineHost.running();
		http = host.gl(() -> host.activity.createHTTP(7));
	}

	@After
	public void end() {
		server.stop(0);
		host.activity.mGLThread.setExisting();
	}

	@Test
	public void sendsEachMethodAndReportsTheResponse() throws Exception {
		String[] methods = { "GET", "POST", "PUT", "DELETE", "HEAD" };
		// Ids run from 1 to 5, so the request id and the q value both identify which method a line
		// belongs to.
		for (int id = 1; id <= methods.length; id++) {
			String m = methods[id - 1];
			send(id, url + "/game?q=" + id, m, "Content-Type", "application/json", "X-Game", "level 3");
			String got = seen.poll(20, TimeUnit.SECONDS);
			assertTrue(got, got.startsWith(m + " /game?q=" + id + " {"));
			// HttpServer normalizes header names to a leading capital with the rest in lower case,
			// hence Content-type and X-game.
			assertTrue(got, got.contains("Content-type=[application/json]") && got.contains("X-game=[level 3]"));
			// Only POST and PUT are checked for the body; every method is sent one, but the other
			// records are not checked for it.
			assertTrue(got, !m.startsWith("P") || got.endsWith("} body of " + m));
			// Waits for the status line to appear before reading it whole. The header list starts
			// with Date, and the HEAD answer, having no body, shows body=null.
			host.expect("requestId=" + id + " status=200 headers=[");
			String line = line("requestId=" + id + " status=");
			assertTrue(line, line.startsWith("engine: http.onSuccess handle=7 requestId=" + id + " status=200 headers=[Date, "));
			assertTrue(line, line.contains(", X-reply, yes"));
			assertTrue(line, line.endsWith(m.equals("HEAD") ? "] body=null" : " bytes \"reply to " + m + "\""));
		}
	}

	@Test
	public void failuresReachOnFailedAndUnknownMethodsThrow() throws Exception {
		send(1, url + "/missing", "GET");
		host.expect("requestId=1 message=");
		assertEquals("engine: http.onFailed handle=7 requestId=1 message=status code: 404, reason phrase: Not Found", line("requestId=1 message="));
		// Binding to port 0 and then closing the socket gives a port with nothing listening on it,
		// so the POST is refused.
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		free.close();
		send(2, "http://127.0.0.1:" + free.getLocalPort() + "/", "POST");
		host.expect("requestId=2 message=");
		assertEquals("engine: http.onFailed handle=7 requestId=2 message=Connection refused", line("requestId=2 message="));
		try {
			// An unknown method throws synchronously out of sendRequest and is rethrown by
			// host.gl(); no request and no engine line follow.
			send(3, url, "PATCH");
			fail();
		} catch (Exception e) {
			assertEquals("Unknown http method 'PATCH'", e.getMessage());
		}
		// Only the 404 request reached the server: the refused POST and the PATCH left nothing in
		// seen.
		assertEquals("GET /missing", seen.take().substring(0, 12));
		assertTrue(seen.isEmpty());
		assertFalse(EngineHost.output().contains("requestId=3"));
	}

	@Test
	public void answersWaitForTheGLThreadAndAfterDoneCarryNoHandle() throws Exception {
		// Everything up to done() happens in one GL-thread call. The server has already answered
		// and the 300 ms pause leaves time for the reply, yet the output snapshot taken before
		// returning must hold no line for request 4. After the call returns, that line arrives
		// with handle=0, because done() ran first.
		String during = host.gl(() -> {
			http.sendRequest(4, url + "/", new HashMap<String, String>(), "plain".getBytes(StandardCharsets.UTF_8), "POST");
			String got = seen.poll(20, TimeUnit.SECONDS);
			// With an empty header map, the server sees Content-type text/plain for this body.
			assertTrue(got, got.contains("Content-type=[text/plain]") && got.endsWith("} plain"));
			Thread.sleep(300);
			http.done();
			return EngineHost.output();
		});
		assertFalse(during, during.contains("requestId=4"));
		host.expect("requestId=4 status=200");
		assertTrue(line("requestId=4 status=").startsWith("engine: http.onSuccess handle=0 requestId=4 "));
	}

	/**
	 * The headers alternate name and value, so an odd count runs past the array. Every request
	 * carries a body of "body of " plus the method, even GET.
	 */
	private void send(int id, String to, String method, String... headers) throws Exception {
		host.gl(() -> {
			HashMap<String, String> map = new HashMap<>();
			for (int i = 0; i < headers.length; i += 2) {
				map.put(headers[i], headers[i + 1]);
			}
			http.sendRequest(id, to, map, ("body of " + method).getBytes(StandardCharsets.UTF_8), method);
			return null;
		});
	}

	/**
	 * Returns the first output line that contains part, or null when none does.
	 */
	private static String line(String part) {
		for (String line : EngineHost.output().split("\n")) {
			if (line.contains(part)) {
				return line;
			}
		}
		return null;
	}

	private void answer(HttpExchange e) {
		try {
			InputStream in = e.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the body, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			String m = e.getRequestMethod();
			seen.put(m + " " + e.getRequestURI() + " " + new TreeMap<>(e.getRequestHeaders()) + " " + body.toString("UTF-8"));
			byte[] out = ("reply to " + m).getBytes(StandardCharsets.UTF_8);
			e.getResponseHeaders().add("X-Reply", "yes");
			// The path /missing answers 404 and everything else 200. A length of -1 tells
			// HttpServer there is no response body, as a HEAD answer needs.
			e.sendResponseHeaders(e.getRequestURI().getPath().equals("/missing") ? 404 : 200, m.equals("HEAD") ? -1 : out.length);
			if (!m.equals("HEAD")) {
				e.getResponseBody().write(out);
			}
		} catch (Exception x) {
			// A failure is only printed; the finally still closes the exchange, so the client is
			// not left waiting.
			x.printStackTrace();
		} finally {
			e.close();
		}
	}
}
