/*
 * Runs ImageToolSession.open against a loopback HttpServer whose replies come from a queue the
 * test fills beforehand. Each request is recorded, then answered with the next scripted status and
 * JSON, or with 500 and {} once the queue is empty. The Prompt fake records every user code shown,
 * can report cancellation from the moment it shows one, and notes when it is closed. open wires a
 * DeviceAuthorization around the shared in-memory TokenStore into an ApiClient. Each test then
 * checks the result's status and error, what the store holds, and the paths, Authorization headers
 * and bodies the server saw.
 */
package net.dalledor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dalledor.api.ImageToolSession.Product;
import net.dalledor.api.ImageToolSession.Status;

/** The start-up flow of both tools against a loopback server that answers as scripted. */
class StartupFlowTest {
	/** One request the server saw: path, Authorization header and body. */
	record Request(String path, String authorization, String body) {
	}

	/**
	 * Each entry is {status, body}, taken first in, first out, so replies must be queued in the
	 * exact order the client will send its requests.
	 */
	final Deque<String[]> replies = new ArrayDeque<>();
	/**
	 * Requests are kept in arrival order, and answer is synchronized so the list and queue are not
	 * changed by two exchanges at once.
	 */
	final List<Request> requests = new ArrayList<>();
	HttpServer server;
	URI base;
	/**
	 * The store is memory-only and shared by every open within one test, so a token saved by one
	 * open is the starting token of the next.
	 */
	final TokenStore store = new TokenStore(null);
	final List<String> shownCodes = new ArrayList<>();
	boolean cancelOnShow;
	boolean cancelled;
	boolean closed;

