/*
 * Connects Unity script calls to the ad SDK and sends results back through
 * UnityPlayer.UnitySendMessage to a game object and method that the caller names. Public methods
 * turn Unity's string codes into SDK enums, then call ValdelixNetwork, RecommendNetwork,
 * RewardNetwork, ValdelixSettings or ValdelixAgreementDialog. Calls that open, close or show views
 * are posted to the activity's UI thread, and their events arrive through a new
 * UnityValdelixPluginListener each time. Status queries call the SDK directly and answer from its
 * handler callbacks. All methods share the stored activity and the verbose level.
 */
package jp.obririx.unity.valdelix.plugin;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.agreementdialog.ValdelixAgreementDialog;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

public class UnityValdelixPlugin {
	private static UnityValdelixPlugin instance = null;
	/**
	 * Builds the instance on the first call only; later calls return that same object and ignore
	 * their activity argument.
	 */
	public static UnityValdelixPlugin getInstance(Activity _activity) {
		if (instance == null) {
			instance = new UnityValdelixPlugin(_activity);
		}
		return instance;
	}
	
	
	private Activity	mainActivity = null;
	/**
	 * Log level for this class: 1 or more enables logE, 2 or more also enables logD, and 0 or
	 * below silences both. Each listener created here gets a copy of the current value.
	 */
	private int verbose = 1;
	private ViewGroup parentView = null;
	/**
	 * The activity is used for posting to the UI thread, as the context for SDK calls and, through
	 * toString, as the log tag.
	 */
	public UnityValdelixPlugin(Activity _activity) {
		super();
		this.mainActivity = _activity;
	}
	

