/*
 * Wraps the advertising ID helper: the constructor starts its Play services check, then getAdId
 * and getAdState read its results, the latter negating the limit-ad-tracking flag.
 */
package com.obririx.gcm;

import android.app.Activity;

import jp.valdelix.sdk.common.util.GoogleAdvertisingId;

/**
 * 広告ID取得。GoogleAdvertisingId に確認を依頼し、その結果を返す。
 */
public class Google {

	public Google(Activity activity) {
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable(activity);
	}

	/**
	 * 広告IDを取得する（取得前・取得できない場合は null）
	 */
	public String getAdId() {
		return GoogleAdvertisingId.getAdId();
	}

	/**
	 * トラッキング許可の場合 true
	 */
	public boolean getAdState() {
		return !GoogleAdvertisingId.isLimitAdTrackingEnabled();
	}
}
