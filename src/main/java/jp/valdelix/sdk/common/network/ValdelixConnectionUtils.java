/*
 * Builds the device and version parameters the SDK sends with requests, returned as they are or
 * URL-encoded for query strings.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Helpers for the parameters sent with requests.
 */
public class ValdelixConnectionUtils {

    /**
     * Device parameters sent with every request: raw for POST, URL-encoded for GET.
     */
    public static HashMap<String, String> getUserAgentParameters(boolean forGet) {
        HashMap<String, String> raw = new HashMap<String, String>();
        raw.put("ua_os", "android");
        // String.valueOf turns a null Build field into the text null, so these fields never reach
        // the encoder as null.
        raw.put("ua_os_version", String.valueOf(Build.VERSION.RELEASE));
        raw.put("ua_api_level", Integer.toString(Build.VERSION.SDK_INT));
        raw.put("ua_maker", String.valueOf(Build.MANUFACTURER));
        raw.put("ua_model", String.valueOf(Build.MODEL));
        // Locale.toString gives forms such as en_US.
        raw.put("ua_locale", Locale.getDefault().toString());
        raw.put("ua_sdk_version", ValdelixSettings.getSDKVersion());
        raw.put("ua_app_version", ValdelixSettings.getAppVersion());
        if (!forGet) {
            return raw;
        }

        HashMap<String, String> encoded = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            try {
                // Values are encoded as UTF-8 form data, so a model Pixel 7 is sent as Pixel+7;
                // keys are left as they are.
                encoded.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
        return encoded;
    }
}
