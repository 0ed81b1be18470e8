/*
 * Caches the Google advertising ID info in static fields and answers the ID and limit-ad-tracking
 * queries from that cache. checkIsGooglePlayServiceAvailable starts a background thread that
 * fetches the info, then sets the availability and processing flags. Until that thread has stored
 * a result, getAdId returns null and isLimitAdTrackingEnabled returns false. isProcessingAdId
 * tells callers whether a fetch is still running. Whenever ValdelixSettings reports in-app
 * opt-out, the getters skip the cache and return idZero and true instead.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * Googleデバイス広告ID取得＆確認用ユーティリティークラス.
 *
 */
public class GoogleAdvertisingId {

    /**
     * Written only by the worker thread in checkIsGooglePlayServiceAvailable and read from any
     * thread, hence volatile. It stays null until a fetch succeeds, and a later fetch that throws
     * leaves the earlier value in place.
     */
    private static volatile AdvertisingIdClient.Info adIdInfo;

    private static final String idZero = "00000000-0000-0000-0000-000000000000";

    private static volatile boolean isGooglePlayServiceAvailable = false;
    /**
     * True from the moment a check is started until its worker thread finishes, whether the fetch
     * succeeded or threw one of the caught exceptions.
     */
    private static volatile boolean adIdProcessing = false;

    /**
     * GoogleデバイスAdvertising Idの取得.<br>
     * デバイスAdvertising Idを返す。<br>
     *
     * @return String デバイスAdvertising Id
     */
    public static String getAdId() {
        // Opt-out is checked on every call, so a change in that setting takes effect at once, even
        // with adIdInfo cached.
        if (!ValdelixSettings.isForceOptOutInApp()) {
            if (adIdInfo == null) {
                return null;
            } else {
                return adIdInfo.getId();
            }
        } else {
            // アプリ内OPT-OUTの場合は、ゼロのIDを返す。
            return idZero;
        }
    }

    /**
     * 広告追跡制限の取得.<br>
     * 広告追跡制限の状態を返す。<br>
     *
     * @return boolean true=選択、false=未選択
     */
    public static boolean isLimitAdTrackingEnabled() {
        if (!ValdelixSettings.isForceOptOutInApp()) {
            // Availability is checked first. While a new check is running the flag has been reset
            // to false, so this returns false even if an older adIdInfo is cached.
            if (!isGooglePlayServiceAvailable()) {
                return false;
            }
            if (adIdInfo == null) {
                return false;
            } else {
                return adIdInfo.isLimitAdTrackingEnabled();
            }
        } else {
            return true;
        }
    }

    /**
     * GooglePlayServiceが利用可能かどうかの取得.
     *
     * @return boolean
     */
    public static boolean isGooglePlayServiceAvailable() {
        return isGooglePlayServiceAvailable;
    }

    /**
     * GooglePlayServiceが利用可能かどうかをチェック.
     */
    public static void checkIsGooglePlayServiceAvailable() {
        checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
    }

    public static void checkIsGooglePlayServiceAvailable(final Context _context) {

        // AdvertisingIdClient.getAdvertisingIdInfo()処理は別スレッドで行う。

        if (!ValdelixSettings.isForceOptOutInApp()) {
            try {
                // Both flags are set before the thread starts, so readers see the check as in
                // progress and the service as unavailable until the worker thread stores its
                // outcome.
                isGooglePlayServiceAvailable = false;
                adIdProcessing = true;
                new Thread() {
                    public void run() {
                        try {
                            adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                            isGooglePlayServiceAvailable = true;
                        } catch (IllegalStateException e) {
                            LogUtils.printStackTrace(e);
                            isGooglePlayServiceAvailable = false;
                        } catch (GooglePlayServicesRepairableException e) {
                            LogUtils.printStackTrace(e);
                            isGooglePlayServiceAvailable = false;
                        } catch (IOException e) {
                            LogUtils.printStackTrace(e);
                            isGooglePlayServiceAvailable = false;
                        } catch (GooglePlayServicesNotAvailableException e) {
                            LogUtils.printStackTrace(e);
                            isGooglePlayServiceAvailable = false;
                        }
                        // Cleared after the try, so it is reset both on success and after any of
                        // the four caught exceptions.
                        adIdProcessing = false;
                        LogUtils.debug("***** check AdvertisingIdClient : " + adIdInfo);
                    }
                }.start();
            } catch (Exception e) {
                LogUtils.debug("***** error to check Google Play Service : ");
                LogUtils.printStackTrace(e);
                isGooglePlayServiceAvailable = false;
                adIdProcessing = false;
            }
        } else {
            // Under opt-out no fetch is made and both flags are set at once; the getters never
            // read adIdInfo in this case.
            isGooglePlayServiceAvailable = true;
            adIdProcessing = false;
        }

    }

    public static boolean isProcessingAdId() {
        return adIdProcessing;
    }
}
