/*
 * Stand-in for the social network's remote OAuth and Graph API servers, which can't be reached
 * here. It serves, on 127.0.0.1, the paths that the zme.api library calls, with the apps and
 * users of zme-stub-data.txt, and keeps the codes and tokens it issues in memory.
 * Start from the project's folder: java stubs/ZmeApiStub.java [port] [data file]
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ZmeApiStub {
	static final int DEFAULT_PORT = 8089;
	static final String DEFAULT_DATA = "stubs/zme-stub-data.txt";
	static final long TOKEN_LIFETIME = 3600;

	record App(String name, String key, String secret) {}
	record User(long id, String username, String displayname, List<Long> friends, List<String> fanOf) {}
	/** What a code or token was issued for: an app, and a user or none. */
	record Grant(App app, User user, long expiresAt) {}

	static class ApiError extends RuntimeException {
		final int code;
		final String type;
		ApiError(int code, String type, String message) {
			super(message);
			this.code = code;
			this.type = type;
		}
	}

	private final Map<String, App> appsByKey = new HashMap<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Grant> codes = new ConcurrentHashMap<>();
	private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

	ZmeApiStub(List<String> lines) {
		for (String line : lines) {
			String[] f = line.split("\t", -1);
			if (f[0].equals("app")) {
				appsByKey.put(f[2], new App(f[1], f[2], f[3]));
			} else if (f[0].equals("user")) {
				List<Long> friends = Arrays.stream(f[4].split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).toList();
				users.put(Long.valueOf(f[1]), new User(Long.parseLong(f[1]), f[2], f[3], friends, Arrays.asList(f[5].split(","))));
			}
		}
	}

	public static HttpServer start(int port, Path data) throws IOException {
		ZmeApiStub stub = new ZmeApiStub(Files.readAllLines(data, UTF_8));
		System.setProperty("sun.net.httpserver.nodelay", "true"); // answers without a delayed-ACK wait
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 128);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
				Path.of(args.length > 1 ? args[1] : DEFAULT_DATA));
		System.out.println("ZmeApiStub serving http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			params.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			if (path.equals("oauth/authorize")) {
				ex.getResponseHeaders().set("Location", authorize(params));
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			Object data = path.equals("oauth/accesstoken") ? accessToken(params) : graph(path, params);
			send(ex, 200, "{\"error_code\":0,\"data\":" + json(data) + "}");
		} catch (NumberFormatException e) {
			sendError(ex, new ApiError(100, "GraphMethodException", "invalid id: " + e.getMessage()));
		} catch (ApiError e) {
			sendError(ex, e);
		}
	}

	static void sendError(HttpExchange ex, ApiError e) throws IOException {
		send(ex, 400, "{\"error_code\":" + e.code + ",\"error_type\":" + json(e.type) + ",\"error_message\":" + json(e.getMessage()) + "}");
	}

	/** Signs in the first user of the data for a registered app and answers with a one-time code. */
	String authorize(Map<String, String> p) {
		App app = appsByKey.get(p.get("client_id"));
		String redirect = p.get("redirect_uri");
		if (app == null || redirect == null || redirect.isEmpty()) {
			throw new ApiError(101, "OAuthException", "unknown client_id or no redirect_uri");
		}
		String code = newId();
		// No sign-in or consent page is shown here: the code goes at once to the first user read
		// from the data and carries expiresAt 0, which nothing checks. A real OAuth authorization
		// server first has the user sign in and approve the app.
		codes.put(code, new Grant(app, users.values().iterator().next(), 0));
		String state = p.get("state");
		return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
				+ (state == null || state.isEmpty() ? "" : "&state=" + URLEncoder.encode(state, UTF_8));
	}

	Map<String, Object> accessToken(Map<String, String> p) {
		App app = appsByKey.get(p.get("client_id"));
		if (app == null || !app.secret().equals(p.get("client_secret"))) {
			throw new ApiError(101, "OAuthException", "unknown client_id or wrong client_secret");
		}
		User user = null;
		if (p.containsKey("code")) {
			Grant grant = codes.remove(p.get("code"));
			if (grant == null || grant.app() != app) {
				throw new ApiError(102, "OAuthException", "the code is unknown, used, or not this app's");
			}
			user = grant.user();
		} else if (!"client_credentials".equals(p.get("grant_type"))) {
			throw new ApiError(103, "OAuthException", "a code or grant_type=client_credentials is needed");
		}
		String token = newId();
		tokens.put(token, new Grant(app, user, now() + TOKEN_LIFETIME));
		return Map.of("access_token", token, "expires", TOKEN_LIFETIME);
	}

	/** The Graph paths: me, me/friends, me/isfanof and user/info, each followed by /@appname. */
	Object graph(String path, Map<String, String> p) {
		int at = path.lastIndexOf("/@");
		String method = at < 0 ? path : path.substring(0, at);
		Grant grant = tokens.get(String.valueOf(p.get("access_token")));
		if (grant == null || at < 0 || !grant.app().name().equals(path.substring(at + 2)) || grant.expiresAt() < now()) {
			throw new ApiError(190, "OAuthException", "invalid access token for this app");
		}
		if (method.startsWith("me") && grant.user() == null) {
			throw new ApiError(191, "OAuthException", "a user's access token is needed");
		}
		String fields = p.get("fields");
		switch (method) {
			case "me":
				return profile(grant.user(), fields);
			case "me/friends":
				return grant.user().friends();
			case "me/isfanof":
				return grant.user().fanOf().contains(p.get("profile"));
			case "user/info":
				return Arrays.stream(String.valueOf(p.get("uids")).split(",")).map(String::trim).filter(s -> !s.isEmpty())
						.map(Long::valueOf).map(users::get).filter(Objects::nonNull).map(u -> profile(u, fields)).toList();
			default:
				throw new ApiError(104, "GraphMethodException", "unknown method " + method);
		}
	}

	static Map<String, Object> profile(User user, String fields) {
		Map<String, Object> profile = new LinkedHashMap<>();
		profile.put("id", user.id());
		profile.put("username", user.username());
		profile.put("displayname", user.displayname());
		if (fields != null && !fields.isEmpty()) {
			profile.keySet().retainAll(Arrays.stream(fields.split(",")).map(String::trim).toList());
		}
		return profile;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	static void send(HttpExchange ex, int status, String answer) throws IOException {
		byte[] body = answer.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String json(Object value) {
		if (value instanceof Map<?, ?> map) {
			StringJoiner obj = new StringJoiner(",", "{", "}");
			map.forEach((k, v) -> obj.add(json(k.toString()) + ":" + json(v)));
			return obj.toString();
		}
		if (value instanceof Collection<?> list) {
			StringJoiner arr = new StringJoiner(",", "[", "]");
			list.forEach(v -> arr.add(json(v)));
			return arr.toString();
		}
		if (value instanceof String s) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : s.toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
		return String.valueOf(value);
	}

	static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
