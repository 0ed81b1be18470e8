/*
 * Static helpers shared by the SDK: environment and package checks, initialization gates that
 * report failures to listeners, typed SharedPreferences access, date and time formatting, hex and
 * SHA-256 encoding, and a cached JSON table that maps app IDs to click IDs. The table sits in
 * _commonJsonData as {"data":[{appli_id, click_id, created_at}, ...]}. getClickIdFromAppliId and
 * putAppliIdAndClickId load it through readJsonFromSharedPref, which reloads from storage at most
 * once per five-minute window tracked by _modifiedTime. They then drop entries older than thirty
 * days, and the put path writes the table back. MediaStore-file and BlobStore read/write routines
 * work on the same cache and timestamp as alternative storage back ends.
 */
package jp.valdelix.sdk.common.util;

import android.app.blob.BlobHandle;
import android.app.blob.BlobStoreManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Valdelix SDKのAndroidユーティリティクラス.
 * SDK共通の機能を扱う。
 */
public class Utils {

	/**
	 * {@link java.security.MessageDigest}用のAlgorithm名定数（SHA-256）
	 */
	private static final String ALGO_SHA256 = "SHA-256";

	/**
	 * {@link java.security.MessageDigest}用のAlgorithm名定数.
	 * SDK内で使用するAlgorithmを設定する
	 */
	private static final String ALGO_USING					= ALGO_SHA256;

	/**
	 * 共通JSONデータ（アプリIDとクリックIDの対応）
	 */
	private static JSONObject _commonJsonData;

	/**
	 * 最後にファイルの内容を読み書きした時のエポックタイム保持用変数
	 */
	private static long _modifiedTime;

	/**
	 * ファイル最終更新時間の更新間隔
	 */
	private static long _modifiedTimeInterval				= 1000l * 60l * 5l;

	/**
	 * Passed as the tag argument when the BlobHandle for the click table is built.
	 */
	private static String _commonJsonTag					= "1.0.0.0"; // ファイルのバージョン名
	/**
	 * Passed as the label argument of that same BlobHandle.
	 */
	private static String _commonJsonLabel					= "valdelix clicks";
	/**
	 * This one name serves as the MediaStore DISPLAY_NAME, as the SharedPreferences key and as the
	 * input hashed into the BlobHandle digest, so changing it orphans data stored under the old
	 * name in all three places.
	 */
	private static String _commonJsonFilename				= "valdelix_click_ids.json";
	/**
	 * Thirty days in milliseconds is 2,592,000,000, which is more than Integer.MAX_VALUE
	 * (2,147,483,647); the l suffixes keep every multiplication in long arithmetic so the product
	 * does not overflow.
	 */
	private static long _clickIdLimitTime					= 1000l * 60l * 60l * 24l * 30l;

	/**
	 * Blobのセッション ID（0 は未作成）
	 */
	private static long sessionId;

	/**
	 * Returns true on every call, so the version gate that opens initCheck and initCheckSDK passes
	 * on any device.
	 */
	public static boolean isSupportedAndroidVersion() {
		return true;
	}

	/**
	 * 外部ストレージが使用できる状態であるかを判定する
	 *
	 * @return ストレージが使用できる状態なら true、できない状態なら false.
	 */
	public static boolean canUseExternalStorage() {
		// Only MEDIA_MOUNTED counts as usable; read-only mounts and every other state return
		// false.
		String state = Environment.getExternalStorageState();

		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * 対象となるアプリがインストールされているかをフラグの戻すメソッド<p>
	 * アプリがインストールされているかを判定する
	 * @param packageName 対象アプリのパッケージ名
	 * @return boolean フラグ
	 */
	public static boolean isInstalledAppli(String packageName) {
		// A null name is rejected here so that getPackageInfo is never called with it.
		if (packageName == null) {
			return false;
		}

		try {
			// API 33 and later take a PackageInfoFlags object, while older releases use the int
			// overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ValdelixSettings.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA));
			}
			else {
				ValdelixSettings.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			}
		} catch (Exception e) {
			// getPackageInfo throws NameNotFoundException for an unknown package, so any exception
			// is read as "not installed".
			return false;
		}

		return true;
	}

