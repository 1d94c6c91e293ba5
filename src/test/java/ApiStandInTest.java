/*
 * Runs the zme.api clients over real HTTP against ZmeApiStub, which is started once on a free
 * loopback port before all tests and stopped after them. pointAt sets the base-URL properties, and
 * the tests rely on each client object keeping the address that was current when it was built.
 * User tokens come from following the stub's login redirect and exchanging the code. The answered
 * helper instead serves one canned reply on a raw socket in a background thread and checks that
 * the client closed the connection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import zme.api.connections.ZME_HttpClientWithPool;
import zme.api.core.ZME_Config;
import zme.api.core.ZME_Connection;
import zme.api.exception.ZingMeApiException;
import zme.api.graph.ZME_Me;
import zme.api.graph.ZME_User;
import zme.api.oauth.ZME_AccessTokenData;
import zme.api.oauth.ZME_Authentication;

/**
 * The network jobs, with the sample's live config pointed at the stand-in API server of stubs/
 * (user 487579 and the others of stubs/zme-stub-data.txt).
 */
class ApiStandInTest {

	/**
	 * Same credentials as test.configLive but with false as the last argument;
	 * errorAnswerSurfacesThroughBothClients uses it as the direct client beside configLive as the
	 * pooled one.
	 */
	private static final ZME_Config noPool = new ZME_Config(test.appName_live, test.apiKey_live, test.secretKey_live, test.env_live, false);
	private static HttpServer server;
	private static String baseUrl;

	/** Points the OAuth and Graph base URLs of the objects built from now on at url. */
	private static void pointAt(String url) {
		System.setProperty("zme.oauth.url", url);
		System.setProperty("zme.graph.url", url);
	}

