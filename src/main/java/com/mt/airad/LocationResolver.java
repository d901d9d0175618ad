package com.mt.airad;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 定位处理
class LocationResolver {

    private Context context;

    private PreferenceStore store;

    private AdConfigRequester reporter;

    private LocationManager locationManager;

    private AdState adState;

    private boolean isFirstUpdate = true;

    protected LocationResolver(Context context) {

        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        this.reporter = new AdConfigRequester(context);
        this.store = PreferenceStore.getInstance(context);
        this.adState = AdState.getInstance();

    }

    // 上送位置信息
    protected void updateLocation() {

        Location location = null;
        HashMap<String, String> params = new HashMap<String, String>();

        if (hasLocationPermission()) {

            location = getLastKnownLocation();

            if (location == null) {

                location = getTelephonyLocation();
            }
        }

        if (location == null) {

            return;

        }

        if (!isFirstUpdate) {

            if (isLocationUnchanged(location)) {

                return;
            }

        } else {

            isFirstUpdate = false;
        }

        // 上送经纬度
        params.put("LO", Double.toString(location.getLongitude()));
        params.put("LA", Double.toString(location.getLatitude()));
        reporter.fetchLongLat(params);

        // 上送省市地区
        String[] address = reverseGeocode(location);
        params.put("P", address[0]);
        params.put("C", address[1]);
        params.put("A", address[2]);
        adState.requestParams = params;
        reporter.fetchLocation(params);
    }

    // 位置信息是否改变
    protected boolean isLocationUnchanged(Location location) {

        double longitude = location.getLongitude();
        double latitude = location.getLatitude();

        if (Math.abs(store.getFloat("LO") - (float) longitude) < AdState.minLocationChange
                && Math.abs(store.getFloat("LA") - (float) latitude) < AdState.minLocationChange) {

            return true;
        }

        store.put("LO", (float) longitude);
        store.put("LA", (float) latitude);

        return false;

    }

    // 判断是否有权限
    private boolean hasLocationPermission() {

        if (!DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {

            return false;
        }

        return true;
    }

    // 获取地理位置信息
    private Location getLastKnownLocation() {
        Location location = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return location;
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) {
        }
        return location;
    }