	/**
	 * 外部ストレージのディレクトリハンドルを取得する
	 *
	 * @param filepath ファイルのパス.
	 * @return パスから生成した外部ストレージのディレクトリハンドル.
	 */
	public static File getExternalStorageDirectoryHandle(String filepath) {
		// Only joins the path onto the external storage root; the file or directory is neither
		// checked nor created.
		return new File(Environment.getExternalStorageDirectory(), filepath);
	}

	/**
	 * アプリケーションのバージョンを取得する.
	 *
	 * @return アプリケーションのバージョン.
	 */
	public static String getAppVersion() {
		// Uses the SDK's stored context, so before that context is set this returns the empty
		// string through the null check below.
		return getAppVersion(ValdelixSettings.getContext());
	}

	/**
	 * アプリケーションのバージョンを取得する
	 *
	 * @param context アプリケーションのコンテキスト. 
	 * @return アプリケーションのバージョン. ただしバージョンを取得することが出来ない場合は空文字を返す.
	 */
	public static String getAppVersion(Context context) {
		String result = "";

		// コンテキストが無ければ空文字
		if (context == null) { return ""; }

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;

		try {
			// The flags overload is required from API 33; the int overload is kept for older
			// releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES));
			}
			else {
				packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			}
			// The result is the version code as a decimal string, not the version name; from API
			// 28 getLongVersionCode also carries versionCodeMajor in its upper 32 bits.
			result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? String.valueOf(packageInfo.getLongVersionCode()) : String.valueOf(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// On NameNotFoundException the trace is logged and result keeps its initial empty
			// string.
			LogUtils.printStackTrace(e);
		}

		return result;
	}

	/**
	 * SDK内に設定を保持しているクラスの初期化状況を返す.
	 *
	 * @return SDK内の設定クラスの初期化状態。初期化済みなら true、そうでなければ false.
	 */
	public static boolean isSDKInitialized() {
		return ValdelixSettings.isInitialized();
	}

	/**
	 * ネイティブ広告の初期化状態を返す.
	 *
	 * @return ネイティブ広告のSDKの初期化状態.
	 */
	public static boolean isAdNativeInitialized() {
		return ValdelixAdViewOwn.IsInitialize();
	}

