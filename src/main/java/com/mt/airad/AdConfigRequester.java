/*
 * Builds the JSON bodies for the SDK's server calls, sends them through HttpRequestClient, and
 * turns the replies into string maps. A request type string such as "online", "ad" or "bannerShow"
 * selects both the endpoint name in getEncryptedName and the body builder in buildRequestParam.
 * The three requestJson variants differ only in whether they forward a refresh flag or a caller
 * map, and each defaults the timeout to AdState.maxWaitMs. Each fetch method copies a fixed key
 * list out of the reply. It returns an empty map when there is no reply or a listed key is
 * missing, and callers treat that as failure.
 */
package com.mt.airad;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *定义了请求数据和处理数据的模块 
 *AdConfigRequester：发起请求模块和解析数据模块 
 */
class AdConfigRequester {

	/** 调试模式开关 */
	private final boolean enableDebug = false;

	/** 保存有关广告请求数据的基类 */
	private AdState adState;
	/** 设备信息保存模块 */
	private DeviceInfo deviceInfo;
	/** 提供配置保存模块 */
	private PreferenceStore settings;
	/** 请求类 */
	private HttpRequestClient httpClient;

	/** 下面定义各项常量，提供requester来使用 */
	// 广告请求信息的KEY
	private String[] adRequestKeys = { "AI", "SID", "SV", "SA", "FV", "CA" };

	// 需要判断是否需要存储的设备信息的KEY
	private String[] deviceKeys = { "SH", "SW", "AN", "AV", "D", "SM", "O", "SY", "V", "PN" };

	// 上线请求返回的KEY值
	private String[] onlineResponseKeys = { "STEP", "CF", "MSG", "FV", "HN", "RL", "NU" };

	// 请求经纬度参数的KEY
	private String[] longLatKeys = { "LO", "LA" };
	/**
	 * Keys sent for the "location" request; they are also appended after longLatKeys in the ad
	 * request body.
	 */
	private String[] locationKeys = { "P", "C", "A" };

	// 请求广告的返回结果
	private String[] adResponseKeys = { "STEP", "HN", "IDL", "CF", "MSG" };
	// 请求广告对应的KEY
	private String[] adIdKeys = { "ID" };

	// 计数后服务器返回的Keys
	private String[] countResponseKeys = { "STEP", "CF", "MSG" };

	// 经纬度请求后的返回结果
	private String[] geoResponseKeys = { "STEP", "CF", "MSG" };

	/** 构造方法 */
	protected AdConfigRequester(Context context) {
		// 获取设备信息
		this.deviceInfo = new DeviceInfo(context);
		// 状态容器单例类
		this.adState = AdState.getInstance();
		// 偏向类单例
		this.settings = PreferenceStore.getInstance(context);
		// The HTTP client, AdState and PreferenceStore all come from getInstance; only DeviceInfo
		// is built for each requester.
		httpClient = HttpRequestClient.getInstance();
	}

	// 生成http post请求所需的JSON参数
	private String buildRequestParam(String type, HashMap<String, String>... params) {
		// The type picks the builder. "online", "longLat", "location" and "ad" are matched by
		// name, and every other type, such as the count types, falls to buildAdIdJson. Types other
		// than "online" and "ad" read params[0], so callers must pass a map for them.
		String json = "";
		if (type.equals("online")) {
			// The online body comes from a fresh deviceInfo.collectInfo() map, not from params.
			json = buildOnlineJson(deviceInfo.collectInfo());
		} else if (type.equals("longLat")) {
			json = buildLongLatJson(params[0]);
		} else if (type.equals("location")) {
			json = buildLocationJson(params[0]);
		} else if (type.equals("ad")) {
			// "ad" always sends the stored adState.requestParams, never a map passed by the caller.
			json = buildGeoJson(adState.requestParams);
		} else {
			// Example: requestCountReport("adShow", "42") arrives here with {ID=42} and yields
			// {"ID":"42"}.
			json = buildAdIdJson(params[0]);
		}
		// Builders return null on an empty map or a JSONException, so the body handed to
		// postRequest can be null.
		return json;
	}