	/**
	 * 		Valdelix 機能
	 */
	public void initialize(String appli_key, final String enviorment_code, final String gameObjectName, final String functionName) {
		// An unknown or null code falls back to SANDBOX inside ToEnvironment, so initialization
		// still goes ahead.
		final Environment e = ToEnvironment(enviorment_code);
		
		// Unity gets one reply per outcome: "success" from onSuccess, or a decimal error code
		// string from onFailure.
		ValdelixNetwork.initialize(mainActivity, appli_key, e, new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object data) {
				unitySendMessage(gameObjectName, functionName, "success");
			}

			@Override
			public void onFailure(Throwable e) {
				logE("Valdelix Initialize failed.");
				logE("### Exception = " + e.toString());
				
				// Failure replies carry a decimal error code string. Any Throwable that is not an
				// ValdelixException gets the unexpected-error code. The Unity receiver tells
				// failure from "success" by the digits.
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				String codeStr = Integer.toString(code);

				unitySendMessage(gameObjectName, functionName, codeStr);
			}
			
		});
	}

	public void resume() {
		logD("resume");
		ValdelixNetwork.resume();
	}

	public void setUserId(String customUserId) {
		logD("setUserId: " + customUserId);
		ValdelixNetwork.setUserId(customUserId);
	}


	/**
	 * 		Recommend 機能
	 */
	
	public void openRecommendList(final String admodel_name, final String location, final String gameObjectName, final String functionName) {
		// The SDK call is posted to the UI thread because it creates views, so this method can
		// return before the screen opens; its events come later through the listener.
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// verbose is read when the Runnable runs, so a setVerbose made after posting but
				// before running still applies.
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				AdModel	ad_model = ToAdModel(admodel_name);
				// The second argument is passed as null, and opened, closed and error events reach
				// Unity through l.
				RecommendNetwork.openAdScreen(mainActivity, null, ad_model, location, l);
			}
		});
	}

	public void isEnableRecommendBanner(String admodel_name, final String gameObjectName, final String functionName) {
		AdModel ad_model = ToAdModel(admodel_name);
		// This query is not posted to the UI thread, and the reply comes from the handler
		// callback.
		RecommendNetwork.getAdStatus(ad_model, new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object data) {
				// The reply defaults to "failed" when data is not an Integer. 0 maps to "off" and
				// 1 to "on", while any other integer is logged and keeps "failed", so 2 gives
				// "failed".
				String result = "failed";
				
				if (data instanceof Integer) {
					int r = (Integer) data;
					
					if (r == 0) {
						result = "off";
					} else if (r == 1) {
						result = "on";
					} else {
						logE("isEnableBannerAction result=default");
					}
				}
				
				unitySendMessage(gameObjectName, functionName, result);
			}

			@Override
			public void onFailure(Throwable e) {
				logE("Is Enable Recommend Banner failed.");
				logE("### Exception = " + e.toString());
				
				// This uses the same failure mapping as initialize: the code from an
				// ValdelixException, otherwise the unexpected-error code.
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				String codeStr = Integer.toString(code);
				
				unitySendMessage(gameObjectName, functionName, codeStr);
			}
			
		});
	}


	public void getRecommendUnreadCount(String admodel_name, String location, final String gameObjectName, final String functionName) {
		AdModel ad_model = ToAdModel(admodel_name);
		RecommendNetwork.getUnreadCount(ad_model, location, new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object data) {
				logD("onSuccess");
				
				String result;
				
				// A count of 5 is sent as "success=5", and a non-Integer result is sent as
				// "success=0". The "success=" prefix separates counts from the bare error codes
				// that onFailure sends.
				if (data instanceof Integer) {
					int r = (Integer) data;
					result = "success=" + Integer.toString(r);
				} else {
					logE("Unread Count is not Integer!");
					result = "success=0";
				}
				
				unitySendMessage(gameObjectName, functionName, result);
			}

			@Override
			public void onFailure(Throwable e) {
				logE("Unread Count get failed.");
				logE("### Exception = " + e.toString());
				
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				String codeStr = Integer.toString(code);
				
				unitySendMessage(gameObjectName, functionName, codeStr);
			}
			
		});
	}
	
	public void openRecommendAdArea(String admodel_name, String location
			, final int ml, final int mt, final int mr, final int mb
			, final String valign
			, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				// The Rect holds the margins in left, top, right, bottom order, matching ml, mt,
				// mr, mb.
				Rect marginRect = new Rect(ml, mt, mr, mb);
				AdModel ad_model = ToAdModel(admodel_name);
				// An unrecognised valign falls back to MIDDLE, and an unrecognised model falls
				// back to AREA_RECTANGLE, each with an error log.
				AdVerticalAlign ad_valign = ToAdVerticalAlign(valign);
				RecommendNetwork.openAdArea(mainActivity, parentView, null, marginRect, ad_model, location, ad_valign, l);
			}
			
		});
	}
	
	public void closeRecommendAdArea() {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// No listener is passed here, so closing the area sends nothing back to Unity.
				RecommendNetwork.closeAdArea(mainActivity, parentView);
			}
			
		});
	}

	public void setRecommendAdAreaVisible(final int status) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				boolean is_visible = true;
				// Any value 0 or below hides the area and any positive value shows it, so -1 hides
				// and 2 shows.
				if (status <= 0) {
					is_visible = false;
				}
				RecommendNetwork.setAdAreaVisible(mainActivity, parentView, is_visible);
			}
			
		});
	}

	public void openRecommendInterstitial(String location, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				RecommendNetwork.openInterstitial(mainActivity, location, l);
			}
		});
	}
	public void openRecommendPosInterstitial(String location, final int posX, final int posY, final int type,String valign, final String gameObjectName, final String functionName){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				Point p = new Point(posX, posY);
				AdVerticalAlign align = ToAdVerticalAlign(valign);
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				// The point built from posX and posY, the type and the align are passed unchanged;
				// only valign is converted.
				RecommendNetwork.openInterstitial(mainActivity, location, p, type, align,l);
			}
		});
	}
	public void openRecommendInterstitialMovie(String location, final String gameObjectName, final String functionName){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				RecommendNetwork.openInterstitialMovie(mainActivity, location, l);
			}
		});
	}
	public void closeRecommendInterstitial(){
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Closing an interstitial takes no listener, so Unity learns of the close only
				// through the listener of the open call.
				RecommendNetwork.closeInterstitial(mainActivity);
			}
		});
		
	}

	public void getExternalAdStatus(final String gameObjectName,final String functionName){
		RecommendNetwork.getExternalAdStatus(new ValdelixNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				String successStr = "failed";
				
				// 0 maps to "false" and 1 to "true". A non-Integer result or any other integer
				// leaves "failed".
				if (result instanceof Integer) {
						int status = (Integer) result;
						if (status == 0) {
							successStr = "false";
						} else if (status == 1) {
							successStr = "true";
						} else {
							logE("getExternalAdStatus result=" + successStr);
						}
				} 
				
				unitySendMessage(gameObjectName, functionName, successStr);
			}
			
			@Override
			public void onFailure(Throwable e) {
				logE("Get getExternalAdStatus failed.");
				logE("### Exception = " + e.toString());
				
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				
				String codeStr = Integer.toString(code);
				
				unitySendMessage(gameObjectName, functionName, codeStr);
			}
		});
	}
	
	/**
	 * 		Reward 機能
	 */

	public void openRewardList(String location, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				RewardNetwork.openAdScreen(mainActivity, null, location, l);
			}
		});
	}

	public void isEnableRewardBanner(final String gameObjectName, final String functionName) {
		RewardNetwork.getAdStatus(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object data) {
				String result = "failed";
				
				if (data instanceof Integer) {
					int r = (Integer) data;
					
					if (r == 0) {
						result = "off";
					} else if (r == 1) {
						result = "on";
					} else {
						logE("isEnableBannerAction result=default");
					}
				}
				
				unitySendMessage(gameObjectName, functionName, result);
			}

			@Override
			public void onFailure(Throwable e) {
				logE("Is Enable Reward Banner failed.");
				logE("### Exception = " + e.toString());
				
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				String codeStr = Integer.toString(code);
				
				unitySendMessage(gameObjectName, functionName, codeStr);
			}
			
		});
	}
	
	
	/**
	 * Reward インストール可能フラグ取得
	 */
	public void getRewardInstallableFlag(final String gameObjectName, final String functionName) {
		RewardNetwork.getAllInstallFlg(new ValdelixNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {
				String successStr = "failed";
				
				// The result arrives as a String and is parsed into a number. Here 0 maps to "yes"
				// and 1 to "no", and any other value keeps "failed".
				if (result instanceof String) {
						String status = (String) result;
						Integer flag = Integer.valueOf(status);
						if (flag == 0) {
							successStr = "yes";
						} else if (flag == 1) {
							successStr = "no";
						} else {
							logE("getRewardInstallableFlag result=" + successStr);
						}
				} 
				
				unitySendMessage(gameObjectName, functionName, successStr);
			}
			
			@Override
			public void onFailure(Throwable e) {
				logE("Get Reward Installbale Flag failed.");
				logE("### Exception = " + e.toString());
				
				int code = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue();
				if (e instanceof ValdelixException) {
					ValdelixException ap = (ValdelixException) e;
					code = ap.getErrorCodeValue();
				}
				
				String codeStr = Integer.toString(code);
				
				unitySendMessage(gameObjectName, functionName, codeStr);
			}
		});
	}

	
	/**
	 * 		自社広告 機能
	 */
	public void showOwnAd(String adLocation, String appli_id_to, String imp_id) {
		logD("showOwnAd");
		
		// Reporting a display is not posted to the UI thread and sends no reply to Unity.
		RecommendNetwork.showOwnAd(adLocation, appli_id_to, imp_id);
	}
	
	public void touchOwnAd(final String adLocation, final String appli_id_to, final String imp_id, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				logD("touchOwnAd");
				
				// Touch handling may open a screen, so it runs on the UI thread, and its events go
				// back through l.
				UnityValdelixPluginListener l = new UnityValdelixPluginListener(gameObjectName, functionName, true, verbose);
				RecommendNetwork.touchOwnAd(mainActivity, adLocation, appli_id_to, imp_id, l);
			}
		});
	}

	/**
	 * 		オプトアウト データ型連携 機能
	 */
	
	public void isForceOptOutInApp(final String gameObjectName, final String functionName) {
		// The answer is sent synchronously, before this method returns, as "yes" or "no".
		boolean isForceOptOut = ValdelixSettings.isForceOptOutInApp();
		String result = (isForceOptOut)? "yes" : "no";
		
		unitySendMessage(gameObjectName, functionName, result);
		
	}
	
	public void forceOptOutInApp(int force_opt_out) {
		boolean isForceOptOut = false;
		// Any nonzero value turns forced opt-out on, so -1 and 1 both give true, and only 0 gives
		// false.
		if (force_opt_out != 0) {
			isForceOptOut = true;
		}
		
		ValdelixSettings.forceOptOutInApp(isForceOptOut);
	}
	
	
	/** 
	 * 		その他の設定
	 */
	public void setVerbose(int v) {
		logD("setVerbose: " +v);
		// The new level applies to later log calls and to listeners created afterwards. Listeners
		// that already exist keep the level they were built with.
		verbose = v;
	}
	
	
	
	/**
	 * 		アプリ内ダイアログ
	 */
	public void agreementDialogStart() {
		ValdelixAgreementDialog.start(mainActivity);
	}
	
	public void agreementDialogForceEnd() {
		ValdelixAgreementDialog.forceEnd();
	}
	
	public void agreementDialogGetByJson(final String gameObjectName, final String functionName) {
		// The activity is set on the dialog before each JSON read or write here.
		// agreementDialogSetResourceByJson does not set it.
		ValdelixAgreementDialog.setActivity(mainActivity);
		unitySendMessage(gameObjectName, functionName, ValdelixAgreementDialog.getByJson());
	}
	
	public void agreementDialogGetWithTimeByJson(final String gameObjectName, final String functionName) {
		ValdelixAgreementDialog.setActivity(mainActivity);
		unitySendMessage(gameObjectName, functionName, ValdelixAgreementDialog.getWithTimeByJson());
	}
	
	public void agreementDialogPutByJson(String json) {
		ValdelixAgreementDialog.setActivity(mainActivity);
		ValdelixAgreementDialog.putByJson(json);
	}
	
	public void agreementDialogSetResourceByJson(String json) {
		ValdelixAgreementDialog.setResourceByJson(json);
	}

	public void agreementDialogSetReceiver(String object, String func) {
		// The anonymous subclass reads name from its field when the callback runs and takes func
		// from the captured parameter; both get the same pair below.
		ReceiverClass rc = new ReceiverClass() {
			public void callback(int status) {
				// The dialog status is sent to Unity as a decimal string, so a status of 3 becomes
				// "3".
				String str = String.format("%d", status);
				unitySendMessage(name, func, str);
			}
		};
		
		// These fields are what agreementDialogGetReceiver later reads back and reports to Unity.
		rc.name = object;
		rc.func = func;
	
		ValdelixAgreementDialog.setListener(rc);
	}

	public void agreementDialogGetReceiver(String object, String func) {
		// When no listener has been set, Unity receives an empty string.
		String res = "";

		ReceiverClass rc = (ReceiverClass)ValdelixAgreementDialog.getListener();
		if (rc != null) {
			// The stored pair is formatted as a small JSON object, for example {"object":"Main",
			// "function":"OnDialog"}.
			res = String.format("{\"object\":\"%s\", \"function\":\"%s\"}", rc.name, rc.func);
		}

		unitySendMessage(object, func, res);
	}

	public void agreementDialogGetStatus(String object, String func) {
		int status = ValdelixAgreementDialog.getStatus();
		String res = String.format("%d", status);
		unitySendMessage(object, func, res);
	}

	public void agreementDialogSetSample(int num){
		ValdelixAgreementDialog.setSample(num);
	}
	
	/**
	 * Listener type that stores its Unity target pair in public fields so it can be read back
	 * after registration; the empty callback is overridden where instances are created.
	 */
	private static class ReceiverClass implements ValdelixAgreementDialog.Listener {
		public String name;
		public String func;

		public void callback(int status) {
		}
	}
	
	
	
	/**
	 * Compares the incoming string with the decimal form of each environment's value code, in the
	 * order RELEASE, SANDBOX, DEVELOP, STAGING, LOCALDOCK. A null or unmatched string logs two
	 * errors and returns SANDBOX.
	 */
	private Environment ToEnvironment(String code) {
		Environment result_code = Environment.SANDBOX;
		
		if (Integer.toString(Environment.RELEASE.getValueCode()).equals(code)) {
			result_code = Environment.RELEASE;
		} else if (Integer.toString(Environment.SANDBOX.getValueCode()).equals(code)) {
			result_code = Environment.SANDBOX;
		} else if (Integer.toString(Environment.DEVELOP.getValueCode()).equals(code)) {
			result_code = Environment.DEVELOP;
		} else if (Integer.toString(Environment.STAGING.getValueCode()).equals(code)) {
			result_code = Environment.STAGING;
		} else if (Integer.toString(Environment.LOCALDOCK.getValueCode()).equals(code)) {
			result_code = Environment.LOCALDOCK;
		} else {
			logE("Environment '" + code + "' not found.");
			logE("Please check function parameter.");
		}
		
		return result_code;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "rectangle" or null logs an error and returns
	 * AREA_RECTANGLE, the same as "RECTANGLE".
	 */
	private AdModel ToAdModel(String model_name) {
		AdModel	model = AdModel.AREA_RECTANGLE;
		if ("RECTANGLE".equals(model_name)) {
			model = AdModel.AREA_RECTANGLE;
		} else if ("SQUARE".equals(model_name)) {
			model = AdModel.AREA_SQUARE;
		} else if ("LIST".equals(model_name)) {
			model = AdModel.LIST;
		} else if ("PERMANENT".equals(model_name)) {
			model = AdModel.PERMANENT;
		} else if ("REWARDVIEW".equals(model_name)) {
			model = AdModel.REWARDVIEW;
		} else if ("INTERSTITIAL".equals(model_name)) {
			model = AdModel.INTERSTITIAL;
		} else {
			logE("AdModel '" + model_name + "' not found.");
			logE("Please check function parameter.");
		}
		
		return model;
	}
	
	/**
	 * Matching is exact and case-sensitive, and anything other than "TOP", "MIDDLE" or "BOTTOM"
	 * returns MIDDLE with an error log.
	 */
	private AdVerticalAlign ToAdVerticalAlign(String valign_name) {
		AdVerticalAlign	valign = AdVerticalAlign.MIDDLE;
		if ("TOP".equals(valign_name)) {
			valign = AdVerticalAlign.TOP;
		} else if ("MIDDLE".equals(valign_name)) {
			valign = AdVerticalAlign.MIDDLE;
		} else if ("BOTTOM".equals(valign_name)) {
			valign = AdVerticalAlign.BOTTOM;
		} else {
			logE("AdVerticalAlign '" + valign_name + "' not found.");
			logE("Please check function parameter.");
		}
		
		return valign;
	}
	
	
	/**
	 * 		Unity 送信
	 */
	private void unitySendMessage(String gameObjectName, String functionName, String status) {
		logD("UnityCampaignNetwork.unitySendMessage to "
			+ gameObjectName + "::" + functionName + "('"
			+ status + "')");
		
		// Unlike the listener's sender, this one forwards the message even when the object or
		// function name is empty.
		UnityPlayer.UnitySendMessage(gameObjectName, functionName, status);
	}
	
	
	/**
	 * 		ログ
	 */
	private void logD(String message) {
		if (verbose >= 2) {
			// The activity's toString serves as the log tag.
			Log.d(mainActivity.toString(), message);
		}
	}
	
	private void logE(String message) {
		if (verbose >= 1) {
			Log.e(mainActivity.toString(), message);
		}
	}

}
