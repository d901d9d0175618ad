package com.mt.airad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

// HTTP请求
class HttpRequestClient {

    private HttpClient httpClient;

    private AdState adState;

    private static HttpRequestClient instance = null;

    protected static HttpRequestClient getInstance() {

        if (instance == null) {
            instance = new HttpRequestClient();
        }
        return instance;
    }

    private HttpRequestClient() {

        adState = AdState.getInstance();
    }

    private HttpClient createHttpClient() {

        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
        HttpProtocolParams.setUserAgent(params, "airad-" + AdState.sdkVersion + "/java/android");
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(ccm, params);

    }

    private void closeConnections() {
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    // POST请求
    protected JSONObject postRequest(boolean recreate, String type, int timeout, String url, String requestParams) {

        JSONObject response = null;
        String responseText = null;

        try {

            if (recreate) {

                closeConnections();
                httpClient = null;
                httpClient = createHttpClient();
            }

            if (httpClient == null) {

                httpClient = createHttpClient();
            }

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeout);

            String encryptedParams = encryptText(requestParams);

            if (requestParams == null || encryptedParams == null) {

                return null;
            }

            // 设置了 airad.server 时，请求发往该地址加请求类型
            String server = System.getProperty("airad.server");
            HttpPost httpPost = new HttpPost(server != null ? server + type : decryptText(url));

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("data", encryptedParams));
            HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");

            httpPost.setEntity(entity);
            httpPost.setParams(params);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                responseText = EntityUtils.toString(httpResponse.getEntity());

                if (responseText != null) {

                    response = new JSONObject(decryptText(responseText));

                }
            }

        } catch (ClientProtocolException e1) {

            AirLog.logException(".");
        } catch (IOException e1) {

            AirLog.logException("..");
        } catch (JSONException e1) {

            AirLog.logException("...");
        } catch (NullPointerException e1) {

            AirLog.logException("....");
        } catch (ParseException e1) {

            AirLog.logException(".....");
        } catch (IllegalStateException e1) {

            AirLog.logException("......");
        }

        return response;

    }

    // 图片请求
    protected HashMap<String, Bitmap> fetchBitmaps(HashMap<String, String> urlMap) {

        HashMap<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();

        try {

            String[] imageNames = adState.imageNames;

            for (int i = 0; i < imageNames.length; i++) {

                if (urlMap.containsKey(imageNames[i])) {

                    HttpURLConnection conn = (HttpURLConnection) new URL(urlMap.get(imageNames[i])).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setDoInput(true);
                    conn.connect();
                    int statusCode = conn.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_OK) {

                        InputStream inputStream = conn.getInputStream();
                        bitmapMap.put(imageNames[i], BitmapFactory.decodeStream(inputStream));
                        inputStream.close();
                    }

                }

            }

        } catch (MalformedURLException e) {

            bitmapMap.clear();

        } catch (IOException e) {

            bitmapMap.clear();

        } catch (NullPointerException e) {

            bitmapMap.clear();
        }
        return bitmapMap;

    }

    // 解码文本
    private String decryptText(String text) {

        return DesCipher.decryptFromBase64(text);
    }

    // 编码请求体
    private String encryptText(String text) {

        return DesCipher.encryptToBase64(text);
    }

}