	/**
	 * SDKの初期化状態は見ず、UDIDが取得できているかどうかだけを見る.
	 *
	 * @param listener ネットワークリスナー
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheckSDK(ValdelixNetworkHandler listener) {
		if (!Utils.isSupportedAndroidVersion()) {
			if (listener != null) {
				listener.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}

			return false;
		}

		// Checks only that a UDID exists and ignores ValdelixSettings.isInitialized().
		if (ValdelixSettings.getUdid() == null) {
			// Returning here skips the NEED_TO_INITIALIZE report below when the UDID is present,
			// even if ValdelixSettings is not fully initialized.
			LogUtils.debug("##### initCheckSDK failed (no UDID).");

			if (listener != null) {
				listener.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}

			return false;
		}

		return true;
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 *
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck() {
		// Every initCheck overload ends up in initCheck(ValdelixNetworkHandler,
		// ValdelixListenerContainer), so the failure rules live in that one method.
		return initCheck((ValdelixNetworkHandler)null, (ValdelixWebViewListener)null);
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 *
	 * @param listener ネットワークリスナー
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck(ValdelixNetworkHandler listener) {
		return initCheck(listener, (ValdelixWebViewListener)null);
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 * @param listener リスナー
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck(ValdelixWebViewListener listener) {
		return initCheck(null, listener);
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 *
	 * @param container リスナーコンテナ
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck(ValdelixListenerContainer container) {
		return initCheck(null, container);
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 *
	 * @param networkListener ネットワークリスナー
	 * @param webviewListener WebView用リスナー
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck(ValdelixNetworkHandler networkListener, ValdelixWebViewListener webviewListener) {
		// The WebView listener is wrapped as the fourth argument of a new container with the other
		// three slots null, so its OnFailedOpen receives the failure.
		return initCheck(networkListener, new ValdelixListenerContainer(null, null, null, webviewListener));
	}

	/**
	 * SDKの初期化状態を判定し、エラー発行する.
	 *
	 * @param networkListener ネットワークリスナー
	 * @param container リスナーコンテナ
	 * @return エラーが発行されなければ true。エラーが発行されれば false.
	 */
	public static boolean initCheck(ValdelixNetworkHandler networkListener, ValdelixListenerContainer container) {
		// The checks run in order, version first and initialization second; only the first failing
		// check is reported, and it goes to both the network listener and the container when they
		// are non-null.
		if (!Utils.isSupportedAndroidVersion()) {
			if (networkListener != null) {
				networkListener.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}

			if (container != null) {
				container.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(),
															 ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
															 new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}

			return false;
		}

		// Either listener may be null; with both null a failure is only visible through the false
		// return value.
		if (!isSDKInitialized()) {
			if (networkListener != null) {
				networkListener.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}

			if (container != null) {
				container.OnFailedOpen(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(),
															 ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
															 new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}

			return false;
		}

		return true;
	}

	/**
	 * タイプに応じたSharedPreferencesを返す.
	 *
	 * @param sdkType SDKのタイプ
	 * @return タイプに応じた SharedPreferences. コンテキストが無い場合は null.
	 */
	public static SharedPreferences getSDKSharedPreferences(SdkType sdkType) {
		// コンテキストない時は落ちるからnull返す
		if (ValdelixSettings.getContext() == null) {
			return null;
		}

		// Each SdkType gets its own private preferences file named by getTypeName(), so values
		// saved under one type cannot be seen under another.
		return ValdelixSettings.getContext().getSharedPreferences(sdkType.getTypeName(), Context.MODE_PRIVATE);
	}

	/**
	 * 真偽値をSharedPreferencesに保存する.
	 *
	 */
	public static void setSharedPreferenceDataBool(String key, boolean value) {
		SharedPreferences pref = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
		if (pref == null) { return; }

		SharedPreferences.Editor ed = pref.edit();
		if (ed == null) { return; }

		ed.putBoolean(key, value);

		// commit() writes synchronously before returning; its success flag is ignored, so a failed
		// write is silent.
		ed.commit();
	}

	/**
	 * SharedPreferencesから真偽値を取得する.
	 *
	 * @return 保存されている真偽値. 無ければ false.
	 */
	public static boolean getSharedPreferenceDataBool(String key) {
		SharedPreferences pref = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
		if (pref == null) {
			return false;
		}

		// A missing key, a missing context and a stored false all yield false and cannot be told
		// apart.
		return pref.getBoolean(key, false);
	}

	/**
	 * 設定情報を取得する.
	 *
	 */
	public static String getSharedPreferenceDataString(SdkType sdkType, String key) {
		// A null type falls back to the SDK_VALDELIX preferences.
		if (sdkType == null) {
			sdkType = SdkType.SDK_VALDELIX;
		}

		SharedPreferences pref = Utils.getSDKSharedPreferences(sdkType);
		if (pref == null) {
			return null;
		}

		return pref.getString(key, null);
	}

	/**
	 * 設定情報を保存する.
	 *
	 */
	public static void setSharedPreferenceDataString(SdkType sdkType, String key, String value) {
		if (sdkType == null) {
			sdkType = SdkType.SDK_VALDELIX;
		}

		SharedPreferences pref = Utils.getSDKSharedPreferences(sdkType);
		if (pref == null) { return; }

		SharedPreferences.Editor ed = pref.edit();
		if (ed == null) { return; }

		LogUtils.debug("########## ShaPref Finish. ##########");
		ed.putString(key, value);

		ed.commit();
	}

	/**
	 * 設定情報を削除する.
	 *
	 */
	public static void removeSharedPreferenceData(String key) {
		SharedPreferences pref = Utils.getSDKSharedPreferences(SdkType.SDK_VALDELIX);
		if (pref == null) { return; }

		SharedPreferences.Editor ed = pref.edit();
		if (ed == null) { return; }

		ed.remove(key);

		ed.commit();
	}

	/**
	 * 現在の日付をyyyy-MM-dd形式にした文字列を返す.
	 *
	 * @return yyyy-MM-dd形式の現在日付.
	 */
	public static String getDateString() {
		// Locale.US keeps the digits ASCII; the date comes from the device's default time zone
		// through Calendar.getInstance().
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return format.format(Calendar.getInstance().getTime());
	}

	/**
	 * 現在時刻をHH:mm:ss形式にした文字列を返す.
	 *
	 * @return HH:mm:ss形式の現在時刻.
	 */
	public static String getTimeString() {
		return Utils.getTimeStringMills(false);
	}

	/**
	 * 現在時刻をHH:mm:ss形式にした文字列を返す.
	 *
	 * @param hasMills ミリ秒の有無. trueにした場合HH:mm:ss.SSS形式。falseの場合はHH:mm:ss形式.
	 * @return HH:mm:ss形式の現在時刻.
	 */
	public static String getTimeStringMills(boolean hasMills) {
		// With hasMills true the pattern becomes "HH:mm:ss.SSS", producing for example
		// "13:05:09.042"; HH is the 24-hour clock.
		String dateFormat = "HH:mm:ss";

		if (hasMills) {
			dateFormat += ".SSS";
		}

		SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
		return format.format(Calendar.getInstance().getTime());
	}

	/**
	 * バイト値を16進数の文字列に変換して返す.
	 *
	 * @param value 16進数に変換したいバイト値.
	 * @return バイト値から変換された16進数の文字列.
	 */
	public static String toHexString(byte value) {
		// Java's >> on a negative byte sign-extends, so the mask keeps only the high nibble: for
		// (byte)0xA7, which is -89, -89 >> 4 is -6, and -6 & 0xf is 10, giving 'A'; the low nibble
		// 7 gives "A7".
		int left = (value >> 4) & 0xf;
		int right = value & 0xf;

		// The lookup string gives uppercase digits, unlike b2h below, which yields lowercase.
		char[] hex = {"0123456789ABCDEF".charAt(left), "0123456789ABCDEF".charAt(right)};
		return (new String(hex));
	}

	/**
	 * Returns a 64-character lowercase hex string for the 32-byte digest, or null whenever
	 * getHashByteSHA256 fails.
	 */
	public static String getHashSHA256(String string) {
		byte[] byteHashed = getHashByteSHA256(string);
		if (byteHashed == null) {
			return null;
		}
		else {
			return b2h(byteHashed);
		}
	}

	/**
	 * The input is encoded as UTF-8 so the same text hashes the same on every device.
	 */
	public static byte[] getHashByteSHA256(String string) {
		try {
			MessageDigest sha256 = MessageDigest.getInstance(ALGO_SHA256);
			sha256.update(string.getBytes(StandardCharsets.UTF_8));

			return sha256.digest();
		} catch (Exception e) {
			// A null argument throws NullPointerException at getBytes, which this catch turns into
			// a null result.
			return null;
		}
	}

	/**
	 * Each byte becomes exactly two hex characters, so the output is twice the input length.
	 */
	private static String b2h(byte[] bytes) {
		StringBuilder ret = new StringBuilder();
		for(byte by : bytes) {
			
			// Masking with 0xff turns the signed byte into 0..255; without it, (byte)-1 would
			// widen to -1 and print as "ffffffff" instead of "ff".
			int n = by & 0xff;
			
			// Integer.toHexString drops leading zeros, so values below 16 get a "0" prefix: byte 5
			// becomes "05", not "5".
			if (n < 0x10) {
				ret.append("0");
			}
			ret.append(Integer.toHexString(n));
		}

		return ret.toString();
	}

	/**
	 * Linear search comparing each constant's type name; a null or unknown name matches none of
	 * them.
	 */
	public static SdkType getSdkType(String typeName) {
		for (SdkType sdkType : SdkType.values()) {
			if (sdkType.getTypeName().equals(typeName)) {
				return sdkType;
			}
		}

		// Unknown names map to SDK_UNKNOWN rather than null, so callers need no null check.
		return SdkType.SDK_UNKNOWN;
	}

	/**
	 * A new random UUID on each call, in the standard 36-character hyphenated form.
	 */
	public static String getImpressionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns the click ID stored for appliId, or null when none exists, has expired, or no table
	 * is loaded.
	 */
	public static String getClickIdFromAppliId(long appliId) {

		// Load before prune: the reload may replace the cache, and pruning must run on the table
		// that is actually searched.
		Utils.readJsonFromSharedPref();
		Utils.removeClickIdByTimeout();

		if (_commonJsonData == null) {
			return null;
		}
		
		// The first matching entry wins; putAppliIdAndClickId updates only the first match, so
		// lookup and update agree when duplicates exist.
		JSONArray array = _commonJsonData.optJSONArray("data");
		for (int i = 0; i < array.length(); i++) {

			JSONObject obj = array.optJSONObject(i);

			// optLong gives 0 for a missing appli_id, so an entry without that field matches only
			// when appliId is 0.
			if (obj.optLong("appli_id") == appliId) {
				// アプリIDで一致するものがあった場合、該当するクリックIDをreturnする
				return obj.optString("click_id");
			}
		}

		// 一致するものがなければnullを返す
		return null;
	}

	/**
	 * Adds or refreshes the click ID for appliId and persists the whole table; if any JSON step
	 * fails, it returns before writing, so storage keeps its previous contents.
	 */
	public static void putAppliIdAndClickId(long appliId, String clickId) {


		Utils.readJsonFromSharedPref();
		Utils.removeClickIdByTimeout();

		// The table can be null because storage held nothing, the stored JSON failed to parse, or
		// pruning removed every entry; an empty {"data":[]} is started in its place.
		if (_commonJsonData == null) {

			try {
				_commonJsonData = new JSONObject();
				_commonJsonData.put("data", new JSONArray());

			} catch (JSONException e ) {
				return;
			}
		}

		// Set when an existing entry is updated, so the append branch below is skipped and no
		// second entry for the same appliId is added.
		boolean isUpdate = false;

		JSONArray array = _commonJsonData.optJSONArray("data");
		for (int i = 0; i < array.length(); i++) {

			JSONObject obj = array.optJSONObject(i);
			// The loop stops at the first match; later duplicates are left as they are.
			if (obj.optLong("appli_id") == appliId) {

				try {
					obj.put("click_id", clickId);
					// Overwriting created_at restarts the thirty-day expiry window for this app
					// ID.
					obj.put("created_at", System.currentTimeMillis());
					array.put(i, obj);
					isUpdate = true;
					break;

				} catch (JSONException e ) {
					return;
				}
			}
		}

		// No entry matched, so a new entry is appended with the current time as its creation
		// stamp.
		if (!isUpdate) {

			try {

				JSONObject obj = new JSONObject();
				obj.put("appli_id", appliId);
				obj.put("click_id", clickId);
				obj.put("created_at", System.currentTimeMillis());
				array.put(obj);

			} catch (JSONException e ) {
				return;
			}
		}

		try {

			_commonJsonData.put("data", array);

		} catch (JSONException e ) {
			return;
		}

		// Writing also sets _modifiedTime, so the next five-minute window counts from this save.
		Utils.writeJsonToSharedPref();
	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルのコンテンツを読み込んで更新する
	 * 
	 * MediaStore の Files 形式でのファイル操作を用いる
	 * 
	 */
	private static void readJsonFromCommonfile() {
		LogUtils.debug("[COMMON JSON FILE] readJsonFromCommonfile");

		// 最後にデータ取得してから設定している間隔(5分)は再取得しない
		if (_commonJsonData != null) {
			long currentTime = System.currentTimeMillis();
			// Cached data is reused while fewer than 300,000 ms have passed since the last read or
			// write: loaded at t=1,000,000, a call at t=1,200,000 sees 1,300,000 > 1,200,000 and
			// returns, while a call at t=1,300,000 reloads.
			if ( _modifiedTime + _modifiedTimeInterval > currentTime) {

				LogUtils.debug("[COMMON JSON FILE] not need to update common data");
				return;
			}
		}

		// Searches the external MediaStore Files collection by display name alone, with no
		// directory or owner filter.
		Uri contentUri = MediaStore.Files.getContentUri("external");

		LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
		ContentResolver contentResolver = ValdelixSettings.getContext().getContentResolver();
		LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
		String projection[] = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME};
		String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
		String selectionArgs[] = {_commonJsonFilename};

		LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
		// A null cursor, a missing _ID column and zero rows each clear the cache, so callers see
		// "no data".
		Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);
		if (cursor == null) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
		int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
		if (idColumn == -1) {

			LogUtils.debug("[COMMON JSON FILE] failed to make uri");
			_commonJsonData = null;
			return;
		}

		// Only the first matching row is used when several files share the name.
		if (!cursor.moveToNext()) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 5");
		long id = cursor.getLong(idColumn);
		LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
		// The row ID is appended to the collection URI to address that one file for reading.
		Uri readUri = ContentUris.withAppendedId(contentUri, id);
		LogUtils.debug("[COMMON JSON FILE] Uri : " + readUri.toString());

		InputStream in = null;
		try {
			in = contentResolver.openInputStream(readUri);

		} catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
		}