	// 获得AirAD所请求的接口的加密名称
	private String getEncryptedName(String type) {
		// Maps each request type to the fixed endpoint name passed to postRequest; an unrecognised
		// type keeps the initial value.
		String url = "";

		if (type.equals("online")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTsAlr8d8U7mM=";
		} else if (type.equals("longLat")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwOfNsEYmx4x_w==";
		} else if (type.equals("location")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTtAgNfSJrXwMjlUd0zZ7BTAjldlM56kJ7";
		} else if (type.equals("ad")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrDrSGf-LNX8=";
		} else if (type.equals("bannerShow")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQT_tuBtBw0dU7UW3rCFqLK0g==";
		} else if (type.equals("adShow")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTnvQwvzqbC3oI5XZTOepCew==";
		} else if (type.equals("adShowFinished")) {
			url = "84bVlfSBjT9lcfYS_gsHucCI0i2VIZQTrgLfKsKBJDb-ECj5LVLgYw==";
		}
		return url;
	}

	private JSONObject requestJson(String type, int... timeouts) {
		// Only the first extra argument is used, so requestJson("ad", 5000, 9000) waits 5000 ms
		// and requestJson("ad") waits AdState.maxWaitMs.
		int timeout = AdState.maxWaitMs;
		// 如果接口中没有对超时时间进行设置就用默认值
		if (timeouts.length != 0) {
			timeout = timeouts[0];
		}
		// Refresh is always false here and no map is passed, so only types whose builder ignores
		// params ("online", "ad") can use this method.
		return httpClient.postRequest(false, type, timeout, getEncryptedName(type), buildRequestParam(type));
	}

	/**
	 * Same as requestJson but forwards the caller's flag; restartCycle passes true through
	 * fetchOnlineConfig to force the online request.
	 */
	private JSONObject requestJsonWithFlag(boolean refresh, String type, int... timeouts) {
		int timeout = AdState.maxWaitMs;
		if (timeouts.length != 0) {
			timeout = timeouts[0];
		}
		return httpClient.postRequest(refresh, type, timeout, getEncryptedName(type),
				buildRequestParam(type));
	}

	/**
	 * Used by the types whose body comes from a caller map: longLat, location and the count
	 * reports.
	 */
	private JSONObject requestJsonWithMap(String type, HashMap<String, String> map, int... timeouts) {
		int timeout = AdState.maxWaitMs;
		if (timeouts.length != 0) {
			timeout = timeouts[0];
		}
		return httpClient.postRequest(false, type, timeout, getEncryptedName(type),
				buildRequestParam(type, map));
	}

	// 将设备信息转换为JSON类型字符串，以便后面的http post请求使用
	private String buildOnlineJson(HashMap<String, String> map) {
		// The adRequestKeys values are always sent. The device keys are added only when the stored
		// NU is "1" or some device value differs from the stored one.
		JSONObject json = new JSONObject();
		try {
			for (String key : adRequestKeys) {
				json.put(key, map.get(key));
			}
			// Because of the short-circuit, saveChangedSettings is not called when NU is "1", so
			// device values are then sent but not stored. Otherwise every changed value is stored
			// before the decision.
			if (settings.getString("NU").equals("1") || saveChangedSettings(map)) {
				for (String key : deviceKeys) {
					json.put(key, map.get(key));
				}
			}
		} catch (JSONException e) {
			// A JSONException discards the whole body and returns null instead of a partial
			// object.
			return null;
		}
		return json.toString();
	}

	// 将有变化的设备信息保存下来，并返回是否有变化
	private boolean saveChangedSettings(HashMap<String, String> map) {
		// Compares each of the ten device values with its stored string and writes every mismatch,
		// so all changed keys are saved, not just the first one found.
		boolean changed = false;
		for (String key : deviceKeys) {
			if (!map.get(key).equals(settings.getString(key))) {
				// 此时的map对应的是deviceKeys，保存到sf
				settings.put(key, map.get(key));
				changed = true;
			}
		}
		return changed;
	}

