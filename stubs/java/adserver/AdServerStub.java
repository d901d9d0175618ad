/*
 * A plain stand-in for the airAD ad server (ad services are not rebuilt), started in-process by
 * the example and the tests on 127.0.0.1 port 80. A POST to /<type> carries the form field "data":
 * JSON, DES-encrypted with the SDK's key and URL-safe Base64; the answer is JSON sealed the same
 * way. Registered apps, their ads and the skin images come from stubs/apps.json; a GET serves the
 * files under stubs/www. The app of a session is the one its online request named (a cookie).
 * Each request is printed with its decrypted body, and so is the answer.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public class AdServerStub {
	private static final byte[] KEY = { 'a', 'i', 'r', 'A', 'D', '1', '2', '6' };
	private static final Path ROOT = Paths.get("stubs");

	private final HttpServer server;
	private final JSONObject data;
	private final Map<String, String> answersOnce = new ConcurrentHashMap<String, String>();
	/** "type body" of every POST and "GET path" of every GET, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private AdServerStub() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(ROOT.resolve("apps.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				System.out.println("[stand-in] " + e);
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
	}

	public static AdServerStub start() throws Exception {
		AdServerStub stub = new AdServerStub();
		stub.server.start();
		return stub;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The next request of this type gets this JSON answer instead of the server's own. */
	public void answerOnce(String type, String json) {
		answersOnce.put(type, json);
	}

	/** The bodies of the requests of one type, in order. */
	public List<JSONObject> bodies(String type) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (requests) {
			for (String line : requests) {
				if (line.startsWith(type + " ")) {
					found.add(new JSONObject(line.substring(type.length() + 1)));
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String type = exchange.getRequestURI().getPath().substring(1);
		if (exchange.getRequestMethod().equals("GET")) {
			Path file = ROOT.resolve("www").resolve(type).normalize();
			boolean found = file.startsWith(ROOT.resolve("www")) && Files.isRegularFile(file);
			requests.add("GET " + type);
			System.out.println("[stand-in] GET " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
			send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
			return;
		}
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String sealed = URLDecoder.decode(form.substring(form.indexOf("data=") + 5), "UTF-8");
		String body = new String(des(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(sealed)), StandardCharsets.UTF_8);
		requests.add(type + " " + body);
		String answer = answersOnce.remove(type);
		if (answer == null) {
			answer = answer(type, new JSONObject(body), exchange).toString();
		}
		System.out.println("[stand-in] POST /" + type + " " + body + " -> " + answer);
		byte[] reply = des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8));
		send(exchange, 200, Base64.getUrlEncoder().encode(reply));
	}

	private JSONObject answer(String type, JSONObject request, HttpExchange exchange) throws Exception {
		JSONObject apps = data.getJSONObject("apps");
		String session = exchange.getRequestHeaders().getFirst("Cookie");
		String appId = type.equals("online") ? request.optString("AI") : (session == null ? "" : session.replaceAll(".*AI=([^;]*).*", "$1"));
		JSONObject answer = new JSONObject().put("STEP", "1").put("CF", "1").put("MSG", "");
		if (!apps.has(appId)) {
			answer.put("CF", "0").put("MSG", "[ APPID " + appId + " is not registered ]");
			return type.equals("online") ? answer.put("FV", "").put("HN", "").put("RL", "").put("NU", "") : answer;
		}
		if (type.equals("online")) {
			exchange.getResponseHeaders().add("Set-Cookie", "AI=" + appId + "; Path=/");
			String version = data.getString("skinVersion");
			answer.put("FV", version).put("HN", base()).put("NU", request.has("D") ? "0" : "1");
			answer.put("RL", version.equals(request.optString("FV")) ? "" : data.getJSONObject("skins").toString());
		} else if (type.equals("ad")) {
			answer.put("HN", base()).put("IDL", apps.getJSONArray(appId));
		}
		return answer;
	}

	private static byte[] des(int mode, byte[] input) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher.doFinal(input);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
