/*
 * Runs one HTTP GET or POST on whichever thread calls run() and reports the result to a
 * ValdelixHttpResponseHandler. It also keeps a per-host cookie jar in the SDK cookie
 * SharedPreferences. Text requests send the stored cookies for the target host. After a 200
 * response they parse the Set-Cookie headers, merge them into that host's entry and save the jar.
 * Binary requests skip cookies and return raw bytes. The jar is read from the V2 key first and
 * from the older V1 key as a fallback, but it is always saved to the V2 key.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one request. urlConnection is assigned in run() and read by setCookieStore
 * and loadCookie, so those two only work while run() is in progress.
 */
public class ValdelixHttpRequest implements Runnable {
    public enum HttpMethod {
        GET, POST
    }

    private final int socketTimeout;
    private final int connectionTimeout;
    private final HashMap<String, String> params;
    private final ValdelixHttpResponseHandler responseHandler;
    private final SharedPreferences cookiePrefs;
    private final String url;
    private final HttpMethod method;
    private final boolean binary;
    /**
     * Set in run() from the URL protocol. It is true only for https URLs.
     */
    private boolean useSsl;
    /**
     * Opened in run(). It is shared with the cookie helpers so they can read its response headers
     * and set its request headers.
     */
    private HttpURLConnection urlConnection;

    public ValdelixHttpRequest(String url,
                                SharedPreferences cookiePrefs, HashMap<String, String> params, HttpMethod method,
                                int connectTimeout,
                                int socketTimeout, ValdelixHttpResponseHandler responseHandler) {

        // check if localdock url
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.LOCALDOCK) {
            this.url = url.replaceFirst("localdock", ValdelixConsts.Environment.LOCALDOCK.getHost());
            LogUtils.debug("localdock URL = " + this.url);
        } else {
            this.url = url;
        }