	@BeforeAll
	static void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, and baseUrl is built from the port actually
		// bound.
		server = ZmeApiStub.start(0, Path.of("stubs/zme-stub-data.txt"));
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		pointAt(baseUrl);
	}

	@AfterAll
	static void stopStandIn() {
		System.clearProperty("zme.oauth.url");
		System.clearProperty("zme.graph.url");
		server.stop(0);
	}

	/** Signs in as a browser would: opens the login URL and reads the code from the redirect. */
	private static String authorizationCode(ZME_Authentication auth) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(auth.getAuthorizedUrl("http://localhost/back", "123456")).openConnection();
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		assertTrue(location.startsWith("http://localhost/back?code=") && location.endsWith("&state=123456"), location);
		return location.replaceAll(".*code=([^&]*).*", "$1");
	}

	private static String userToken() throws Exception {
		ZME_Authentication auth = new ZME_Authentication(test.configLive);
		return auth.getAccessTokenFromCode(authorizationCode(auth)).accessToken;
	}

	private static String errorCode(ZingMeApiException ex) {
		// Takes the text before the first colon of the exception's toString, which these tests
		// compare with the stub's error_code, e.g. 190.
		return ex.toString().split(":")[0];
	}

	@Test
	void codeIsExchangedForAnAbsoluteTokenOnce() throws Exception {
		ZME_Authentication auth = new ZME_Authentication(test.configLive);
		String code = authorizationCode(auth);
		// Read before the exchange: the stub answers expires as 3600 seconds, so only an absolute
		// time near now + 3600 passes the check below.
		long now = System.currentTimeMillis() / 1000;
		ZME_AccessTokenData token = auth.getAccessTokenFromCode(code);
		assertFalse(token.accessToken.isEmpty());
		assertEquals(1, token.type);
		assertTrue(token.expiresTime > now, "expiresTime " + token.expiresTime + " is not after " + now);
		// The stub removes a code once it is exchanged, so the same code fails the second time.
		assertThrows(ZingMeApiException.class, () -> auth.getAccessTokenFromCode(code));
		assertThrows(ZingMeApiException.class, () -> auth.getAccessTokenFromCode("wrong"));
	}

	@Test
	void appTokenReadsUsersProfiles() throws Exception {
		String appToken = new ZME_Authentication(test.configLive).getAccessTokenForAppAuthentication().accessToken;
		// Uid 42 yields no entry, as only two profiles are expected, and fields username trims
		// each profile to that one key.
		List<Map<String, Object>> users = new ZME_User(test.configLive).getInfo(appToken, List.of(1002, 1003, 42), "username");
		assertEquals(List.of(Map.of("username", "minh.tran"), Map.of("username", "hoa.le")), users);
	}

	@Test
	void meGivesProfileFriendsAndFanCheck() throws Exception {
		String token = userToken();
		ZME_Me me = new ZME_Me(test.configLive);
		assertEquals(Map.of("id", 487579L, "username", "lan.nguyen", "displayname", "Nguyễn Thị Lan"), me.getInfo(token, ""));
		assertEquals(Map.of("displayname", "Nguyễn Thị Lan"), me.getInfo(token, "displayname"));
		assertEquals(List.of(1002L, 1003L, 1004L, 1005L, 1006L, 1007L, 1008L), me.getFriends(token));
		assertTrue(me.isFanOf(token, "zingme"));
		assertFalse(me.isFanOf(token, "otherpage"));
	}

	@Test
	void errorAnswerSurfacesThroughBothClients() {
		// The stub never issued the token unknown, so it answers status 400 with error 190; both
		// clients must raise that as ZingMeApiException.
		ZingMeApiException pooled = assertThrows(ZingMeApiException.class, () -> new ZME_Me(test.configLive).getInfo("unknown", ""));
		ZingMeApiException direct = assertThrows(ZingMeApiException.class, () -> new ZME_Me(noPool).getInfo("unknown", ""));
		assertEquals("190", errorCode(pooled));
		assertEquals("190", errorCode(direct));
		assertEquals("invalid access token for this app", direct.getErrorMessage());
		// Every IdleConnectionEvictor thread alive now must be a daemon, so it cannot keep the JVM
		// running; with no such thread the check also passes.
		assertTrue(Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof ZME_HttpClientWithPool.IdleConnectionEvictor).allMatch(Thread::isDaemon));
	}

	/** Runs call while listener answers its one request with body, then asserts that the client closed that connection. */
	private static <T> T answered(ServerSocket listener, String body, Callable<T> call) throws Exception {
		FutureTask<Boolean> closed = new FutureTask<Boolean>(() -> {
			try (Socket socket = listener.accept()) {
				// Bounds the final read to 2 s, so a client that keeps the connection open yields
				// false instead of hanging.
				socket.setSoTimeout(2000);
				InputStream in = socket.getInputStream();
				String head = "";
				while (!head.endsWith("\r\n\r\n")) {
					head += (char) in.read();
				}
				// Consumes the body by its Content-Length, so the final read can only see the
				// client's close; a request without that header makes parseInt fail and the task
				// throw.
				in.readNBytes(Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1")));
				socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
						+ body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
				try {
					return in.read() == -1;
				} catch (SocketTimeoutException e) {
					return false;
				}
			}
		});
		new Thread(closed).start();
		try {
			return call.call();
		} finally {
			// Runs even when call throws, so every canned answer also checks the close; the wait
			// is capped at 5 s.
			assertTrue(closed.get(5, TimeUnit.SECONDS), "the connection was left open");
		}
	}

	@Test
	void unexpectedAnswersGiveNothingOrAnErrorAndCloseTheConnection() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			// accept gives up after 5 s, so the check fails instead of hanging when a client never
			// connects.
			listener.setSoTimeout(5000);
			String url = "http://127.0.0.1:" + listener.getLocalPort() + "/";
			pointAt(url);
			ZME_Me me = new ZME_Me(noPool);
			ZME_Authentication auth = new ZME_Authentication(noPool);
			pointAt(baseUrl);
			// data is a plain string, which the typed calls below are expected to answer with
			// null, false or an exception.
			String notMapNorList = "{\"error_code\":0,\"data\":\"x\"}";
			assertEquals(null, answered(listener, notMapNorList, () -> me.getInfo("token", "")));
			assertEquals(null, answered(listener, notMapNorList, () -> me.getFriends("token")));
			assertFalse(answered(listener, notMapNorList, () -> me.isFanOf("token", "zingme")));
			assertThrows(ZingMeApiException.class, () -> answered(listener, notMapNorList, () -> auth.getAccessTokenFromCode("code")));
			assertThrows(ZingMeApiException.class, () -> answered(listener, "{\"error_code\":0,\"data\":{\"expires\":\"soon\"}}",
					() -> auth.getAccessTokenForAppAuthentication()));
			assertEquals(null, answered(listener, "{\"error_code\":0}", () -> auth.getAccessTokenFromCode("code")));
			// request returns the body text unchanged, and requestJSON returns the whole parsed
			// object, not just data.
			assertEquals(notMapNorList, answered(listener, notMapNorList, () -> ZME_Connection.request(url, new HashMap<String, String>())));
			assertEquals("x", answered(listener, notMapNorList, () -> ZME_Connection.requestJSON(url, new HashMap<String, String>())).get("data"));
		}
	}

	@Test
	void connectionGivesTheWholeAnswer() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", userToken());
		// requestJSON keeps error_code next to data, and that code parses as a Long.
		Map<String, Object> answer = ZME_Connection.requestJSON(baseUrl + "me/friends/@testgraphapi", params);
		assertEquals(0L, answer.get("error_code"));
		assertEquals(7, ((List<?>) answer.get("data")).size());
		params.put("profile", "zingme");
		assertEquals("{\"error_code\":0,\"data\":true}", ZME_Connection.request(baseUrl + "me/isfanof/@testgraphapi", params));
	}

	@Test
	void loadRunPrintsProfileAndFriendsCountEachRound() throws Exception {
		TestLoad load = new TestLoad("load", userToken());
		load.num = 3;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures System.out in UTF-8; the finally restores it even if run throws.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			load.run();
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString(StandardCharsets.UTF_8).split("\n");
		assertEquals(3, lines.length);
		for (String line : lines) {
			// Each line holds the profile JSON between load#3. and .fids=7, where 7 is the user's
			// friend count.
			assertTrue(line.startsWith("load#3.{") && line.contains("\"username\":\"lan.nguyen\"") && line.endsWith("}.fids=7"), line);
		}
	}
}
