/*
 * Serves as the one entry point for push registration, notification defaults, local alarms and
 * advertising-id queries. The capitalized static wrappers each call getInstance, whose first call
 * builds the single Plugin from UnityPlayer.currentActivity and keeps that activity and its
 * package name in static fields. Instance methods pass notification settings to GCMIntentService
 * and alarm work to LocalNotifier. Registration queries go to GCMRegistrar, after its device and
 * manifest checks. Results go back as a JSON string to the CallBack method of the game object
 * named by setGameObject.
 */
package com.obririx.gcm;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Plugin {

	/**
	 * getRegistrationId returns this field, which stays null until something assigns it.
	 */
	public static String m_tokenId;

	private static Plugin m_instance = null;

	private static String m_gameObject = "";

	private static Google m_google = null;

	/**
	 * GCMIntentService.getSenderIds reads this value through getSenderId.
	 */
	public static String m_senderId = "";

	public static Activity m_activity = null;

	public static String m_packageName = "";

	/**
	 * UnityPlayer.currentActivity must be non-null on the first getInstance call, because
	 * getPackageName is called on it here.
	 */
	private Plugin() {
		m_activity = UnityPlayer.currentActivity;
		m_google = new Google(UnityPlayer.currentActivity);
		m_packageName = m_activity.getPackageName();
	}

	/**
	 * Lazily creates the instance; the first caller decides which activity every later method uses
	 * as its Context.
	 */
	public static Plugin getInstance() {
		if (m_instance == null) {
			m_instance = new Plugin();
		}

		return m_instance;
	}

	/**
	 * GCM接続確認
	 * 
	 * @param activity
	 */
	public void checkGcmState(Activity activity) {
		// Each registration query below runs these two checks before it touches GCMRegistrar.
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);
	}

	/**
	 * デバッグモードON/OFF
	 * 
	 * @param mode
	 */
	public void setDebugMode(boolean mode) {
		Logger.setDebugMode(mode);
	}

	/**
	 * 通知テキスト文字列設定
	 * 
	 * @param ticker
	 */
	public void setDefaultTicker(String ticker) {
		GCMIntentService.setDefaultTicker(ticker);
	}

	/**
	 * 通知タイトル文字列設定
	 * 
	 * @param title
	 */
	public void setDefaultTitle(String title) {
		GCMIntentService.setDefaultTitle(title);
	}

	/**
	 * サウンドON/OFF
	 * 
	 * @param state
	 */
	public void setSeOn(boolean state) {
		GCMIntentService.setSeOn(state);
	}

	/**
	 * バイブON/OFF
	 * 
	 * @param state
	 */
	public void setVibOn(boolean state) {
		GCMIntentService.setVibOn(state);
	}

	/**
	 * ＧＣＭ登録
	 * 
	 * @param senderId
	 */
	public void register(String senderId) {
		// The sender id is stored before the service starts, so getSenderIds can return it.
		m_senderId = senderId;
		checkGcmState(m_activity);
		Intent intent = new Intent(m_activity, RegistrationIntentService.class);
		m_activity.startService(intent);
	}

	/**
	 * ＧＣＭ登録解除
	 */
	public void unregister() {
		checkGcmState(m_activity);
		GCMRegistrar.unregister(m_activity);
	}

	/**
	 * ＧＣＭ登録情報有無を取得
	 */
	public boolean isRegistered() {
		checkGcmState(m_activity);
		return GCMRegistrar.isRegistered(m_activity);
	}

	/**
	 * ＧＣＭ登録ＩＤを取得
	 */
	public String getRegistrationId() {
		checkGcmState(m_activity);
		// Returns the stored token field rather than asking GCMRegistrar for an id.
		return m_tokenId;
	}

	/**
	 * ＧＣＭ登録ID自分のサーバーに登録した状態を設定した場合"true"
	 */
	public void setRegisteredOnServer(boolean isRegistered) {
		checkGcmState(m_activity);
		GCMRegistrar.setRegisteredOnServer(m_activity, isRegistered);
	}

	/**
	 * ＧＣＭ登録ＩＤが自分のサーバーに登録済みかチェック
	 */
	public boolean isRegisteredOnServer() {
		checkGcmState(m_activity);
		return GCMRegistrar.isRegisteredOnServer(m_activity);
	}

	/**
	 * 自分のサーバーに登録後、ＧＣＭサーバーにも再登録し続けても可能な期間を設定
	 */
	public void setRegisterOnServerLifespan(long lifespan) {
		checkGcmState(m_activity);
		GCMRegistrar.setRegisterOnServerLifespan(m_activity, lifespan);
	}

	/**
	 * 自分のサーバーに登録後、ＧＣＭサーバーにも再登録し続けても可能な期間を取得
	 */
	public long getRegisterOnServerLifespan() {
		checkGcmState(m_activity);
		return GCMRegistrar.getRegisterOnServerLifespan(m_activity);
	}

	/**
	 * ＳＤＫローカルプッシュ通知
	 */
	public void localPushRegist(int id, int sec, String ticker, String title, String message) {
		// Uses the activity saved at construction as the Context for scheduling.
		LocalNotifier.pushWait(m_activity, id, sec, ticker, title, message);
	}

	/**
	 * ＳＤＫローカルプッシュ通知の取り消し
	 */
	public void localPushRemove(int id) {
		LocalNotifier.pushRemove(m_activity, id);
	}

	/**
	 * ＳＤＫローカルプッシュ通知の全取り消し
	 */
	public void localPushRemoveAll() {
		LocalNotifier.pushRemoveAll(m_activity);
	}

	/**
	 * 受け側オブジェクト名設定
	 * 
	 * @param gameObject
	 */
	public void setGameObject(String gameObject) {
		// Names the receiver of callBack; it starts empty, and an empty name is still sent.
		m_gameObject = gameObject;
	}

	/**
	 * senderIdの取得
	 */
	public String getSenderId() {
		checkGcmState(m_activity);
		return m_senderId;
	}

	/**
	 * 端末に設定されているアドバタイズIDを取得する
	 * 
	 * @return 固有のアドバタイズID
	 */
	public String getAdId() {
		return m_google.getAdId();
	}

	/**
	 * 端末のトラッキング設定からトラッキング許可の設定状態を取得する
	 * 
	 * @return 「true」の場合、トラッキングを許可する
	 */
	public boolean getAdState() {
		return m_google.getAdState();
	}

	/* static Method */

	/**
	 * デバッグモードON/OFF
	 * 
	 * @param mode
	 */
	public static void SetDebugMode(boolean mode) {
		// Each static wrapper goes through getInstance, so any of them can trigger the first
		// construction.
		getInstance().setDebugMode(mode);
	}

	/**
	 * サウンドON/OFF
	 * 
	 * @param state
	 */
	public static void SetSeOn(boolean state) {
		getInstance().setSeOn(state);
	}

	/**
	 * バイブON/OFF
	 * 
	 * @param state
	 */
	public static void SetVibOn(boolean state) {
		getInstance().setVibOn(state);
	}

	/**
	 * 通知テキスト文字列設定
	 * 
	 * @param ticker
	 */
	public static void SetDefaultTicker(String ticker) {
		getInstance().setDefaultTicker(ticker);
	}

	/**
	 * 通知タイトル文字列設定
	 * 
	 * @param title
	 */
	public static void SetDefaultTitle(String title) {
		getInstance().setDefaultTitle(title);
	}

	/**
	 * ＧＣＭ登録
	 * 
	 * @param senderId
	 */
	public static void Register(String senderId) {
		getInstance().register(senderId);
	}

	/**
	 * ＧＣＭ解除
	 */
	public static void Unregister() {
		getInstance().unregister();
	}

	/**
	 * 登録状態確認
	 */
	public static boolean IsRegistered() {
		return getInstance().isRegistered();
	}

	/**
	 * 登録ＩＤの取得
	 */
	public static String GetRegistrationId() {
		return getInstance().getRegistrationId();
	}

	/**
	 * サーバー側で自分のサーバーに登録した状態にするときに「true」を設定します。
	 * 
	 * @param isRegistered
	 */
	public static void SetRegisteredOnServer(boolean isRegistered) {
		getInstance().setRegisteredOnServer(isRegistered);
	}

	/**
	 * サーバー側から登録状態を取得します。
	 * 
	 * @return 「true」の場合、既に自分のサーバーで登録済み、「false」の場合、未登録
	 */
	public static boolean IsRegisteredOnServer() {
		return getInstance().isRegisteredOnServer();
	}

	/**
	 * 自分のサーバーに登録後、ＧＣＭサーバーにも再登録し続けても可能な期間を設定
	 * 
	 * @param lifespan 期間
	 */
	public static void SetRegisterOnServerLifespan(long lifespan) {
		getInstance().setRegisterOnServerLifespan(lifespan);
	}

	/**
	 * 自分のサーバーに登録後、ＧＣＭサーバーにも再登録し続けても可能な期間を取得
	 */
	public static long GetRegisterOnServerLifespan() {
		return getInstance().getRegisterOnServerLifespan();
	}

	/**
	 * ＳＤＫローカルプッシュ通知
	 */
	public static void LocalPushRegist(int id, int sec, String ticker, String title, String message) {
		getInstance().localPushRegist(id, sec, ticker, title, message);
	}

	/**
	 * ＳＤＫローカルプッシュ通知の取り消し
	 */
	public static void LocalPushRemove(int id) {
		getInstance().localPushRemove(id);
	}

	/**
	 * ＳＤＫローカルプッシュ通知の全取り消し
	 */
	public static void LocalPushRemoveAll() {
		getInstance().localPushRemoveAll();
	}

	/**
	 * 受け側オブジェクト名設定
	 * 
	 * @param gameObject
	 */
	public static void SetGameObject(String gameObject) {
		getInstance().setGameObject(gameObject);
	}

	/**
	 * 端末に設定されているアドバタイズIDを取得する
	 * 
	 * @return 固有のアドバタイズID
	 */
	public static String GetAdId() {
		return getInstance().getAdId();
	}

	/**
	 * 端末のトラッキング設定からトラッキング許可の設定状態を取得する
	 * 
	 * @return 「true」の場合、トラッキングを許可する
	 */
	public static boolean GetAdState() {
		return getInstance().getAdState();
	}

	/* コールバック関数 */
	/**
	 * 文字列をそのまま返す。
	 * 
	 * @param jsonCode
	 *            Unity側に渡すJson文字列
	 */
	public static void callBack(String jsonCode) {
		// Drops the message silently when there is no current activity or the object name is null.
		if (UnityPlayer.currentActivity == null || m_gameObject == null)
			return;

		UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", jsonCode);
	}

	/**
	 * 第一引数にメソッド名、第二引数に実行結果（成否）、第三引数にCallBack時に渡すデータを指定して 文字列をまとめるようにした。
	 * 簡単に文字列を作成できるようにしたいので、第三引数に値が必要ない場合、空文字を入れて使う想定。
	 * 
	 * @param funcName
	 *            メソッド名
	 * @param returnCode
	 *            結果の成否 0...成功 or 0以上の値... 失敗
	 * @param resultCode
	 *            返す文字データ
	 */
	public static void callBack(String funcName, int returnCode, String resultCode) {

		// E.g. callBack("Push", 0, "ok") sends fields function "Push", return 0 and result "ok";
		// if put throws, the error is logged and whatever was added so far is still sent.
		JSONObject json = new JSONObject();

		try {
			json.put("function", funcName);
			json.put("return", returnCode);
			json.put("result", resultCode);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}

		callBack(json.toString());
	}

	/**
	 * メッセージを返すためのコールバック。
	 * 
	 * @param funcName
	 *            メソッド名
	 * @param returnCode
	 *            結果の成否 0...成功 or 0以上の値... 失敗
	 * @param title
	 *            メッセージのタイトル
	 * @param message
	 *            本文
	 */
	public static void callBackMessage(String funcName, int returnCode, String title, String message) {

		// GCMIntentService calls this with "Push" and 0 after each posted notification.
		JSONObject json_ret = new JSONObject();
		JSONObject json_data = new JSONObject();

		try {
			json_data.put("title", title);
			json_data.put("message", message);

			json_ret.put("function", funcName);
			json_ret.put("return", returnCode);
			// Only the message text goes into result, under the same function and return fields
			// that callBack uses.
			json_ret.put("result", message);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}

		callBack(json_ret.toString());
	}
}