        this.params = params;
        this.method = method;
        this.cookiePrefs = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_COOKIE);
        this.responseHandler = responseHandler;
        this.socketTimeout = socketTimeout;
        this.connectionTimeout = connectTimeout;
        // With binary false, run() takes the text path, which sends and saves cookies.
        this.binary = false;    // default text data.
    }

    public ValdelixHttpRequest(String url,
                                SharedPreferences cookiePrefs, HashMap<String, String> params, HttpMethod method,
                                int connectTimeout,
                                int socketTimeout, ValdelixHttpResponseHandler responseHandler, boolean binaryFlag) {

        // check if localdock url
        if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.LOCALDOCK) {
            this.url = url.replaceFirst("localdock", ValdelixConsts.Environment.LOCALDOCK.getHost());
            LogUtils.debug("localdock URL = " + this.url);
        } else {
            this.url = url;
        }

        this.params = params;
        this.method = method;
        this.cookiePrefs = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_COOKIE);
        this.responseHandler = responseHandler;
        this.socketTimeout = socketTimeout;
        this.connectionTimeout = connectTimeout;
        // When binaryFlag is true, run() skips cookies entirely and hands the body to the handler
        // as a byte array.
        this.binary = binaryFlag;
    }

    @Override
    public void run() {
        OutputStream outStream = null;
        InputStream in = null;
        ByteArrayOutputStream baOutStream = null;
        try {
            URL tmpUrl = new URL(this.url);
            String protocol = tmpUrl.getProtocol();
            useSsl = "https".equals(protocol);

            urlConnection = (HttpURLConnection) tmpUrl.openConnection();
            // Both timeouts are in milliseconds, and 0 means wait indefinitely.
            urlConnection.setConnectTimeout(this.connectionTimeout);
            urlConnection.setReadTimeout(this.socketTimeout);
            urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            urlConnection.setDoInput(true);

            if (useSsl) {

                // The cast holds because only https URLs reach this branch, and those open an
                // HttpsURLConnection.
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);

            }

            if (this.method == HttpMethod.POST) {
                urlConnection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream() is called, otherwise writing the
                // POST body fails.
                urlConnection.setDoOutput(true);
            } else {
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
            }

            // バイナリデータの場合
            if (this.binary) {
                // The binary path connects before writing the body. It never loads or saves
                // cookies.
                urlConnection.connect();
                if (this.method == HttpMethod.POST) {

                    // The POST body is built by makeURL from params with an empty base and sent as
                    // UTF-8 bytes.
                    StringBuilder par = ValdelixConnectionUtils.makeURL("", false, this.params, false);
                    // output stream
                    outStream = urlConnection.getOutputStream();
                    outStream.write(par.toString().getBytes(StandardCharsets.UTF_8));
                    outStream.flush();
                }

                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // goes to the failure callback through the exception below.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] buf = new byte[1024];
                    in = urlConnection.getInputStream();

                    baOutStream = new ByteArrayOutputStream();

                    int len = 0;
                    // Copies the body in 1 KB chunks until read returns -1 at end of stream.
                    while ((len = in.read(buf)) > 0) {
                        baOutStream.write(buf, 0, len);
                    }

                    // 成功コールバック
                    responseHandler.sendSuccessMessage(baOutStream.toByteArray());
                } else {
                    // The message carries the URL and the server's reason phrase. The catch below
                    // turns it into sendFailureMessage.
                    throw new Exception("request url : " + urlConnection.getURL().toString()
                            + " response message : " + urlConnection.getResponseMessage());
                }
            } else {
                // Cookies must be attached before the body is written, because request headers
                // cannot change once getOutputStream has connected.
                loadCookie(urlConnection.getURL().getHost());

                if (this.method == HttpMethod.POST) {
                    StringBuilder par = ValdelixConnectionUtils.makeURL("", false, this.params, false);
                    LogUtils.debug("################## par: " + par);
                    outStream = urlConnection.getOutputStream();
                    outStream.write(par.toString().getBytes(StandardCharsets.UTF_8));
                    outStream.flush();
                }


                // For POST, getOutputStream has already connected, so this call only matters for
                // GET.
                urlConnection.connect();

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    in = urlConnection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    String resString;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line terminators, so a body of "a\nb" arrives as "ab".
                    while ((resString = reader.readLine()) != null) {
                        sb.append(resString);
                    }
                    // Set-Cookie headers are saved only after the whole body has been read, and
                    // only for 200 responses.
                    resString = sb.toString();
                    LogUtils.debug("##################" + resString);
                    // set cookie
                    setCookieStore();

                    // success callback
                    responseHandler.sendSuccessMessage(resString);
                } else {
                    throw new Exception("request url : " + urlConnection.getURL().toString()
                            + " response message : " + urlConnection.getResponseMessage());
                }

            }
        } catch (Exception e) {
            // 失敗コールバック
            LogUtils.printStackTrace(e);
            // The failure callback runs before the finally block releases the connection and
            // streams.
            responseHandler.sendFailureMessage(e);
        } finally {
            if (urlConnection != null) {
                // The connection is released first. Errors from closing the streams are only
                // logged.
                urlConnection.disconnect();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
                if (baOutStream != null) {
                    baOutStream.close();
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Merges this response's Set-Cookie headers into the stored entry for the request host and
     * writes the whole jar back to the V2 key.
     */
    private synchronized void setCookieStore() {
        SharedPreferences prefs = this.cookiePrefs;

        // With no Set-Cookie header the stored jar is left untouched.
        List<String> cookieInfos = urlConnection.getHeaderFields().get("Set-Cookie");
        if (cookieInfos == null) {
            return;
        }

        String host = urlConnection.getURL().getHost();
        JSONObject cookies = decodeCookieFormat(cookieInfos);

        if (cookies == null) {
            return;
        }

        // If there is no V2 data, the V1 data is converted to V2 format, so the first save also
        // moves V1 cookies under the V2 key.
        JSONObject jsonData = loadJsonDataV2(prefs);
        if (jsonData == null) {
            jsonData = loadJsonData(prefs);
        }

        try {
            if (jsonData == null) {
                jsonData = new JSONObject();
            } else {
                JSONObject prevCookies = jsonData.optJSONObject(host);
                if (prevCookies != null) {
                    // A newly received cookie replaces the stored one with the same name. Other
                    // stored cookies for the host are kept.
                    cookies = mergeCookie(prevCookies, cookies);
                }
            }

            jsonData.put(host, cookies);
            storeJsonDataV2(prefs, jsonData);
        } catch (JSONException e) {
            LogUtils.debug("failed to store Json data: " + host);
        }

    }

    /**
     * Adds a Cookie header built from the jar entry for host. If nothing is stored, no header is
     * sent.
     */
    private synchronized void loadCookie(String host) {
        SharedPreferences prefs = this.cookiePrefs;
        String encodedCookies = getCookie(prefs, host);
        if (!TextUtils.isEmpty(encodedCookies)) {
            urlConnection.setRequestProperty("Cookie", encodedCookies);
        }
    }

    /**
     * Returns the cookies for targetHost as "name=value;" pairs, or "" if none exist. The V2 entry
     * wins, and V1 is consulted only when V2 has nothing for that host.
     */
    public static String getCookie(SharedPreferences prefs, String targetHost) {
        prefs = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_COOKIE);
        if (prefs == null) {
            return "";
        }

        // V2から取得を試みる
        JSONObject jsonData = loadJsonDataV2(prefs);
        if (jsonData != null) {
            JSONObject cookie = jsonData.optJSONObject(targetHost);
            if (cookie != null) {
                return encodeCookieFormat(cookie);
            }
        }

        // V1から取得を試みる
        jsonData = loadJsonData(prefs);
        if (jsonData != null) {
            JSONObject cookie = jsonData.optJSONObject(targetHost);
            if (cookie != null) {
                return encodeCookieFormat(cookie);
            }
        }

        return "";
    }

    /**
     * The preference key is a SHA-256 hash of the constant. The same constant is passed as the key
     * argument to the AES helpers.
     */
    private static String getSharedPrefKeyCookie() {
        return EncryptionUtils.sha256(ValdelixConstsForSDK.PrefKeyCookie);
    }

    private static String getSharedPrefKeyCookieV2() {
        return EncryptionUtils.sha256(ValdelixConstsForSDK.PrefKeyCookieV2);
    }

    /**
     * Parses Set-Cookie lines into an object keyed by cookie name. For example, "sid=abc; Path=/;
     * HttpOnly" gives {"sid":{"name":"sid","value":"abc","path":"/","httponly":""}}.
     */
    private static JSONObject decodeCookieFormat(List<String> cookieInfos) {
        JSONObject cookies = new JSONObject();

        // no cookie
        if (cookieInfos == null) {
            // Only a null list gives null. An empty list gives an empty object.
            return null;
        }

        for (int i = 0; i < cookieInfos.size(); i++) {
            String cookieInfo = cookieInfos.get(i);
            String[] params = cookieInfo.split(";");

            int max = params.length;
            if (max <= 0) {
                continue;
            }

            JSONObject jsonForEach = new JSONObject();

            String[] nameValue = params[0].split("=", 2);
            // Only the first "=" splits, so "t=ab=c" keeps "ab=c", and "sid=" keeps an empty value.
            if (nameValue.length > 1) {
                String name = nameValue[0].trim();
                String value = nameValue[1].trim();
                try {
                    jsonForEach.put("name", name);
                    jsonForEach.put("value", value);
                } catch (final JSONException e) {
                    LogUtils.debug("set-cookie skip : " + name);
                    continue;
                }

                // Attribute names are lowercased, and attributes without "=" get an empty value.
                for (int j = 1; j < params.length; j++) {
                    String elm = params[j];
                    String paramName;
                    String paramValue;

                    String[] elms = elm.split("=");
                    if (elms.length <= 1) {
                        paramName = elms[0].trim().toLowerCase();
                        paramValue = "";
                    } else {
                        paramName = elms[0].trim().toLowerCase();
                        paramValue = elms[1].trim();
                    }

                    try {
                        jsonForEach.put(paramName, paramValue);
                    } catch (final JSONException e) {
                        LogUtils.debug("set-cookie parameter skip : " + name + ", " + paramName);
                    }

                }

                try {
                    // If one response sets the same name twice, the later line wins.
                    cookies.put(name, jsonForEach);
                } catch (final JSONException e) {
                    LogUtils.debug("set-cookie skip (2) : " + name);
                }

            }

        }

        return cookies;
    }

    /**
     * Returns dest with each src cookie added or replacing the one of the same name. For example,
     * stored {a,b} merged with new {b,c} gives {a, new b, c}.
     */
    private static JSONObject mergeCookie(JSONObject destJsonObj, JSONObject srcJsonObj) {
        Iterator<String> srcKeyItr = srcJsonObj.keys();

        JSONObject result = null;
        try {
            // Working on a copy leaves destJsonObj unchanged. If the copy fails, dest is returned
            // as it was.
            result = new JSONObject(destJsonObj.toString());

            while (srcKeyItr.hasNext()) {
                String srcKey = srcKeyItr.next();

                try {
                    JSONObject srcJElm = srcJsonObj.getJSONObject(srcKey);

                    result.put(srcKey, srcJElm);
                } catch (JSONException e) {
                    LogUtils.debug("cookie merge skip : " + srcKey);
                }
            }

        } catch (JSONException e) {
            LogUtils.debug("failed to merge cookie");
            result = destJsonObj;
        }

        return result;
    }

    /**
     * Joins entries as "name=value;" with no spaces, e.g. {"a":{value 1},"b":{value 2}} gives
     * "a=1;b=2;". Entries without a "value" are skipped.
     */
    private static String encodeCookieFormat(JSONObject jsonObj) {
        Iterator<String> itr = jsonObj.keys();
        StringBuilder sb = new StringBuilder();

        while (itr.hasNext()) {
            String key = itr.next();
            try {
                sb.append(String.join("=", key, jsonObj.getJSONObject(key).getString("value"))).append(";");
            } catch (JSONException e) {
                LogUtils.debug("cookie encode skip : " + key);
            }
        }

        return sb.toString();
    }

    /**
     * Reads the V1 layout, which maps each host to an array of "name=value" strings, and converts
     * it to the V2 layout of host to name to {name, value}.
     */
    private static synchronized JSONObject loadJsonData(SharedPreferences prefs) {
        String jsonDataStr = prefs.getString(getSharedPrefKeyCookie(), null);
        if (jsonDataStr != null) {
            jsonDataStr = EncryptionUtils.decryptAES128(ValdelixConstsForSDK.PrefKeyCookie, jsonDataStr);
            LogUtils.debug("CookieString: " + jsonDataStr);
        }

        if (jsonDataStr == null) {
            return null;
        }

        JSONObject jsonObj = null;
        JSONObject v2Data = null;

        try {
            jsonObj = new JSONObject(jsonDataStr);
        } catch (JSONException e) {
            LogUtils.debug("stored cookie not found");
            return null;
        }

        v2Data = new JSONObject();
        // convert from V1 to V2
        Iterator<String> itr = jsonObj.keys();
        while (itr.hasNext()) {
            String host = itr.next();
            JSONArray cookies;
            JSONObject cookie;

            try {
                cookies = jsonObj.getJSONArray(host);
            } catch (JSONException e) {
                // A host whose value is not an array is left out of the result.
                LogUtils.debug("host cookie data not found : " + host);
                continue;
            }

            try {
                cookie = new JSONObject();
                for (int i = 0; i < cookies.length(); i++) {
                    String[] cookieParam = cookies.getString(i).split("=");
                    JSONObject cookieElm = new JSONObject();

                    String name = cookieParam[0].trim();
                    String value = cookieParam[1].trim();

                    cookieElm.put("name", name);
                    cookieElm.put("value", value);

                    cookie.put(name, cookieElm);
                }

                v2Data.put(host, cookie);

            } catch (JSONException e) {
                LogUtils.debug("failed to make host cookie data from stored data : " + host);
            }
        }

        return v2Data;
    }

    private static synchronized void storeJsonData(SharedPreferences prefs, JSONObject jsonObj) {
        JSONObject newCookies = new JSONObject();

        try {
            Iterator<String> itr = jsonObj.keys();
            while (itr.hasNext()) {
                String host = itr.next();
                JSONObject cookie = jsonObj.getJSONObject(host);
                JSONArray arr = new JSONArray();

                Iterator<String> itrInnerCookie = cookie.keys();
                while (itrInnerCookie.hasNext()) {
                    String cookieName = itrInnerCookie.next();
                    JSONObject details = cookie.getJSONObject(cookieName);
                    arr.put(String.join("=", cookieName, details.getString("value")));
                }

                newCookies.put(host, arr);
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        LogUtils.debug("storeJsonData: " + newCookies);

        editor.putString(getSharedPrefKeyCookie(), EncryptionUtils.encryptAES128(ValdelixConstsForSDK.PrefKeyCookie, newCookies.toString()));
        editor.apply();
    }

    /**
     * Returns the decrypted V2 jar, mapping host to cookie name to its fields. Returns null if the
     * key is missing, decryption returns null, or the text is not JSON.
     */
    private static synchronized JSONObject loadJsonDataV2(SharedPreferences prefs) {
        String jsonDataStr = prefs.getString(getSharedPrefKeyCookieV2(), null);
        if (jsonDataStr != null) {
            jsonDataStr = EncryptionUtils.decryptAES128(ValdelixConstsForSDK.PrefKeyCookieV2, jsonDataStr);
            LogUtils.debug("CookieStringV2: " + jsonDataStr);
        }

        if (jsonDataStr == null) {
            return null;
        }

        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonDataStr);
        } catch (JSONException e) {
            LogUtils.debug("stored cookie v2 not found");
            return null;
        }

        return jsonObj;
    }

    /**
     * Replaces the whole V2 jar. apply() updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    private static synchronized void storeJsonDataV2(SharedPreferences prefs, JSONObject jsonObj) {
        final SharedPreferences.Editor editor = prefs.edit();

        LogUtils.debug("storeJsonDataV2: " + jsonObj);

        editor.putString(getSharedPrefKeyCookieV2(), EncryptionUtils.encryptAES128(ValdelixConstsForSDK.PrefKeyCookieV2, jsonObj.toString()));
        editor.apply();
    }

    /**
     * Fixed status and kind values, e.g. "1" for success and "2" for failure.
     */
    public static class HttpResponseValue {
        public static final String STATUS_SUCCESS   = "1";
        public static final String STATUS_FAILED    = "2";
        public static final String KIND_PARAM       = "parameter_error";
        public static final String KIND_AUTH        = "authorization";
    }

}