		try {
			// The bytes are decoded with the platform default charset, and writeJsonToCommonfile
			// encodes with the same default.
			String jsonString = new String(in.readAllBytes());
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);

			_commonJsonData = new JSONObject(jsonString);

			// The timestamp moves only after a successful parse; a failed parse leaves it as it
			// was and the cache null.
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] RSTEP 7");

		} catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
		}

		// Reached after both success and parse failure, so the stream is closed in either case; a
		// close error is ignored.
		try {
			in.close();
		} catch(Exception e2) {
		}
	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルに保存する
	 *
	 * MediaStore の Files 形式でのファイル操作を用いる
	 *
	 */
	private static void writeJsonToCommonfile() {
		LogUtils.debug("[COMMON JSON FILE] writeJsonToCommonfile");

		boolean isSkipCreate = false;

		LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
		// Uses the same name lookup as the read path, so it finds the file that
		// readJsonFromCommonfile would load.
		Uri contentUri = MediaStore.Files.getContentUri("external");
		LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
		ContentResolver contentResolver = ValdelixSettings.getContext().getContentResolver();
		LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
		String projection[] = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME};
		String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
		String selectionArgs[] = {_commonJsonFilename};
		Cursor cursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);

		Uri writeUri = null;
		LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
		// Without a usable row, isSkipCreate stays false and a new entry is inserted below.
		if (cursor != null) {

			int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 5");
			if (idColumn == -1) {

				LogUtils.debug("[COMMON JSON FILE] failed to make uri");

			} else if (cursor.moveToNext()) {

				LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
				long id = cursor.getLong(idColumn);
				LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
				writeUri = ContentUris.withAppendedId(contentUri, id);
				isSkipCreate = true;

			} else {

				LogUtils.debug("[COMMON JSON FILE] file not found : " + _commonJsonFilename);
			}

		}

		// 既存ファイルが見つからなければ新規作成する
		if (!isSkipCreate) {

			// Only DISPLAY_NAME is set; any other columns are left for MediaStore to fill.
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, _commonJsonFilename);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
			// insert can return null, which is handled by the null check below.
			writeUri = contentResolver.insert(contentUri, contentValues);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 9");
		}

		if (writeUri == null) {
			LogUtils.debug("[COMMON JSON FILE] failed to create new file : " + _commonJsonFilename);
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] Uri : " + writeUri.toString());

		OutputStream out = null;
		try {
			// Mode "wt" truncates before writing, so a shorter JSON text does not leave trailing
			// bytes of the old, longer one.
			out = contentResolver.openOutputStream(writeUri, "wt");

		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
		}

		try {
			// Expects _commonJsonData to be non-null; the NullPointerException otherwise is caught
			// below and nothing is written.
			String jsonString = _commonJsonData.toString();
			out.write(jsonString.getBytes());

			// The timestamp advances only after the bytes are written.
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);

		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] WSTEP 10");
		}

		try {
			out.close();
		} catch(Exception e2) {
		}
	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルのコンテンツを読み込んで更新する
	 * Blob形式を用いる
	 *
	 */
	private static void readJsonFromBlob() {
		LogUtils.debug("[COMMON JSON FILE] readJsonFromBlob");

		// 最後にデータ取得してから設定している間隔(5分)は再取得しない
		if (_commonJsonData != null) {
			long currentTime = System.currentTimeMillis();
			if ( _modifiedTime + _modifiedTimeInterval > currentTime) {

				LogUtils.debug("[COMMON JSON FILE] not need to update common data");
				return;
			}
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
		// The BlobStore service exists from API 30; a null manager clears the cache and stops.
		BlobStoreManager blobStoreManager = (BlobStoreManager)ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
		LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
		if (blobStoreManager == null) {
			_commonJsonData = null;
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 3");
		// A sessionId of 0 means no session is open; a created session is kept across calls until
		// writeJsonToBlob commits it and resets the ID.
		if (sessionId == 0) {

			try {
				// The blob is keyed by the SHA-256 digest of the filename with label and tag from
				// the fields above; the expiry argument is 0.
				sessionId = blobStoreManager.createSession(BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag));
			} catch (Exception e) {
				_commonJsonData = null;
				return;
			}
		}

		BlobStoreManager.Session session = null;
		LogUtils.debug("[COMMON JSON FILE] RSTEP 4");
		try {
			session = blobStoreManager.openSession(sessionId);
			LogUtils.debug("[COMMON JSON FILE] RSTEP 5");

		} catch(Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] RSTEP 6");
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 7");
		// The AutoClose wrapper closes the ParcelFileDescriptor from openRead when the stream is
		// closed.
		InputStream in = null;
		try {
			in = new ParcelFileDescriptor.AutoCloseInputStream(session.openRead());

		} catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] RSTEP 8");
			return;
		}

		try {
			// Decoded with the default charset, matching how writeJsonToBlob encodes.
			String jsonString = new String(in.readAllBytes());
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);

			_commonJsonData = new JSONObject(jsonString);

			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] RSTEP 9");

			// The session is closed only after a successful read and parse; the failure path
			// leaves it open.
			session.close();
		} catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] RSTEP 10");
		}

	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルに保存する
	 *
	 * Blob形式を用いる
	 *
	 */
	private static void writeJsonToBlob() {
		LogUtils.debug("[COMMON JSON FILE] writeJsonToBlob");

		LogUtils.debug("[COMMON JSON FILE] WSTEP 1");
		BlobStoreManager blobStoreManager = (BlobStoreManager)ValdelixSettings.getContext().getSystemService(Context.BLOB_STORE_SERVICE);
		LogUtils.debug("[COMMON JSON FILE] WSTEP 2");
		if (blobStoreManager == null) {
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] WSTEP 3");
		// Reuses an existing session ID when one is set, so a read followed by a write goes
		// through the same session.
		if (sessionId == 0) {

			try {
				// Same handle parameters as the read path, so both address the same blob.
				sessionId = blobStoreManager.createSession(BlobHandle.createWithSha256(getHashByteSHA256(_commonJsonFilename), _commonJsonLabel, 0, _commonJsonTag));
			} catch (Exception e) {
				return;
			}
		}

		BlobStoreManager.Session session = null;
		LogUtils.debug("[COMMON JSON FILE] WSTEP 4");
		try {
			session = blobStoreManager.openSession(sessionId);
			LogUtils.debug("[COMMON JSON FILE] WSTEP 5");

		} catch(Exception e) {
			LogUtils.debug("[COMMON JSON FILE] WSTEP 6");
			return;
		}

		OutputStream out = null;
		try {
			// Opens the write at offset 0 with a declared length of 64 KiB (1024 * 64 = 65,536
			// bytes).
			out = new ParcelFileDescriptor.AutoCloseOutputStream(session.openWrite(0, 1024 * 64));

		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] failed to open the file.");
			return;
		}

		LogUtils.debug("[COMMON JSON FILE] WSTEP 7");
		try {
			String jsonString = _commonJsonData.toString();
			out.write(jsonString.getBytes());

			// The timestamp advances only when the write did not throw.
			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);

		} catch (Exception e) {
			LogUtils.debug("[COMMON JSON FILE] WSTEP 8");
		}

		try {
			// The steps that follow must run in this order: public access is granted before
			// commit, and commit runs asynchronously on the main executor.
			session.close();
			session.allowPublicAccess();

			// The callback ignores the result code, so a failed commit is not reported.
			session.commit(ValdelixSettings.getContext().getMainExecutor(), new Consumer<Integer>() {
				@Override
				public void accept(Integer integer) {
				}
			});

			// Resetting to 0 makes the next read or write create a new session.
			sessionId = 0;
		} catch (Exception e) {

		}
	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルのコンテンツを読み込んで更新する
	 * SharedPreferencesを使う
	 *
	 */
	private static void readJsonFromSharedPref() {
		LogUtils.debug("[COMMON JSON FILE] readJsonFromSharedPref");

		// 最後にデータ取得してから設定している間隔(5分)は再取得しない
		if (_commonJsonData != null) {
			long currentTime = System.currentTimeMillis();
			// Same five-minute window as the file and Blob readers, since all of them share
			// _commonJsonData and _modifiedTime.
			if ( _modifiedTime + _modifiedTimeInterval > currentTime) {

				LogUtils.debug("[COMMON JSON FILE] not need to update common data");
				return;
			}
		}

		LogUtils.debug("[COMMON JSON FILE] RSTEP 1");
		// The filename constant serves as the preference key, and the null type selects the
		// SDK_VALDELIX preferences.
		String jsonString = Utils.getSharedPreferenceDataString(null, _commonJsonFilename);

		// A missing key clears the cache, so callers treat the table as empty.
		if (jsonString == null) {
			_commonJsonData = null;
			return;
		}

		try {
			// A stored value that is not a valid JSON object also clears the cache through the
			// catch below.
			_commonJsonData = new JSONObject(jsonString);

			_modifiedTime = System.currentTimeMillis();
			LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);

		} catch (Exception e) {
			_commonJsonData = null;
			LogUtils.debug("[COMMON JSON FILE] RSTEP 2");
		}

	}

	/**
	 * 共通JSONデータグローバル変数の内容を、該当ファイルに保存する
	 * SharedPreferencesを使う
	 *
	 */
	private static void writeJsonToSharedPref() {
		LogUtils.debug("[COMMON JSON FILE] writeJsonToSharedPref");

		// Expects a non-null table; putAppliIdAndClickId, the only caller shown, reaches this
		// point only after ensuring one.
		String jsonString = _commonJsonData.toString();
		Utils.setSharedPreferenceDataString(null, _commonJsonFilename, jsonString);
		// Stamping after the save means a read within the next five minutes uses the in-memory
		// table instead of parsing it again.
		_modifiedTime = System.currentTimeMillis();
		LogUtils.debug("[COMMON JSON FILE] finish = " + jsonString);
	}

	private static void removeClickIdByTimeout() {

		// With nothing loaded there is nothing to prune.
		if (_commonJsonData == null) {
			return;
		}

		boolean isUpdate = false;
		long currentTime = System.currentTimeMillis();

		JSONArray array = _commonJsonData.optJSONArray("data");

		// Iterating from the end keeps the indexes of entries not yet visited valid while others
		// are removed.
		for (int i = array.length() - 1; i >= 0; i--) {

			JSONObject obj = array.optJSONObject(i);

			// A missing created_at reads as 0, so such an entry is always treated as expired.
			long createdAt = obj.optLong("created_at");

			// Expired once the age reaches exactly thirty days: an entry created at time 0 goes
			// when currentTime is 2,592,000,000 ms or later.
			if(createdAt + _clickIdLimitTime <= currentTime) {

				long appliId = obj.optLong("appli_id");
				String clickId = obj.optString("click_id");

				Date date = new Date(createdAt);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);
				LogUtils.debug(String.format("[COMMON JSON FILE] remove item : appli_id = %d, click_id = %s, created_at = %s", appliId, clickId, format.format(date)));

				// Pruning changes only the in-memory table; storage is updated the next time
				// putAppliIdAndClickId writes.
				array.remove(i);
				isUpdate = true;
			}
		}

		if (isUpdate) {

			// An emptied table becomes null, which makes the next read reload from storage and
			// makes putAppliIdAndClickId start a new table.
			if (array.length() == 0) {
				_commonJsonData = null;
			}
			else {
				try {
					_commonJsonData.put("data", array);
				} catch (JSONException e ) {}
			}
		}
	}

	public static void printInstalledPackages() {

		PackageManager pm = ValdelixSettings.getContext().getPackageManager();
		// Flags 0 request only basic PackageInfo fields, which is enough for the name and
		// firstInstallTime logged below.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (PackageInfo packageInfo : packageInfos){

			Date date = new Date(packageInfo.firstInstallTime);
			// Locale.JAPAN affects only the formatting symbols; the time is shown in the device's
			// default zone, with its offset printed by Z.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.JAPAN);

			LogUtils.debug(String.format("[PM LIST] : PackageName = %s, InstalledTime = %s", packageInfo.packageName, format.format(date)));
		}
	}

}