	// 发送上线请求并解析返回结果
	protected HashMap<String, String> fetchOnlineConfig(boolean refresh) {
		// requestOnlineLoop treats an empty result as failure and retries.
		JSONObject json = requestJsonWithFlag(refresh, "online");
		HashMap<String, String> map = new HashMap<String, String>();
		if (json != null) {
			try {
				for (String key : onlineResponseKeys) {
					map.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				// A single missing key makes getString throw, and the partly filled map is
				// cleared, so callers get all keys or none.
				map.clear();
			}
		}
		return map;
	}

	protected String buildLongLatJson(HashMap<String, String> geo) {
		JSONObject json = new JSONObject();
		// An empty map yields null before any JSON is built. A key absent from geo is left out,
		// because JSONObject.put with a null value removes the entry.
		if (geo.isEmpty()) {
			return null;
		}
		try {
			for (String key : longLatKeys) {
				json.put(key, geo.get(key));
			}
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	protected String buildLocationJson(HashMap<String, String> geo) {
		JSONObject json = new JSONObject();
		// Same rules as buildLongLatJson, but with the P, C and A keys.
		if (geo.isEmpty()) {
			return null;
		}
		try {
			for (String key : locationKeys) {
				json.put(key, geo.get(key));
			}
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	protected HashMap<String, String> fetchLongLat(HashMap<String, String> geo) {
		// Only STEP, CF and MSG are read back from the reply.
		JSONObject json = requestJsonWithMap("longLat", geo);
		HashMap<String, String> map = new HashMap<String, String>();
		if (json != null) {
			try {
				for (String key : geoResponseKeys) {
					map.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				map.clear();
			}
		}
		return map;
	}

	protected HashMap<String, String> fetchLocation(HashMap<String, String> geo) {
		// Reads the same response keys as fetchLongLat.
		JSONObject json = requestJsonWithMap("location", geo);
		HashMap<String, String> map = new HashMap<String, String>();
		if (json != null) {
			try {
				for (String key : geoResponseKeys) {
					map.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				map.clear();
			}
		}
		return map;
	}

	// 请求AD的时候附带的参数处理
	protected String buildGeoJson(HashMap<String, String> geo) {
		// Unlike the longLat and location builders, this one does not reject a null or empty map.
		// In that case LO, LA, P, C and A are all sent as "0".
		JSONObject json = new JSONObject();
		try {
			if (geo == null || geo.isEmpty()) {
				for (String key : longLatKeys)
					json.put(key, "0");
				for (String key : locationKeys)
					json.put(key, "0");
			} else {
				// With a non-empty map each key takes the map value, and a key missing from the
				// map is dropped from the body.
				for (String key : longLatKeys)
					json.put(key, geo.get(key));
				for (String key : locationKeys)
					json.put(key, geo.get(key));
			}
		} catch (JSONException e) {
			return null;

		}
		return json.toString();
	}

	// 请求广告并解析返回的广告清单
	protected HashMap<String, Object> fetchAd() {
		// Returns STEP, HN, CF and MSG as strings and IDL as a list of per-ad maps. A missing
		// field at either level empties the whole result, so processAdResponse reports failure.
		JSONObject json = requestJson("ad");
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (json != null) {
			try {
				for (String key : adResponseKeys) {
					// 广告清单需要逐项解析
					if (key.equals("IDL")) {
						ArrayList<HashMap<String, String>> adList = new ArrayList<HashMap<String, String>>();
						JSONArray adArray = json.getJSONArray(key);
						for (int i = 0; i < adArray.length(); i++) {
							HashMap<String, String> ad = new HashMap<String, String>();
							// The reply-level HN is copied into every ad, so adHandler can build
							// its URL from HN followed by BU.
							ad.put("HN", json.getString("HN"));
							ad.put("AA", adArray.getJSONObject(i).getString("AA"));
							ad.put("ID", adArray.getJSONObject(i).getString("ID"));
							ad.put("BT", adArray.getJSONObject(i).getString("BT"));
							ad.put("BU", adArray.getJSONObject(i).getString("BU"));
							// AU is a nested object and is kept as its JSON text.
							ad.put("AU", adArray.getJSONObject(i).getJSONObject("AU").toString());
							adList.add(ad);
						}
						// An empty IDL array still stores an empty list, which processAdResponse
						// reports as msgAdReceivedFailed.
						map.put(key, adList);
					} else {
						map.put(key, json.getString(key));
					}
				}
			} catch (JSONException e) {
				map.clear();
			}
		}
		return map;
	}

	// 请求广告ID 的处理
	protected String buildAdIdJson(HashMap<String, String> map) {
		JSONObject json = new JSONObject();
		// Returns null for an empty map; with the single ID key, {ID=7} becomes {"ID":"7"}.
		if (map.isEmpty()) {
			return null;
		}
		try {
			for (String key : adIdKeys) {
				json.put(key, map.get(key));
			}
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	protected HashMap<String, String> requestCountReport(String type, String id) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The ad id is the only entry, so buildRequestParam sends it through buildAdIdJson; type,
		// such as "bannerShow", picks the count endpoint.
		map.put("ID", id);
		JSONObject json = requestJsonWithMap(type, map);
		HashMap<String, String> result = new HashMap<String, String>();
		if (json != null) {
			try {
				for (String key : countResponseKeys) {
					// Only STEP, CF and MSG are kept; handleCountResponse acts on CF alone.
					result.put(key, json.getString(key));
				}
			} catch (JSONException e) {
				result.clear();
			}
		}
		return result;
	}
}