    // 获取基站位置信息
    private Location getTelephonyLocation() {
        Location location = null;
        try {
            if (!DeviceInfo.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                return location;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return location;
            }
            String operator = telephonyManager.getSimOperator();
            if (operator == null || operator.equals("") || operator.length() < 5) {
                return location;
            }
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                location = getGsmLocation(telephonyManager);
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                location = getCdmaLocation(telephonyManager);
            }
        } catch (Exception e) {
        }
        return location;
    }

    // 获取GSM基站信息
    private Location getGsmLocation(TelephonyManager telephonyManager) throws Exception {
        Location location = null;
        GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        if (gsmCellLocation == null) {
            return location;
        }
        BaseStationParameter baseStationParameter = new BaseStationParameter();
        baseStationParameter.cellId = gsmCellLocation.getCid();
        baseStationParameter.locationAreaCode = gsmCellLocation.getLac();
        baseStationParameter.mobileCountryCode = telephonyManager.getSimOperator().substring(0, 3);
        baseStationParameter.mobileNetworkCode = telephonyManager.getSimOperator().substring(3, 5);
        JSONObject jsonObject = buildCellRequest(baseStationParameter);
        return queryLocation(jsonObject.toString());
    }

    // 获取CDMA基站信息
    private Location getCdmaLocation(TelephonyManager telephonyManager) throws Exception {
        Location location = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
            return location;
        }
        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
        if (cdmaCellLocation == null) {
            return location;
        }
        BaseStationParameter baseStationParameter = new BaseStationParameter();
        baseStationParameter.cellId = cdmaCellLocation.getBaseStationId();
        baseStationParameter.locationAreaCode = cdmaCellLocation.getNetworkId();
        baseStationParameter.mobileCountryCode = telephonyManager.getSimOperator().substring(0, 3);
        baseStationParameter.mobileNetworkCode = String.valueOf(cdmaCellLocation.getSystemId());
        baseStationParameter.radioType = "cdma";
        JSONObject jsonObject = buildCellRequest(baseStationParameter);
        return queryLocation(jsonObject.toString());
    }

    public class BaseStationParameter {

        public int cellId;

        public int locationAreaCode;

        public String mobileCountryCode;

        public String mobileNetworkCode;

        public String radioType;

    }

    // 构造基站请求信息
    private JSONObject buildCellRequest(BaseStationParameter baseStationParameter) throws Exception {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject cellTower = new JSONObject();
        cellTower.put("cell_id", baseStationParameter.cellId);
        cellTower.put("location_area_code", baseStationParameter.locationAreaCode);
        cellTower.put("mobile_country_code", baseStationParameter.mobileCountryCode);
        cellTower.put("mobile_network_code", baseStationParameter.mobileNetworkCode);
        cellTower.put("age", 0);
        cellTower.put("signal_strength", -60);
        cellTower.put("timing_advance", 5555);
        jsonArray.put(cellTower);
        jsonObject.put("version", "1.1.0");
        jsonObject.put("host", "maps.google.com");
        jsonObject.put("home_mobile_country_code", baseStationParameter.mobileCountryCode);
        jsonObject.put("home_mobile_network_code", baseStationParameter.mobileNetworkCode);
        jsonObject.put("request_address", true);
        if (baseStationParameter.radioType != null) {
            jsonObject.put("radio_type", "cdma");
        }
        if ("460".equals(baseStationParameter.mobileCountryCode)) {
            jsonObject.put("address_language", "zh_CN");
        } else {
            jsonObject.put("address_language", "en_US");
        }
        jsonObject.put("cell_towers", jsonArray);
        return jsonObject;
    }

    // 查询基站经纬度
    private Location queryLocation(String requestData) throws Exception {
        Location location = null;
        String URL_GOOGLE_LOC = "http://www.google.com/loc/json";
        HttpPost httpPost = new HttpPost(URL_GOOGLE_LOC);
        StringEntity stringEntity = new StringEntity(requestData);
        httpPost.setEntity(stringEntity);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(httpPost);
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String result = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonObject = new JSONObject(result);
            JSONObject loc = (JSONObject) jsonObject.get("location");
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude((Double) loc.get("latitude"));
            location.setLongitude((Double) loc.get("longitude"));
            location.setAccuracy(Float.parseFloat(loc.get("accuracy").toString()));
            location.setTime(System.currentTimeMillis());
        }
        return location;
    }

    // 反编码经纬度
    protected String[] reverseGeocode(Location location) {

        String[] address = {"0", "0", "0"};

        try {

            String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true" + "&language=en";

            JSONObject jsonAll = fetchJson(url);

            if (jsonAll == null) {
                return address;
            }

            if (jsonAll.getString("status").equals("OK")) {

                List<String> type_filter = Arrays.asList("administrative_area_level_1", "locality", "sublocality");

                JSONArray jsonResults = jsonAll.getJSONArray("results");
                int if_china = 0;
                int j = 0;
                int jsonResults_length = jsonResults.length();
                JSONArray last_result_address_components = jsonResults.getJSONObject(jsonResults_length - 1).getJSONArray("address_components");

                String country_name = last_result_address_components.getJSONObject(last_result_address_components.length() - 1).getString("long_name");

                if (country_name.equals("China")) {

                    if_china = 1;
                }

                if (if_china == 0) {

                    address[0] = country_name;

                } else {

                    for (int m = 0; m < Math.min(jsonResults_length, 4); m++) {

                        if (j < 3) {

                            if (type_filter.contains(jsonResults.getJSONObject(jsonResults_length - m - 1).getJSONArray("types").getString(0))) {

                                address[j] = jsonResults.getJSONObject(jsonResults_length - m - 1).getJSONArray("address_components").getJSONObject(0).getString("long_name");
                                j++;
                            }

                        } else {
                            break;
                        }

                    }

                }

            }

        } catch (Exception e) {

        }

        return address;

    }

    // GET请求并返回JSON对象
    private JSONObject fetchJson(String url) throws Exception {

        JSONObject jResponse = null;
        String rResponse = null;
        HttpGet httpGet = new HttpGet(url);

        try {

            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(httpGet);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                rResponse = EntityUtils.toString(response.getEntity());
                jResponse = new JSONObject(rResponse);

            }

        } catch (ClientProtocolException e1) {

        } catch (IOException e1) {

        } catch (JSONException e1) {

        }

        return jResponse;

    }

}
