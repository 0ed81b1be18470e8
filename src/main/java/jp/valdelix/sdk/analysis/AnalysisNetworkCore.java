/*
 * Sends analytics events and own-ad impression and click reports to backend endpoints, and decides
 * when to open an external browser on a sync URL the server returns. Several entry points first
 * run Udid.createUdid so that ValdelixSettings.getUdid is filled, then build a parameter map.
 * Where a choice is made, a known-device endpoint is used when ad tracking is not limited and a
 * UDID exists, and an unknown-device endpoint that carries a country code is used otherwise. A
 * reply counts as success only when its error_code is the string "100000000", and most calls also
 * require status to be true; the outcome goes to an optional ValdelixNetworkHandler, and a null
 * handler means it is dropped. Once-per-install and once-per-day sends, and the browser-open
 * flags, are kept in the SDK's shared preferences through _work, encrypted with keys from
 * AnalysisNetworkConsts.
 */
package jp.valdelix.sdk.analysis;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the ValdelixCore fields _work and _sdkType and the inherited getHttpClient and
 * waitForLogin, and ties them to the analysis SDK type. Each public request method is asynchronous
 * and reports only through the handler it is given.
 */
public class AnalysisNetworkCore extends ValdelixCore {

	/**
	 * The constructor points _work at the analysis SDK's own shared preferences, so the keys
	 * written below (AnFirstBoot, AnRegistDate and the BrowserConversion entries) are kept apart
	 * from other SDK types.
	 */
	public AnalysisNetworkCore() {
        _work = new ValdelixWorks();
        _sdkType = AnalysisNetworkConsts.sdkType;
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));
	}

    /**
     * Makes no request: the handler, if given, gets onSuccess(true) synchronously, on the caller's
     * thread, before this method returns.
     */
    public void initialize(final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## analysis initialize started. ##########");

        // 特に通信はなし

        LogUtils.debug("########## analysis initialize finished. ##########");

        if (handler != null) {
            handler.onSuccess(true);
        }
    }

    /**
     * 分析データ送信 （共通部分）
     * AN1
     *
     * @param action_type
     * @param result_id
     * @param handler
     */
    public void postAnalysisData(final AnalysisNetworkConsts.ActionType action_type, final String result_id,
            final ValdelixNetworkHandler handler) {
        // The UDID is created first so that ValdelixSettings.getUdid is filled before the params
        // are built. A UDID failure goes straight to the handler.
        Udid.createUdid(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
                // Runs only after the UDID step succeeds, so the UDID test below sees whatever
                // value Udid.createUdid left in ValdelixSettings.
                HashMap<String, String> params = new HashMap<String, String>();
                String url;
                // Endpoint choice: with ad tracking not limited and a non-empty UDID, the
                // known-device endpoint gets udid and, when present, the advertising id as
                // udid_src. If tracking is limited or the UDID is empty, neither id is sent and
                // only a country code goes to the unknown-device endpoint.
                if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                    url = ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl();
                    params.put("udid", ValdelixSettings.getUdid());
                    if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
                        params.put("udid_src", GoogleAdvertisingId.getAdId());
                    }
                } else {
                    url = ValdelixApiUrl.URL.ANALYSIS_AN1_UNKNOWN_REGIST.getUrl();
                    params.put("country_code", ValdelixSettings.getNewCountryCode());
                }
                // The remaining fields are added on both branches; result_id and user_id are left
                // out entirely when empty or null rather than sent as blank values.
                params.put("action_type", action_type.getCodeString());
                if (!TextUtils.isEmpty(result_id)) {
                    params.put("result_id", result_id);
                }
                if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
                    params.put("user_id", ValdelixSettings.getUserId());
                }
                params.put("model", Build.MODEL);
                params.put("device", Build.DEVICE);
                // UA parameters are merged last, so under HashMap.put rules any key they share
                // with the fields above replaces the earlier value.
                params.putAll(ValdelixSettings.getUaParamsPOST());

                getHttpClient().post(url, params, new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        try {
                            // Both conditions must hold: status true and error_code exactly
                            // "100000000". A missing key makes getBoolean or getString throw
                            // JSONException, which the catch below reports as a failure.
                            if (response.getBoolean("status")
                                    && "100000000".equals(response.getString("error_code"))) {
                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                            } else {
                                if (handler != null) {
                                    // A well-formed reply that fails the check is reported as a
                                    // generic unexpected-error exception, so the caller does not
                                    // see the server's own error code.
                                    handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject errorResponse) {
                        LogUtils.printStackTrace(e);
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }

                });
            }

            @Override
            public void onFailure(Throwable e) {
                // UDID creation failed, so no request is sent and the same throwable is passed on.
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        });
    }

	/**
	 * ブラウザ起動フラグを確認する
	 * AN7
	 */
	public void getAnalysisBrowserStatus(final Activity activity, final ValdelixNetworkHandler handler) {
        // Opens the browser in three cases: the stored first-run flag is absent or "0"; the stored
        // advertising id differs from the current one; or the server's browser value is neither
        // "0" nor "1" and its version differs from the stored one. Each time it opens, all three
        // flags are rewritten.
        Udid.createUdid(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
        		HashMap<String, String> params = new HashMap<String, String>();
        		// This status request sends only the UA GET parameters; the UDID is created first
        		// because openWebBrowserWithSyncUrl, which may follow, reads it from
        		// ValdelixSettings.
        		params.putAll(ValdelixSettings.getUaParamsGET());

        		getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN7_BROWSER_STATUS.getUrl(), params,
        				new ValdelixHttpJsonResponseHandler() {

        			@Override
        			protected void onSuccess(JSONObject response) {
        				try {
        					if (response.getBoolean("status")
        							&& "100000000".equals(response.getString("error_code"))) {

        						// ON or OFF
        						if (!"0".equals(response.getString("browser"))) {
        							// Resets the SDK type and preference store to the same
        							// analysis values the constructor set, so the flags below are
        							// read from and written to the analysis store.
        							_sdkType = AnalysisNetworkConsts.sdkType;
        							_work.setSharedPreferences(Utils.getSDKSharedPreferences(_sdkType));

        							// 取得されているかフラグを確認
        							String first = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionFirst");
        							// Each flag is stored AES-encrypted with its own key; a key
        							// that was never written reads back as null and skips
        							// decryption.
        							String version = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionVersion");
        							String storedIdfa = _work.getSharedPrefs("ValdelixNetwork.BrowserConversionIdfa");
        							if (first != null) {
        								first = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), first);
        							}
        							if (version != null) {
        								version = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(), version);
        							}
        							if (storedIdfa != null) {
        								storedIdfa = EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), storedIdfa);
        							}
        							String currentIdfa = GoogleAdvertisingId.getAdId();
        							// A null first flag is treated as "0", so a device that has
        							// never stored the flag takes the open path. Example: first
        							// decrypts to "1" and the stored id equals the current one, so
        							// the else branch decides from browser and version instead.
        							if ("0".equals(first!= null ? first: "0") || !storedIdfa.equals(currentIdfa)) {
        								// 未取得なら実行して取得済みにする
        								LogUtils.debug("browserFirst IN");
        								// The flags are written right after the AN5 request is
        								// started, without waiting for its result, so they are
        								// stored even if that request later fails. That request
        								// reports to the handler.
        								openWebBrowserWithSyncUrl(activity, handler);
        								// 最初の起動状態保存
        								_work.putSharedPrefs("ValdelixNetwork.BrowserConversionFirst",
        										EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), "1"));
        								// バージョン状態保存
        								_work.putSharedPrefs("ValdelixNetwork.BrowserConversionVersion",
        										EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(),
        												response.getString("version")));
        								_work.putSharedPrefs("ValdelixNetwork.BrowserConversionIdfa",
        										EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), currentIdfa));
        								// Returns before the onSuccess call at the end of the
        								// status branch, so on this path the handler is answered
        								// only by the AN5 request.
        								return;
        							} else {
        								// インストール実績有りの場合、バージョンが異なるなら実行
        								LogUtils.debug("browserFirst OUT");
        								// A browser value of "1" only logs here and falls through
        								// to the success report, so once the first-run flag and
        								// advertising id are recorded it never reopens the browser
        								// by itself.
        								if ("1".equals(response.getString("browser"))) {
        									LogUtils.debug("browser ON");
        								} else {
        									// 通常は変更した場合のみ
        									LogUtils.debug("browser Corecion");
        									// Any other non-zero browser value reopens only when
        									// the server version differs from the stored one.
        									// Example: stored "3" and reply "4" opens and stores
        									// "4"; a later reply of "4" falls through without
        									// opening.
        									if (!response.getString("version").equals(version)) {
        										openWebBrowserWithSyncUrl(activity, handler);
        										// 最初の起動状態保存
        										_work.putSharedPrefs("ValdelixNetwork.BrowserConversionFirst",
        												EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst(), "1"));
        										// バージョン状態保存
        										_work.putSharedPrefs("ValdelixNetwork.BrowserConversionVersion",
        												EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion(),
        														response.getString("version")));
        										_work.putSharedPrefs("ValdelixNetwork.BrowserConversionIdfa",
        												EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa(), currentIdfa));
        										// Same as the first-run path: the handler is left to
        										// the AN5 request and is not also told about success
        										// here.
        										return;
        									}
        								}
        								// Nothing is opened on this path or on the OFF path, and
        								// both report success with nothing opened.
        								LogUtils.debug("browser all out");
        							}
        						} else {
        							// A browser value of "0" skips every flag read and write, so
        							// the stored state stays as it was.
        							LogUtils.debug("browser sutaus OFF");
        						}
        						// Reached on every path that opened nothing, so the handler gets
        						// exactly one onSuccess for this call.
        						if (handler != null) {
        							handler.onSuccess(null);
        						}
        					} else {
        						// The status check failed, so nothing is opened and no flags
        						// change.
        						if (handler != null) {
        							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
        						}
        					}
        				} catch (JSONException e) {
        					LogUtils.printStackTrace(e);
        					if (handler != null) {
        						handler.onFailure(e);
        					}
        				}
        			}

        			@Override
        			protected void onFailure(Throwable e, JSONObject errorResponse) {
        				LogUtils.printStackTrace(e);
        				if (handler != null) {
        					handler.onFailure(e);
        				}
        			}

        		});

            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        });
	}

	/**
	 * ブラウザで登録同期URLを開く
	 * AN5
	 */
	public void openWebBrowserWithSyncUrl(final Activity activity, final ValdelixNetworkHandler handler) {
		// No UDID step is run here; the UDID is whatever ValdelixSettings holds now, which
		// getAnalysisBrowserStatus fills before calling this.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ValdelixSettings.getUdid());
		if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
			params.put("idfa", GoogleAdvertisingId.getAdId());
		}
		params.putAll(ValdelixSettings.getUaParamsGET());

		// The server, not this code, supplies the page address; the reply's url field becomes the
		// ACTION_VIEW target below.
		getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), params,
				new ValdelixHttpJsonResponseHandler() {
					@Override
					protected void onSuccess(JSONObject response) {
						try {
							if (response.getBoolean("status")
									&& "100000000".equals(response.getString("error_code"))) {
								// ブラウザを開く
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getString("url")));
								// The activity is started before the handler is told about
								// success, so onSuccess(null) means an open was requested, not
								// that a page loaded.
								activity.startActivity(intent);
								if (handler != null) {
									handler.onSuccess(null);
								}
							} else {
								if (handler != null) {
									handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
								}
							}
						} catch (JSONException e) {
							LogUtils.printStackTrace(e);
							if (handler != null) {
								handler.onFailure(e);
							}
						}
					}

					@Override
					protected void onFailure(Throwable e, JSONObject errorResponse) {
						LogUtils.printStackTrace(e);
						if (handler != null) {
							handler.onFailure(e);
						}
					}

				});

	}

	/**
	 * ブラウザURLを取得する
	 * AN5
	 */
	public void getAnalysisBrowserUrl(final Activity activity, final ValdelixNetworkHandler handler) {
        // Sends the same AN5 request as openWebBrowserWithSyncUrl, but after creating the UDID,
        // and it hands back the URL instead of starting an activity.
        Udid.createUdid(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
        		HashMap<String, String> params = new HashMap<String, String>();
        		params.put("udid", ValdelixSettings.getUdid());
        		if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
        			params.put("idfa", GoogleAdvertisingId.getAdId());
        		}
        		params.putAll(ValdelixSettings.getUaParamsGET());

        		getHttpClient().get(ValdelixApiUrl.URL.ANALYSIS_AN5_BROWSER_URL.getUrl(), params,
        				new ValdelixHttpJsonResponseHandler() {
        			@Override
        			protected void onSuccess(JSONObject response) {
        				try {
        					if (response.getBoolean("status")
        							&& "100000000".equals(response.getString("error_code"))) {
            					LogUtils.debug("url:" + response.getString("url"));
        						// データ格納
        						if (handler != null) {
        							// The handler receives the URL as a String; the activity
        							// argument is not used on this path.
        							handler.onSuccess(response.getString("url"));
        						}
        					} else {
        						if (handler != null) {
        							handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
        						}
        					}
        				} catch (JSONException e) {
        					LogUtils.printStackTrace(e);
        					if (handler != null) {
        						handler.onFailure(e);
        					}
        				}
        			}

        			@Override
        			protected void onFailure(Throwable e, JSONObject errorResponse) {
        				LogUtils.printStackTrace(e);
        				if (handler != null) {
        					handler.onFailure(e);
        				}
        			}

        		});

            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        });
	}

    /**
     * 分析データ送信（FirstBoot）
     */
    public void postFirstBootData() {
        try {
            // A stored value decrypting to "1" means a first-boot send already succeeded, and the
            // method returns without a request. Any exception while reading or decrypting is
            // swallowed, so the send goes ahead.
            String retStr = _work.getSharedPrefs("AnFirstBoot");
            if (retStr != null) {
                if ("1".equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), retStr))) {
                    return ;
                }
            }
        } catch (Exception e) {
        }

        // The flag is written only in onSuccess, so a failed send leaves it unset and the next
        // call tries again; calls made before the first success each send their own request.
        postAnalysisData(AnalysisNetworkConsts.ActionType.FIRST_BOOT, null, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
                _work.putSharedPrefs("AnFirstBoot", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyFirstBoot(), "1"));
            }
            @Override
            public void onFailure(Throwable e) {
            }

        });
    }

    /**
     * 分析データ送信（DAU）
     */
    public void postDAUData() {
        try {
            // Dates are formatted as year, month and day digits with Locale.US, so two calls on
            // the same local calendar day give equal strings that compare with equals.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String nowDate = sdf.format(Calendar.getInstance().getTime());
            String retStr = _work.getSharedPrefs("AnRegistDate");
            // A send is skipped only when the stored date equals today and the UDID has not been
            // reset; a new day, a missing or unreadable entry, or a reset UDID all lead to a send.
            if (retStr != null) {
                // 前回と同じ日にちか
                if (nowDate.equals(EncryptionUtils.decryptAES128(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), retStr))) {
                    // UDIDリセットされたかどうか
                    if (!ValdelixSettings.isUdidReset()) {
                        return ;
                    }
                }
            }
        } catch (Exception e) {
        }

        // No caller handler is involved; success is recorded only by the writes inside this
        // callback, and failures are silent.
        postAnalysisData(AnalysisNetworkConsts.ActionType.REGIST_DAU, null, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
                // 今回の日にち保存
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // The date is taken again at success time, so a reply that arrives after midnight
                // records the new day rather than the day the request began.
                String nowDate = sdf.format(Calendar.getInstance().getTime());
                _work.putSharedPrefs("AnRegistDate", EncryptionUtils.encryptAES128(AnalysisNetworkConsts.getSharedPrefKeyRegistDate(), nowDate));
                // Clearing the reset flag only after a successful send means a reset that failed
                // to report keeps bypassing the same-day check on later calls.
                ValdelixSettings.setIsUdidReset(false);
            }
            @Override
            public void onFailure(Throwable e) {
            }

        });
    }

    /**
     * 分析データ送信（到達ポイント）
     *
     * @param result_id
     * @param handler
     */
    public void postReachPointData(String result_id, final ValdelixNetworkHandler handler) {

        // A thin wrapper: the result id goes out as result_id when non-empty, with the REACH_POINT
        // action type and the shared AN1 endpoint choice.
        postAnalysisData(AnalysisNetworkConsts.ActionType.REACH_POINT, result_id, handler);

    }

    /**
     * 分析データ送信（USER情報）
     *
     * @param handler
     */
    public void postUSERData(final ValdelixNetworkHandler handler) {

        // Sends no extra field itself; the user id reaches the server only through the user_id
        // value postAnalysisData reads from ValdelixSettings.
        postAnalysisData(AnalysisNetworkConsts.ActionType.SET_USERID, null, handler);

    }

    /**
     * 分析データ送信（CLICK BYSDKの実績登録）
     *
     * @param click_id
     * @param appli_id_to
     * @param created_at
     * @param handler
     */
    public void postInstallAfterClick(String click_id, String appli_id_to, String created_at,
    		final ValdelixNetworkHandler handler) {
        // Follows the same UDID step, endpoint choice and reply check as postAnalysisData, with a
        // fixed action type and three click fields in place of result_id.
        Udid.createUdid(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object param) {
                HashMap<String, String> params = new HashMap<String, String>();
                String url;
                if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
                    url = ValdelixApiUrl.URL.ANALYSIS_AN1_REGIST.getUrl();
                    params.put("udid", ValdelixSettings.getUdid());
                    if (!TextUtils.isEmpty(GoogleAdvertisingId.getAdId())) {
                        params.put("udid_src", GoogleAdvertisingId.getAdId());
                    }
                } else {
                    url = ValdelixApiUrl.URL.ANALYSIS_AN1_UNKNOWN_REGIST.getUrl();
                    params.put("country_code", ValdelixSettings.getNewCountryCode());
                }
                params.put("action_type", AnalysisNetworkConsts.ActionType.INSTALL_AFTEER_CLICK.getCodeString());
                // Each click field is sent only when non-empty, so a call with all three null
                // sends just the action type and the common fields.
                if (!TextUtils.isEmpty(click_id)) {
                    params.put("click_id", click_id);
                }
                if (!TextUtils.isEmpty(appli_id_to)) {
                    params.put("appli_id_to", appli_id_to);
                }
                if (!TextUtils.isEmpty(created_at)) {
                    params.put("created_at", created_at);
                }
                if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
                    params.put("user_id", ValdelixSettings.getUserId());
                }
                params.put("model", Build.MODEL);
                params.put("device", Build.DEVICE);
                params.putAll(ValdelixSettings.getUaParamsPOST());

                getHttpClient().post(url, params, new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject response) {
                        try {
                            if (response.getBoolean("status")
                                    && "100000000".equals(response.getString("error_code"))) {
                                if (handler != null) {
                                    handler.onSuccess(null);
                                }
                            } else {
                                if (handler != null) {
                                    handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                                }
                            }
                        } catch (JSONException e) {
                            LogUtils.printStackTrace(e);
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                        }
                    }

                    @Override
                    protected void onFailure(Throwable e, JSONObject errorResponse) {
                        LogUtils.printStackTrace(e);
                        if (handler != null) {
                            handler.onFailure(e);
                        }
                    }

                });
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        });
    }

    /**
     * 外部ブラウザ起動処理
     *
     * @param activity
     * @param handler
     */
    public void openExternalWebBrowserCore (Activity activity, ValdelixNetworkHandler handler) {
        // Goes through the status check, so whether a browser opens depends on the server flags
        // and stored state.
        getAnalysisBrowserStatus(activity, handler);
    }

    /**
     * 外部ブラウザ( ValdeLix ID使用)起動処理
     *
     * @param activity
     * @param handler
     */
    public void openWebBrowserWithAppliIdCore (Activity activity, ValdelixNetworkHandler handler) {
        // Only fetches the URL; no activity is started on this path.
        getAnalysisBrowserUrl(activity, handler);
    }

    /**
     * OWN広告表示通知
     *
     * @param sdktype
     * @param system
     * @param adType
     * @param impressionId
     * @param adModel
     * @param adLocation
     * @param appliIdToList
     * @param creativeIdList
     * @param incentiveTypeList
     * @param install_flgList
     * @param handler
     */
    public void showOwnAd(final ValdelixConstsForSDK.SdkType sdktype, String system, int adType, String impressionId, int adModel, String adLocation,
            List<String> appliIdToList, List<String> creativeIdList, List<String> incentiveTypeList, List<String> install_flgList, final ValdelixNetworkHandler handler) {

        // Unlike the AN1 calls, this runs no UDID step, so the endpoint choice below depends on
        // whatever UDID ValdelixSettings already holds.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("system", system);
        params.put("ad_type", String.valueOf(adType));
        params.put("impression_id", impressionId);
        params.put("ad_model", String.valueOf(adModel));
        params.put("ad_location", adLocation);
        // Lists become indexed keys. Example: an appliIdToList of two ids gives
        // appli_id_to_list[0] and appli_id_to_list[1]. The four lists are iterated on their own,
        // so their lengths are not checked against each other.
        for (int i = 0; i < appliIdToList.size(); i++) {
            params.put("appli_id_to_list[" + i + "]", appliIdToList.get(i));
        }
        for (int i = 0; i < creativeIdList.size(); i++) {
            params.put("creative_id_list[" + i + "]", creativeIdList.get(i));
        }
        for (int i = 0; i < incentiveTypeList.size(); i++) {
            params.put("incentive_type_list[" + i + "]", incentiveTypeList.get(i));
        }
        for (int i = 0; i < install_flgList.size(); i++) {
            // Only the exact lowercase string "true" maps to "1"; "false", "TRUE" or any other
            // text is sent as "0".
            params.put("install_flg_list[" + i + "]", install_flgList.get(i).equals("true") ? "1" : "0");
        }

        String url;
        // The known-device branch only picks the endpoint and adds no ids; country_code and a
        // non-empty user_id are sent only on the unknown-device branch.
        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
            url = ValdelixApiUrl.URL.ANALYSIS_AN2_LIST_REGIST.getUrl();
        } else {
            url = ValdelixApiUrl.URL.ANALYSIS_AN2_UNKNOWN_LIST_REGIST.getUrl();
            params.put("country_code", ValdelixSettings.getNewCountryCode());
            if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
                params.put("user_id", ValdelixSettings.getUserId());
            }
        }
        params.put("model", Build.MODEL);
        params.put("device", Build.DEVICE);
        // UA POST parameters are merged last and replace any earlier key with the same name.
        params.putAll(ValdelixSettings.getUaParamsPOST());

        LogUtils.debug("-- showOwnAd call API --");
        LogUtils.debug("url   :" + url);
        LogUtils.debug("params:" + params.toString());

        // Built before the login wait so the same handler instance is passed to the post once
        // login succeeds.
        final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // Only error_code is tested here, not status, so a reply with status false but
                    // this error code still counts as success.
                    if ("100000000".equals(response.getString("error_code"))) {
                        if (handler != null) {
                            // The handler receives the whole JSONObject reply, unlike the other
                            // calls here, which pass null or a URL.
                            handler.onSuccess(response);
                        }
                        LogUtils.debug(response.toString(4));
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                        LogUtils.debug(response.toString(4));
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }
            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                LogUtils.debug("########## Error : showOwnAd Error. ##########");
                LogUtils.debug(errorResponse == null ? null : errorResponse.toString());
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        // Posting is deferred until the inherited waitForLogin answers for the given SDK type; a
        // failure there is forwarded unchanged.
        waitForLogin(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                // Only a Boolean true lets the request go out; false, null or any non-Boolean
                // value is reported as a "Login failed" exception.
                if (obj instanceof Boolean && (Boolean)obj) {
                    // Uses the client instance for the caller's sdktype rather than getHttpClient,
                    // so the request goes through that SDK type's client.
                    ValdelixHttpClient.getValdelixHttpClientInstance(sdktype).post(url, params, jsonhandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }
            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        }, sdktype);
    }

    /**
     * OWN広告タッチ通知(クリック実績)
     *
     * @param sdktype
     * @param system
     * @param adType
     * @param impressionId
     * @param adModel
     * @param adLocation
     * @param appli_id_to
     * @param creative_id
     * @param display_number
     * @param incentive_type
     * @param install_flg
     * @param package_name
     * @param handler
     */
    public void touchOwnAd(final ValdelixConstsForSDK.SdkType sdktype, String system, int adType, String impressionId, int adModel, String adLocation,
            int appli_id_to, String creative_id, int display_number, String incentive_type, int install_flg,
            final String package_name, final ValdelixNetworkHandler handler) {

        HashMap<String, String> params = new HashMap<String, String>();
        // A new click id is made for each touch and sent with the request; the same id is recorded
        // locally below once the server accepts it.
        final String click_id = ValdelixClickId.newClickId();

        params.put("system", system);
        params.put("ad_type", String.valueOf(adType));
        params.put("impression_id", impressionId);
        params.put("ad_model", String.valueOf(adModel));
        params.put("ad_location", adLocation);
        params.put("appli_id_to", String.valueOf(appli_id_to));
        params.put("creative_id", creative_id);
        params.put("display_number", String.valueOf(display_number));
        params.put("incentive_type", incentive_type);
        // The integer fields are sent as decimal strings, for example install_flg 1 as "1".
        params.put("install_flg", String.valueOf(install_flg));
        params.put("model", Build.MODEL);
        params.put("device", Build.DEVICE);
        params.put("click_id", click_id);

        String url;
        // As in showOwnAd, country_code and a non-empty user_id are added only on the
        // unknown-device branch.
        if (!GoogleAdvertisingId.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(ValdelixSettings.getUdid())) {
            url = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
        } else {
            url = ValdelixApiUrl.URL.ANALYSIS_AN3_UNKNOWN_CLICK_REGIST.getUrl();
            params.put("country_code", ValdelixSettings.getNewCountryCode());
            if (!TextUtils.isEmpty(ValdelixSettings.getUserId())) {
                params.put("user_id", ValdelixSettings.getUserId());
            }
        }
        params.putAll(ValdelixSettings.getUaParamsPOST());

        LogUtils.debug("-- touchOwnAd call API --");
        LogUtils.debug("url   :" + url);
        LogUtils.debug("params:" + params.toString());

        final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
            @Override
            protected void onSuccess(JSONObject response) {
                try {
                    // Only error_code is checked. On success the handler is called first, then the
                    // click id, the target app id as a decimal string (42 becomes "42") and the
                    // package name are recorded through ValdelixClickId.
                    if ("100000000".equals(response.getString("error_code"))) {
                        if (handler != null) {
                            handler.onSuccess(null);
                        }
                        // クリック情報を保存
                        ValdelixClickId.registItem(click_id, String.format("%d", appli_id_to), package_name);
                    } else {
                        if (handler != null) {
                            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        }
                    }
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            }
            @Override
            protected void onFailure(Throwable e, JSONObject errorResponse) {
                LogUtils.printStackTrace(e);
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        };

        // Login gating matches showOwnAd: only a Boolean true posts, and the click id is kept only
        // after the request it belongs to succeeds.
        waitForLogin(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof Boolean && (Boolean)obj) {
                    // The posting client is chosen by sdktype, the same as in showOwnAd.
                    ValdelixHttpClient.getValdelixHttpClientInstance(sdktype).post(url, params, jsonhandler);
                } else {
                    if (handler != null) {
                        handler.onFailure(new ValdelixException("Login failed"));
                    }
                }
            }
            @Override
            public void onFailure(Throwable e) {
                if (handler != null) {
                    handler.onFailure(e);
                }
            }
        }, sdktype);
    }
}