	final DeviceAuthorization.Prompt prompt = new DeviceAuthorization.Prompt() {
		@Override
		public void show(URI completeUri, URI fallbackUri, String userCode, long expiresAtNanos, boolean reissued) {
			shownCodes.add(userCode);
			// cancelOnShow is copied into cancelled at the moment a code is shown, so cancellation
			// begins only once the prompt has appeared.
			cancelled = cancelOnShow;
		}

		@Override
		public boolean cancelled() {
			return cancelled;
		}

		@Override
		public void close() {
			closed = true;
		}
	};

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	synchronized void answer(HttpExchange exchange) throws IOException {
		requests.add(new Request(exchange.getRequestURI().getPath(),
				exchange.getRequestHeaders().getFirst("Authorization"),
				new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// An empty queue answers 500, so any request beyond the script gets an error reply instead
		// of hanging.
		String[] reply = replies.isEmpty() ? new String[] { "500", "{}" } : replies.poll();
		byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
		// The content length is the UTF-8 byte count, not the string length.
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	void reply(int status, String json) {
		replies.add(new String[] { String.valueOf(status), json });
	}

	void code(String userCode) {
		// The verification page uses the server's own host and port. The cancel test shows that a
		// page on another host is refused.
		String page = "https://127.0.0.1:" + base.getPort() + "/device";
		// The device code is "dc-" followed by the user code. With an interval of 1 s and expiry
		// after 600 s, one pending reply and then the tokens complete the approval.
		reply(200, "{\"device_code\":\"dc-" + userCode + "\",\"user_code\":\"" + userCode + "\",\"verification_uri\":\""
				+ page + "\",\"verification_uri_complete\":\"" + page + "?user_code=" + userCode
				+ "\",\"expires_in\":600,\"interval\":1}");
	}

	void tokens(String access, String refresh) {
		reply(200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":3600}");
	}

	void operation(int status, String result, String data) {
		// Each operation reply carries a fresh random requestId. Error messages are expected to
		// end with that id.
		reply(status, "{\"requestId\":\"" + UUID.randomUUID() + "\",\"result\":\"" + result + "\",\"data\":" + data + "}");
	}

	ImageToolSession.Result open(Product product) {
		DeviceAuthorization authorization = new DeviceAuthorization(base, product.clientId, "PC / " + product.title,
				store, prompt, milliseconds -> {
				}, System::nanoTime, Duration.ofSeconds(5), true);
		return ImageToolSession.open(product,
				new ApiClient(base, product.tool, product.version, authorization, Duration.ofSeconds(5), true));
	}

	@ParameterizedTest
	@EnumSource(Product.class)
	void anApprovedCodeAndARefusedLicenceGiveLicenceInactiveWithTheProductsMessage(Product product) {
		code("ABCD-EFGH");
		reply(400, "{\"error\":\"authorization_pending\"}");
		tokens("access-1", "refresh-1");
		operation(200, "ok", "{\"allowed\":false}");

		ImageToolSession.Result result = open(product);
		assertEquals(Status.LICENCE_INACTIVE, result.status());
		assertTrue(result.error().getMessage().startsWith(product.title + "のご契約が有効ではありません。"));
		assertTrue(result.error().getMessage().endsWith("(受付番号: " + result.error().requestId() + ")"));
		assertEquals(List.of("ABCD-EFGH"), shownCodes);
		assertTrue(closed);
		// The refresh token is kept even though the licence is refused.
		assertEquals("refresh-1", store.load());
		assertEquals(List.of("/device/code", "/device/token", "/device/token", "/v1/ops/licenses.image.check"),
				requests.stream().map(Request::path).toList());
		assertTrue(requests.get(0).body().contains("client_id=" + product.clientId));
		assertEquals("Bearer access-1", requests.get(3).authorization());
		assertEquals("{\"product\":\"" + product.product + "\"}", requests.get(3).body());
	}

	@Test
	void aStoredRefreshTokenIsUsedAndRotated() {
		// With a stored token, the first request is a refresh grant, no code is shown, and the
		// rotated token replaces the old one.
		store.save("old");
		tokens("access-1", "new");
		operation(200, "ok", "{\"allowed\":false}");
		assertEquals(Status.LICENCE_INACTIVE, open(Product.MAKER).status());
		assertTrue(shownCodes.isEmpty());
		assertTrue(requests.get(0).body().contains("grant_type=refresh_token&refresh_token=old"));
		assertEquals("new", store.load());
	}

	@Test
	void a401RefreshesOnceAndRetriesAndASecond401IsUnconfirmed() {
		store.save("r1");
		tokens("a1", "r2");
		operation(401, "UNAUTHENTICATED", "null");
		tokens("a2", "r3");
		operation(200, "ok", "{\"allowed\":false}");
		assertEquals(Status.LICENCE_INACTIVE, open(Product.MAKER).status());
		// After the 401 the client refreshes with r2, which came from the first refresh, and
		// retries the call with the new bearer a2.
		assertTrue(requests.get(2).body().contains("refresh_token=r2"));
		assertEquals("Bearer a2", requests.get(3).authorization());

		// The list is cleared so the count of four covers only the second open: refresh, 401,
		// refresh, 401. There is no third attempt.
		requests.clear();
		tokens("a3", "r4");
		operation(401, "UNAUTHENTICATED", "null");
		tokens("a4", "r5");
		operation(401, "TOKEN_EXPIRED", "null");
		ImageToolSession.Result twice = open(Product.MAKER);
		assertEquals(Status.UNCONFIRMED, twice.status());
		assertEquals(ApiException.Result.TOKEN_EXPIRED, twice.error().result());
		assertEquals(4, requests.size());
	}

	@Test
	void aRejectedStoredTokenStartsApprovalAgain() {
		store.save("revoked");
		// invalid_grant on the stored token makes the flow fall back to a new device code.
		reply(400, "{\"error\":\"invalid_grant\"}");
		code("WXYZ-BCDF");
		tokens("access-1", "refresh-1");
		operation(200, "ok", "{\"allowed\":false}");
		assertEquals(Status.LICENCE_INACTIVE, open(Product.EFFECT).status());
		assertEquals(List.of("WXYZ-BCDF"), shownCodes);
		assertEquals("refresh-1", store.load());
	}

	@Test
	void cancelAccessDeniedAndProtocolErrorsAreUnconfirmed() {
		cancelOnShow = true;
		code("ABCD-EFGH");
		ImageToolSession.Result cancel = open(Product.MAKER);
		assertEquals(Status.UNCONFIRMED, cancel.status());
		assertEquals(ApiException.Result.CANCELLED, cancel.error().result());
		assertTrue(closed);
		// Cancelling at the first shown code stops after the single /device/code request, and the
		// prompt is still closed.
		assertEquals(1, requests.size());

		// Both flags are reset so the next approval is not cancelled.
		cancelOnShow = cancelled = false;
		code("ABCD-EFGH");
		reply(400, "{\"error\":\"access_denied\"}");
		assertEquals(ApiException.Result.ACCESS_DENIED, open(Product.MAKER).error().result());
		// The store was empty before this open, and access_denied leaves it empty.
		assertNull(store.load());

		// A verification page on another origin, and a licence answer without its request id.
		reply(200, "{\"device_code\":\"d\",\"user_code\":\"u\",\"verification_uri\":\"https://elsewhere.example/device\","
				+ "\"expires_in\":600}");
		assertEquals(ApiException.Result.PROTOCOL_ERROR, open(Product.MAKER).error().result());
		// A token is put in directly so the next open reaches the licence call through a refresh,
		// whose reply lacks a requestId.
		store.save("r1");
		tokens("a1", "r2");
		reply(200, "{\"result\":\"ok\",\"data\":{\"allowed\":false}}");
		ImageToolSession.Result noId = open(Product.MAKER);
		assertEquals(Status.UNCONFIRMED, noId.status());
		assertEquals(ApiException.Result.PROTOCOL_ERROR, noId.error().result());
	}

	@Test
	void tokenStoresKeepTheTokenInTokenLocationsDirectoryOrInMemory(@TempDir Path home) throws IOException {
		// The test is skipped unless it runs on Linux without XDG_STATE_HOME, because only then is
		// the expected file path known.
		assumeTrue(System.getenv("XDG_STATE_HOME") == null && System.getProperty("os.name").startsWith("Linux"),
				"the token directory is checked under a Linux home without XDG_STATE_HOME");
		String original = System.getProperty("user.home");
		// user.home is process-wide, so it is restored in finally for later tests.
		System.setProperty("user.home", home.toString());
		try {
			Path file = home.resolve(".local/state/dalledor/img_maker");
			// Matching production origins (one with a trailing slash) give a file-backed store.
			// Two matching localhost origins give a memory-only one, and differing origins throw
			// IllegalArgumentException.
			TokenStore production = ImageToolSession.tokenStore(Product.MAKER, "https://tool-portal.example",
					"https://tool-portal.example/");
			assertNull(production.load());
			production.save("refresh-1");
			assertEquals("refresh-1", Files.readString(file));
			// A second store for the same client id reads the same file.
			assertEquals("refresh-1", TokenStore.forClient("img_maker").load());
			production.clear();
			assertFalse(Files.exists(file));
			assertNull(production.load());

			TokenStore local = ImageToolSession.tokenStore(Product.MAKER, "https://localhost:8443",
					"https://localhost:8443");
			local.save("refresh-2");
			assertEquals("refresh-2", local.load());
			// The localhost store writes nothing to the production file.
			assertFalse(Files.exists(file));
			local.clear();
			assertNull(local.load());
			assertThrows(IllegalArgumentException.class,
					() -> ImageToolSession.tokenStore(Product.MAKER, "https://localhost:8443", "https://localhost:9443"));
		} finally {
			System.setProperty("user.home", original);
		}
	}
}
