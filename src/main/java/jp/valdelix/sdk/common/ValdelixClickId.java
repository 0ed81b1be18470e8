/*
 * Keeps an encrypted, persisted list of click records for packages that are not installed yet, and
 * reports one record once its package shows up as installed after the click. Each record holds
 * click id, app id, package name and registration time in epoch milliseconds, all under the "data"
 * array of the static _commonJsonData. registItem and checkItems both call load first, change the
 * in-memory JSON, then call save. load reuses the in-memory copy for five minutes after the last
 * load or save; otherwise it rereads and decrypts the stored string. A successful report removes
 * its record in the network callback.
 */
package jp.valdelix.sdk.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixClickId {

	private static final String _keyCreatedAt = "created_at";
	private static final String _keyPackageName = "package_name";
	private static final String _keyClickId = "click_id";
	private static final String _keyAppliId = "appli_id";
	private static final String _keyRoot = "data";
	private static final String _commonJsonFilename = "valdelix_click_ids.json";

	// データの定期削除用
	private static long _modifiedTime = 0; // 最終更新日
	/**
	 * 30*24*3600 is 2,592,000 as an int, and the final 1000L makes the product long, giving
	 * 2,592,000,000 ms. That is above Integer.MAX_VALUE, so an int product would overflow.
	 */
	private static final long _defaultClickIdLimitTime = 30 * 24 * 3600 * 1000L; // クリックIDの保持上限時間
																					// 30日
	private static long _clickIdLimitTime = _defaultClickIdLimitTime; // クリックIDの保持上限時間
	/**
	 * 300,000 ms, so a load within five minutes of the last load or save keeps the in-memory data.
	 */
	private static long _modifiedTimeInterval = 5 * 60 * 1000L; // データ更新する間隔 5分間
	// データ
	private static JSONObject _commonJsonData = null; // クリックデータの保持JSON

	// =============================================================
	// PublicMethod
	// =============================================================
	public static String newClickId() {
		// A random UUID string, for example 36 characters with hyphens.
		return UUID.randomUUID().toString();
	}

	public static void registItem(String clickId, String appliId, String packageName) {

		LogUtils.debug(String.format("[ValdelixClickId] registItem"));

		// パッケージ名が指定されていないものは対象外
		if (TextUtils.isEmpty(packageName)) {
			return;
		}
		// パッケージがインストール済みの場合は、対象外
		if (searchInstalledPackage(packageName) == true) {
			return;
		}

		boolean isSave = false;
		// Refreshes from storage first, so the upsert and the following save build on the stored
		// list and don't overwrite it with a stale copy.
		load();
		isSave = registItemToJson(clickId, appliId, packageName);
		if (isSave == true) {
			save();
		}
	}

	public static void checkItems() {
		// 最新の状態に更新
		load();
		// 期限が切れていたものを削除
		if (checkExpired() == true) {
			save();
		}
		// インストールされているものを判断して、対象をレポートする
		checkInstalled();
	}

	/**
	 * Zero or negative resets to the default, so setClickIdLimitTime(0) gives 2,592,000,000 ms.
	 */
	public static void setClickIdLimitTime(long limiTime) {
		if (limiTime > 0) {
			_clickIdLimitTime = limiTime;
		} else {
			_clickIdLimitTime = _defaultClickIdLimitTime;
		}
	}

	// =============================================================
	// PrivateMethod
	// =============================================================
	private static String keyname() {
		// The preference name is the SHA-256 of the filename. load and save must both use it to
		// reach the same entry.
		return EncryptionUtils.sha256(_commonJsonFilename);
	}

	private static void load() {

		LogUtils.debug("[ValdelixClickId] load");
		// データがnullでない場合、5分以内の場合on memoryのデータで十分と判断
		if (_commonJsonData != null) {

			long nowTime = System.currentTimeMillis();
			// Example: a load at t=1,000,000 means any load before t=1,300,000 returns early with
			// the cached object.
			if (_modifiedTime + _modifiedTimeInterval > nowTime) {
				LogUtils.debug("[ValdelixClickId] not need to update common data");
				return;
			}
		}

		// データの取得
		String data = Utils.getSharedPreferenceDataString(null, keyname());
		// A missing value, failed decryption or unparsable JSON all leave the data null without
		// updating _modifiedTime, so the next call reads storage again.
		if (data == null) {
			_commonJsonData = null;
		} else {

			// データの復号
			String decryptedJson = EncryptionUtils.decryptAES128(_commonJsonFilename, data);
			if (decryptedJson == null) {
				_commonJsonData = null;
			} else {
				// JSONオブジェクトの作成
				try {
					_commonJsonData = new JSONObject(decryptedJson);
					// Only a successful parse restarts the five-minute cache window.
					_modifiedTime = System.currentTimeMillis();
					LogUtils.debug("[ValdelixClickId] load finish = " + decryptedJson);
				} catch (Exception e) {
					_commonJsonData = null;
				}
			}
		}
	}

	private static void save() {

		// When no data is loaded or registered, nothing is written, so stored data is never
		// replaced by an empty value.
		if (_commonJsonData == null) {
			return;
		}
		LogUtils.debug("[ValdelixClickId] save");

		// JSONのデータを文字列化
		String strJson = _commonJsonData.toString();
		// AES暗号化
		String enc = EncryptionUtils.encryptAES128(_commonJsonFilename, strJson);
		// 保存
		Utils.setSharedPreferenceDataString(null, keyname(), enc);

		// Saving also restarts the cache window, since memory now matches storage.
		_modifiedTime = System.currentTimeMillis();

		LogUtils.debug("[ValdelixClickId] save finish = " + strJson);
	}

	private static boolean registItemToJson(String clickId, String appliId, String packageName) {
		LogUtils.debug(String.format("[ValdelixClickId] regist start"));
		// 新規作成
		if (_commonJsonData == null) {
			_commonJsonData = new JSONObject();
		}

		long nowTime = System.currentTimeMillis();
		// Used only to format log output. The stored created_at stays a raw millisecond long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);

		// 存在確認
		JSONArray arrTarget = _commonJsonData.optJSONArray(_keyRoot);
		if (arrTarget == null) {
			arrTarget = new JSONArray();
		}
		boolean isCreateNew = true;
		// Records are keyed by app id. A new click for the same app replaces click id and package
		// and resets created_at, which restarts its expiry period.
		for (int idx = 0; idx < arrTarget.length(); idx++) {
			JSONObject item = arrTarget.optJSONObject(idx);
			if (TextUtils.equals(appliId, item.optString(_keyAppliId))) {
				try {
					isCreateNew = false;
					// 含まれている場合は上書き
					item.put(_keyClickId, clickId);
					item.put(_keyPackageName, packageName);
					item.put(_keyCreatedAt, nowTime);
					// The record is put back at its own index, so order and count stay the same.
					arrTarget.put(idx, item);
					_commonJsonData.put(_keyRoot, arrTarget);

					LogUtils.debug(String.format("[ValdelixClickId] replace : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, appliId, _keyClickId, clickId,
							_keyPackageName, packageName, _keyCreatedAt, sdf.format(nowTime)));
					return true;
				} catch (JSONException e) {
					return false;
				}
			}
		}
		// 新規の場合
		if (isCreateNew == true) {
			try {
				JSONObject addData = new JSONObject();
				addData.put(_keyClickId, clickId);
				addData.put(_keyAppliId, appliId);
				addData.put(_keyPackageName, packageName);
				addData.put(_keyCreatedAt, nowTime);
				arrTarget.put(addData);
				_commonJsonData.put(_keyRoot, arrTarget);
				LogUtils.debug(String.format("[ValdelixClickId] new : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, appliId, _keyClickId, clickId,
						_keyPackageName, packageName, _keyCreatedAt, sdf.format(nowTime)));
			} catch (JSONException e) {
				return false;
			}
		}
		return true;
	}

	private static boolean checkExpired() {

		if (_commonJsonData == null) {
			return false;
		}
		LogUtils.debug(String.format("[ValdelixClickId] checkExpired start"));
		long nowTime = System.currentTimeMillis();
		long datatime = 0;

		JSONArray arrTarget = _commonJsonData.optJSONArray(_keyRoot);

		boolean isCommonDataChange = false;
		// Walks backward so remove(idx) only shifts entries that were already checked.
		for (int idx = arrTarget.length() - 1; idx >= 0; idx--) {
			JSONObject item = arrTarget.optJSONObject(idx);
			datatime = item.optLong(_keyCreatedAt);
			// Example: created_at 1,000 with the 30-day limit expires once now reaches
			// 2,592,001,000, because the test uses <=.
			if (datatime + _clickIdLimitTime <= nowTime) {
				isCommonDataChange = true;
				Date date = new Date(datatime);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
				LogUtils.debug(String.format("[ValdelixClickId] remove expired : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId, item.optString(_keyAppliId),
						_keyClickId, item.optString(_keyClickId), _keyPackageName, item.optString(_keyPackageName), _keyCreatedAt, sdf.format(date)));
				arrTarget.remove(idx);
			}
		}
		if (isCommonDataChange == true) {
			try {
				_commonJsonData.put(_keyRoot, arrTarget);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}

		return false;
	}

	private static boolean searchInstalledPackage(String packageName) {

		return Utils.isInstalledAppli(packageName);
	}

	private static void checkInstalled() {

		if (_commonJsonData == null) {
			return;
		}

		// 登録後にインストールされたものを1件レポートする
		PackageManager pm = ValdelixSettings.getContext().getPackageManager();
		JSONArray arrTarget = _commonJsonData.optJSONArray(_keyRoot);

		for (int idx = 0; idx < arrTarget.length(); idx++) {
			JSONObject item = arrTarget.optJSONObject(idx);
			String packageName = item.optString(_keyPackageName);

			PackageInfo pi = null;
			try {
				// NameNotFoundException means the package is not installed, so the record is kept
				// and skipped.
				pi = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			// インストール時刻が登録時刻よりも新しい場合
			if (item.optLong(_keyCreatedAt) < pi.firstInstallTime) {
				try {
					final String capturedClickId = item.getString(_keyClickId);
					final String appliId = item.getString(_keyAppliId);
					// The install time is sent without milliseconds but with the zone offset.
					final String cdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.JAPAN).format(new Date(pi.firstInstallTime));

					ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
						@Override
						public void onSuccess(Object response) {
							// The callback may run later, so it refreshes from storage before
							// removing the record and saving.
							load();
							// レポートが成功した場合は、該当データを削除する
							if (removeItemByClickId(capturedClickId) == true) {
								save();
							}
						}

						@Override
						public void onFailure(Throwable e) {
							// 失敗時は次回に期待
						}
					};
					LogUtils.debug(String.format("[ValdelixClickId] click_id = %s, appli_id_to = %s, created_at = %s", capturedClickId, appliId, cdate));
					AnalysisNetwork.postInstallAfterClick(capturedClickId, appliId, cdate, handler);

				} catch (JSONException e) {
					continue;
				}
				// Stops after the first record reported, so each checkItems posts at most one
				// report. A record with a missing key is skipped instead.
				break;
			}
		}
	}

	private static boolean removeItemByClickId(String clickId) {

		if (_commonJsonData == null) {
			return false;
		}
		JSONArray arrTarget = _commonJsonData.optJSONArray(_keyRoot);

		// Scans from the end and returns after the first match, so only one record with this click
		// id is removed.
		for (int idx = arrTarget.length() - 1; idx >= 0; idx--) {
			JSONObject item = arrTarget.optJSONObject(idx);
			String cid = item.optString(_keyClickId);
			if (TextUtils.equals(cid, clickId)) {
				long datatime = item.optLong(_keyCreatedAt);
				Date date = new Date(datatime);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
				LogUtils.debug(String.format("[ValdelixClickId] remove noticed : %s = %s, %s = %s, %s = %s, %s = %s", _keyAppliId,
						item.optString(_keyAppliId), _keyClickId, cid, _keyPackageName, item.optString(_keyPackageName), _keyCreatedAt, sdf.format(date)));
				arrTarget.remove(idx);
				try {
					_commonJsonData.put(_keyRoot, arrTarget);
					return true;
				} catch (JSONException e) {
					return false;
				}
			}
		}
		return false;
	}

}
