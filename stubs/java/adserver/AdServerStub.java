/*
 * A plain stand-in for the airAD ad server (ad services are not rebuilt), started in-process by
 * the example and the tests on 127.0.0.1 port 80. A POST to /<type> carries the form field "data":
 * JSON, DES-encrypted with the SDK's key and URL-safe Base64; the answer is JSON sealed the same
 * way. Registered apps, their ads and the skin images come from stubs/apps.json; a GET serves the
 * files under stubs/www. The app of a session is the one its online request named (a cookie).
 * Each request is printed with its decrypted body, and so is the answer.
 *
 * It also stands in for Google's cell-location service (POST /loc/json) and reverse geocoding
 * (GET /maps/api/geocode/json), answering from the towers and places in stubs/places.json; the
 * tests' hosts file (stubs/hosts) sends www.google.com and maps.google.com here.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub {
	private static final byte[] KEY = { 'a', 'i', 'r', 'A', 'D', '1', '2', '6' };
	private static final Path ROOT = Paths.get("stubs");

	private final HttpServer server;
	private final JSONObject data;
	private final JSONObject places;
	private final Map<String, Integer> nextAd = new ConcurrentHashMap<String, Integer>();
	private final Map<String, String> answersOnce = new ConcurrentHashMap<String, String>();
	/** "type body" of every POST and "GET path" of every GET, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private AdServerStub() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(ROOT.resolve("apps.json")), StandardCharsets.UTF_8));
		places = new JSONObject(new String(Files.readAllBytes(ROOT.resolve("places.json")), StandardCharsets.UTF_8));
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
	public List<JSONObject> bodies(String type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (requests) {
			for (String line : requests) {
				if (line.startsWith(type + " ")) {
					try {
						found.add(new JSONObject(line.substring(type.length() + 1)));
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws Exception {
		String type = exchange.getRequestURI().getPath().substring(1);
		if (type.equals("loc/json") || type.equals("maps/api/geocode/json")) {
			String request = type.equals("loc/json") ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getQuery();
			String answer = (type.equals("loc/json") ? cellLocation(new JSONObject(request)) : geocode(request)).toString();
			System.out.println("[stand-in] " + exchange.getRequestMethod() + " /" + type + " " + request + " -> " + answer);
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			return;
		}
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
			nextAd.put(appId, 0);
			String version = data.getString("skinVersion");
			answer.put("FV", version).put("HN", base()).put("NU", request.has("D") ? "0" : "1");
			answer.put("RL", version.equals(request.optString("FV")) ? "" : data.getJSONObject("skins").toString());
		} else if (type.equals("ad")) {
			// Two ads at a time, going on where the last list of this app ended.
			JSONArray ads = apps.getJSONArray(appId), list = new JSONArray();
			int next = nextAd.getOrDefault(appId, 0);
			for (int i = 0; i < Math.min(2, ads.length()); i++) {
				list.put(ads.get((next + i) % ads.length()));
			}
			nextAd.put(appId, next + list.length());
			answer.put("HN", base()).put("IDL", list);
		}
		return answer;
	}

	/** The position of the first cell tower asked for, as the table knows it; {} for an unknown one. */
	private JSONObject cellLocation(JSONObject request) throws Exception {
		JSONObject cell = request.getJSONArray("cell_towers").getJSONObject(0);
		JSONArray towers = places.getJSONArray("towers");
		for (int i = 0; i < towers.length(); i++) {
			JSONObject tower = towers.getJSONObject(i);
			if (tower.getInt("cell_id") == cell.getInt("cell_id") && tower.getInt("lac") == cell.getInt("location_area_code")
					&& tower.getString("mcc").equals(cell.getString("mobile_country_code"))
					&& tower.getString("mnc").equals(cell.getString("mobile_network_code"))) {
				return new JSONObject().put("location", new JSONObject().put("latitude", tower.getDouble("latitude"))
						.put("longitude", tower.getDouble("longitude")).put("accuracy", tower.getInt("accuracy")));
			}
		}
		return new JSONObject();
	}

	/** The nearest place to "latlng=LAT,LNG": district, city, province and country, most specific first. */
	private JSONObject geocode(String query) throws Exception {
		String[] latLng = query.replaceAll(".*latlng=([^&]*).*", "$1").split(",");
		double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
		JSONArray table = places.getJSONArray("places");
		JSONObject nearest = null;
		for (int i = 0; i < table.length(); i++) {
			JSONObject place = table.getJSONObject(i);
			if (nearest == null || distance(place, lat, lng) < distance(nearest, lat, lng)) {
				nearest = place;
			}
		}
		String[] names = { "district", "city", "province", "country" };
		String[] types = { "sublocality", "locality", "administrative_area_level_1", "country" };
		JSONArray results = new JSONArray();
		for (int i = 0; i < names.length; i++) {
			JSONArray components = new JSONArray();
			for (int j = i; j < names.length; j++) {
				components.put(new JSONObject().put("long_name", nearest.getString(names[j])));
			}
			results.put(new JSONObject().put("types", new JSONArray().put(types[i])).put("address_components", components));
		}
		return new JSONObject().put("status", "OK").put("results", results);
	}

	private static double distance(JSONObject place, double lat, double lng) throws Exception {
		return Math.hypot(place.getDouble("latitude") - lat, place.getDouble("longitude") - lng);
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
