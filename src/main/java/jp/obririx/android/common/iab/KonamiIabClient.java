/*
 * Wraps the Play Billing Library's BillingClient so that callers work through small listener
 * interfaces instead of the library's own callbacks. One of three initializers builds the client
 * held in a single field. initializeIAB handles ordinary purchases and is the only one that starts
 * the connection; another enables the external content link program, and the third enables
 * external payments with a developer-billing listener. Every later query, purchase, consume,
 * acknowledge and link call goes through that field, so an initializer must run first, and calling
 * a later initializer replaces the earlier client. Two static flags, shared by all instances,
 * control automatic acknowledgement after a purchase and automatic reconnection after a
 * disconnect.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.DeveloperProvidedBillingDetails;
import com.android.billingclient.api.DeveloperProvidedBillingListener;
import com.android.billingclient.api.EnableBillingProgramParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance holds one activity and one log tag, fixed at construction. The two static flags
 * below are not per instance, so changing them through any instance changes them for all
 * instances.
 */
public class KonamiIabClient {

    /**
     * ライブラリのバージョン名。
     */
    public static final String KONAMI_ANDROID_IAB_VERSION_NAME = "0.8.20260305";

    /**
     * 商品購入後に発行 (acknowledge) を自動的に行う。 (defaultは、発行する設定です。)
     */
    private static Boolean isAcknowledgeOnPurchase = true;

    /**
     * 接続切断が発生した際に自動的に再接続させる (defaultは、接続します。)
     */
    private static Boolean isRestartConnectionOnDisconnected = true;

    /**
     * Passed as the context to BillingClient.newBuilder, and used as the host activity for
     * launchBillingFlow, launchExternalLink and showInAppMessages.
     */
    private final Activity activity;
    /**
     * Null until one of the initializers runs. getConnectionState, canMakePayment and
     * isFeatureSupported check for null first, but the purchase, query, consume, acknowledge and
     * link methods use the field directly, so they need a prior initializer call.
     */
    private BillingClient billingClient;
    /**
     * Set to true when setup finishes and to false on a disconnect, both inside the
     * startConnection listener.
     */
    private boolean mBillingServiceConnected;

    /**
     * Tag supplied by the caller and used by every Log call in this class.
     */
    private final String TAG;

    /**
     * コンストラクタ
     *
     * @param activity
     * @param tag ログに表示するタグ
     */
    KonamiIabClient(Activity activity, String tag) {
        this.activity = activity;
        TAG = tag;
    }

    /**
     * Base64へのエンコード処理（エンコード箇所の可視性アップ用）
     * ※外部からの利用のみ想定で内部では呼び出していません)
     *
     * @param text 入力文字列
     * @return Base64へエンコードされた文字列
     */
    String base64Encode(String text) {
        // Encodes the string's bytes using the platform default charset. Base64.DEFAULT wraps the
        // output every 76 characters and ends it with a newline, so "abc" becomes "YWJj" followed
        // by a line break.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    /**
     * Base64へのデコード処理（エンコード箇所の可視性アップ用）
     * ※外部からの利用のみ想定で内部では呼び出していません)
     *
     * @param text Base64でエンコードされた文字列
     * @return デコードされた文字列
     */
    String base64Decode(String text) {
        // Base64.DEFAULT decoding accepts the line breaks that base64Encode adds, and the String
        // is built in the platform default charset. A round trip therefore returns the input only
        // when both sides use the same charset, and malformed input makes Base64.decode throw
        // IllegalArgumentException.
        return new String(Base64.decode(text, Base64.DEFAULT));
    }

    /**
     *  指定のpurchaseからSKUを取り出す。(旧コードに合わせるためのラッパー)
     *
     * @param purchase getSku対象のpurchaseオブジェクト
     * @return getSku 結果文字列
     * @deprecated 新しい ProductID で置き換えてください。
     */
    @Deprecated
    String getSku(Purchase purchase) {
        Log.w(TAG, "Deprecated:getSku");
        // Returns only the first SKU, so the purchase must carry at least one; for a multi-item
        // purchase the remaining SKUs are ignored.
        return purchase.getSkus().get(0);
    }

    /**
     * 指定のpurchaseからProductIDを取り出す。
     *
     * @param purchase getProduct 対象のpurchaseオブジェクト
     * @return getProduct 結果文字列
     *
     */
    String getProduct(Purchase purchase) {
        // Uses the same first-element rule: a purchase with products ["a", "b"] yields "a", and an
        // empty product list makes get(0) throw IndexOutOfBoundsException.
        return purchase.getProducts().get(0);
    }

    /**
     * 指定のpurchaseからSKUsを取り出す。(旧コードに合わせるためのラッパー)
     *
     * @param purchase getSkus対象のpurchaseオブジェクト
     * @return getSkus 結果リスト
     * @see Purchase#getSkus()
     * @deprecated 新しい ProductID で置き換えてください。
     */
    @Deprecated
    ArrayList getSkus(Purchase purchase) {
        Log.w(TAG, "非推奨:getSkus");
        return purchase.getSkus();
    }

    /**
     * 指定のpurchaseからProductIDsを取り出す。
     *
     * @param purchase getProductIDs対象のpurchaseオブジェクト
     * @return getProductIDs 結果リスト
     * @see Purchase#getProducts()
     *
     */
    List getProducts(Purchase purchase) {
        return purchase.getProducts();
    }

    /**
     * 指定のpurchaseRecordからSKUを取り出す。(旧コードに合わせるためのラッパー)
     *
     * @param purchaseRecord getSku対象のpurchaseRecordオブジェクト
     * @return getSku 結果文字列
     * @deprecated 新しい ProductID で置き換えてください。
     */
    @Deprecated
    String getSku(PurchaseHistoryRecord purchaseRecord) {
        Log.w(TAG, "非推奨2:getSku");
        // As with the Purchase overload, only the first SKU of the history record is returned.
        return purchaseRecord.getSkus().get(0);
    }

    /**
     * 指定のpurchaseRecordからProductIDを取り出す。
     *
     * @param purchase getProduct対象のpurchaseRecordオブジェクト
     * @return getProduct 結果文字列
     *
     */
    String getProduct(PurchaseHistoryRecord purchase) {
        // Returns the first product id of a history record, with the same single-element
        // assumption as getProduct(Purchase).
        return purchase.getProducts().get(0);
    }

    /**
     * 指定のpurchaseがsku情報に含まれるか（購入済みのもののみ）
     *
     * @param purchase  purchaseオブジェクト
     * @param sku    検索対象文字列
     * @return 見つかった場合true/見つからない場合false
     * @deprecated 新しい ProductID で置き換えてください。
     */
    @Deprecated
    Boolean findSku(Purchase purchase, String sku) {
        Log.w(TAG, "非推奨:findSku");
        // Matching is by substring, not equality, so sku "coin" matches "coin_100". The state
        // check is inside the loop, so a PENDING purchase returns false whatever its SKUs are.
        for (String str : purchase.getSkus()) {
            if (str.contains(sku) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 指定のpurchaseがproduct情報に含まれるか（購入済みのもののみ）
     *
     * @param purchase   purchaseオブジェクト
     * @param productID  検索対象文字列
     * @return 見つかった場合true/見つからない場合false
     *
     */
    Boolean findProduct(Purchase purchase, String productID) {
        // Uses the same substring rule as findSku: productID "gem" matches "gem_pack_10". A
        // purchase whose state is not PURCHASED, such as PENDING, always yields false.
        for (String str : purchase.getProducts()) {
            if (str.contains(productID) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }

    /**
     * アカウントIDを取得する。
     *
     * @param purchase purchaseオブジェクト
     * @return アカウントIDが取得できた場合String/できない場合は空文字列
     */
    String getObfuscatedAccountId(Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        // Returns an empty string when the purchase has no AccountIdentifiers, so callers can test
        // for an empty result instead of null.
        return (accountIdentifiers != null) ? accountIdentifiers.getObfuscatedAccountId() : "";
    }

    /**
     * プロファイルIDを取得する。
     *
     * @param purchase purchaseオブジェクト
     * @return プロファイルIDが取得できた場合String/できない場合は空文字列
     */
    String getObfuscatedProfileId(Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        return (accountIdentifiers != null) ? accountIdentifiers.getObfuscatedProfileId() : "";
    }

    /**
     * ServiceConnectionを確立する。
     * Callbackを渡すことで connection 成功/失敗後の処理を記述できる。
     *
     * @param initializationFinishedListener 接続結果を通知するコールバック
     * @param onBuyFinishedListener 購入結果を通知するコールバック
     */
    void initializeIAB(KonamiIabInitializationFinishedListener initializationFinishedListener, OnBuyFinishedListener onBuyFinishedListener) {
        // This listener is installed on the client and reports to onBuyFinishedListener once per
        // purchase in the list. When the list is null it reports once with a null purchase; when
        // the list is empty but not null it does not report at all.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Purchase が空の場合
                if (purchases == null) {
                    // 結果を返して処理を終了する
                    onBuyFinishedListener.onBuyFinished(billingResult, null);
                    return;
                }

                // 購入の承認を行う場合
                for (final Purchase purchase : purchases) {
                    // The static flag is read on every update rather than captured at
                    // initialization, so changing it affects the next callback.
                    if (isAcknowledgeOnPurchase) {
                        // Only an OK result with a PURCHASED, not yet acknowledged purchase is
                        // acknowledged. Anything else, such as a PENDING or already acknowledged
                        // purchase, or a non-OK result, is reported immediately with the original
                        // billingResult. In the acknowledge branch the caller later receives the
                        // acknowledge call's result paired with the purchase. Because those
                        // callbacks are asynchronous, they may arrive in a different order from
                        // the purchase list.
                        if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                || purchase.isAcknowledged()
                                || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        {
                            // 結果を返して処理を終了する
                            onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                        } else {
                            // 購入を承認して onAcknowledgeFinished イベントを待つ
                            acknowledgePurchase(purchase.getPurchaseToken(), new OnAcknowledgeFinishedListener() {
                                /**
                                 * 購入の承認の結果を返す。
                                 *
                                 * @param result 承認の結果
                                 */
                                @Override
                                public void onAcknowledgeFinished(BillingResult result) {
                                    // 結果を返して処理を終了する
                                    onBuyFinishedListener.onBuyFinished(result, purchase);
                                }
                            });
                        }
                    } else {
                        // 結果を返して処理を終了する
                        // 承認が必要な場合はユーザ側で AcknowledgePurchase を実施すること
                        onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                    }
                }
            }
        };

        // ユーザー操作による購入処理時に呼び出されるイベントを登録する
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection starts only after the client exists. The same listener is reused on every
        // automatic reconnect, so onInitializationFinished can fire again after each reconnection.
        startConnection(initializationFinishedListener);
    }

    /**
     * 外部コンテンツリンク用の BillingClient を生成し、プログラムの利用可否を問い合わせる。
     *
     * @param listener 利用可否の結果を通知するコールバック
     */
    void initializeIABExternalContentLinkAsync(OnBillingProgramAvailabilityResponseFinishedListener listener) {
        // 外部コンテンツリンクのプログラムを有効にする
        billingClient = BillingClient.newBuilder(activity)
                .enableBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                .build();

        // The client built just above has no purchases listener, and this method never calls
        // startConnection. The availability answer is forwarded to the caller unchanged.
        billingClient.isBillingProgramAvailableAsync(
                BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK,
                new BillingProgramAvailabilityListener() {
                    @Override
                    public void onBillingProgramAvailabilityResponse(
                            BillingResult billingResult,
                            BillingProgramAvailabilityDetails billingProgramAvailabilityDetails) {
                        listener.onBillingProgramAvailabilityResponseFinished(billingResult, billingProgramAvailabilityDetails);
                    }
                });
    }

    /**
     * Builds a client with a purchases listener identical to the one in initializeIAB, plus the
     * external payments program. That program's developer-provided billing listener forwards the
     * user's choice to the caller. This method neither starts the connection nor checks
     * availability; isBillingProgramAvailableAsync does the availability check separately.
     */
    void initializeIABExternalPaymentLinkAsync(OnDeveloperProvidedBillingFinishedListener onDeveloperProvidedBillingFinishedListener, OnBuyFinishedListener onBuyFinishedListener) {
        // 購入処理後に呼び出されるイベントを登録
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Purchase が存在しない場合
                if (purchases == null) {
                    // 結果を返して処理を終了する
                    onBuyFinishedListener.onBuyFinished(billingResult, null);
                    // As in initializeIAB, a null purchase list yields exactly one callback with a
                    // null purchase.
                    return;
                }

                // 購入の承認を行う場合
                for (final Purchase purchase : purchases) {
                    if (isAcknowledgeOnPurchase) {
                        // Applies the same acknowledgement rule as initializeIAB: only an OK,
                        // PURCHASED, unacknowledged purchase is acknowledged before onBuyFinished
                        // fires.
                        if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                || purchase.isAcknowledged()
                                || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        {
                            // 結果を返して処理を終了する
                            onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                        } else {
                            // 購入を承認して onAcknowledgeFinished イベントを待つ
                            acknowledgePurchase(purchase.getPurchaseToken(), new OnAcknowledgeFinishedListener() {
                                @Override
                                public void onAcknowledgeFinished(BillingResult result) {
                                    // 結果を返して処理を終了する
                                    onBuyFinishedListener.onBuyFinished(result, purchase);
                                }
                            });
                        }
                    } else {
                        // 結果を返して処理を終了する
                        // 承認が必要な場合はユーザ側で AcknowledgePurchase を実施すること
                        onBuyFinishedListener.onBuyFinished(billingResult, purchase);
                    }
                }
            }
        };

        // ユーザーがデベロッパー提供の決済を選択した時に呼び出されるイベントを登録
        DeveloperProvidedBillingListener developerProvidedBillingListener = new DeveloperProvidedBillingListener() {
            @Override
            public void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails details) {
                // Passes the details through untouched, so the caller can run its own payment flow
                // after the user picks developer billing.
                onDeveloperProvidedBillingFinishedListener.onUserSelectedDeveloperBilling(details);
            }
        };

        // ユーザー操作による購入処理時に呼び出されるイベントを登録
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableBillingProgram(
                        // 外部決済のプログラムを有効にする
                        EnableBillingProgramParams.newBuilder()
                                .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_PAYMENTS)
                                .setDeveloperProvidedBillingListener(developerProvidedBillingListener)
                                .build())
                .build();
    }

    void isBillingProgramAvailableAsync(OnBillingProgramAvailabilityResponseFinishedListener listener) {
        // Always asks about EXTERNAL_PAYMENTS, which matches
        // initializeIABExternalPaymentLinkAsync. Availability of the content link program is
        // checked inside its own initializer instead.
        billingClient.isBillingProgramAvailableAsync(
                BillingClient.BillingProgram.EXTERNAL_PAYMENTS,
                new BillingProgramAvailabilityListener() {
                    @Override
                    public void onBillingProgramAvailabilityResponse(BillingResult billingResult, BillingProgramAvailabilityDetails billingProgramAvailabilityDetails) {
                        listener.onBillingProgramAvailabilityResponseFinished(billingResult, billingProgramAvailabilityDetails);
                    }
                });
    }

    /**
     * billingProgram goes straight into the params builder, so the caller decides which program
     * the reporting token is requested for.
     */
    void getExternalTransactionTokenAsync(int billingProgram, OnGetExternalTransactionTokenFinishedListener onGetExternalTransactionTokenFinishedListener) {
        // 取得要求のパラメータを生成
        BillingProgramReportingDetailsParams billingProgramReportingDetailsParams =
                BillingProgramReportingDetailsParams.newBuilder()
                        .setBillingProgram(billingProgram)
                        .build();

        // external-transaction-token 取得要求
        billingClient.createBillingProgramReportingDetailsAsync(
                billingProgramReportingDetailsParams,
                new BillingProgramReportingDetailsListener() {

                    // 取得結果の通知
                    @Override
                    public void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult, BillingProgramReportingDetails billingProgramReportingDetails) {

                        // 取得に成功した場合は external-transaction-token を通知する
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingProgramReportingDetails != null) {
                            // A token is reported only when the response is OK and the details are
                            // non-null. The early return stops the failure callback below from
                            // also firing. Any other outcome, including OK with null details,
                            // reaches the caller with the original result and a null token.
                            onGetExternalTransactionTokenFinishedListener.onGetExternalTransactionTokenFinished(billingResult, billingProgramReportingDetails.getExternalTransactionToken());
                            return;
                        }

                        // 結果を通知して処理を終了する (== 失敗)
                        onGetExternalTransactionTokenFinishedListener.onGetExternalTransactionTokenFinished(billingResult, null);
                    }
                });
    }

    /**
     * The program, link type (app download) and launch mode (external browser or app) are fixed,
     * so only the URI changes per call. Of the initializers here, only
     * initializeIABExternalContentLinkAsync enables EXTERNAL_CONTENT_LINK.
     */
    void launchExternalLinkAsync(
            Uri externalLinkUri,
            OnLaunchExternalLinkResponseFinishedListener listener) {
        // 外部コンテンツリンク用のパラメータ
        LaunchExternalLinkParams launchExternalLinkParams =
                LaunchExternalLinkParams.newBuilder()
                        .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                        .setLinkUri(externalLinkUri)
                        .setLinkType(LaunchExternalLinkParams.LinkType.LINK_TO_APP_DOWNLOAD)
                        .setLaunchMode(LaunchExternalLinkParams.LaunchMode.LAUNCH_IN_EXTERNAL_BROWSER_OR_APP)
                        .build();

        final LaunchExternalLinkResponseListener launchExternalLinkResponseListener =
                new LaunchExternalLinkResponseListener() {
                    @Override
                    public void onLaunchExternalLinkResponse(BillingResult billingResult) {
                        listener.onLaunchExternalLinkResponseFinished(billingResult);
                    }
                };

        // The stored activity hosts the launch, and the outcome reaches the caller only through
        // the listener.
        billingClient.launchExternalLink(activity, launchExternalLinkParams, launchExternalLinkResponseListener);
    }


    /** 接続関連 **/

    /**
     * ServiceConnectionを確立する。
     *
     * @param initializationFinishedListener 接続結果を通知するコールバック
     */
    private void startConnection(final KonamiIabInitializationFinishedListener initializationFinishedListener) {
        // The setup result is reduced to a boolean that is true only for BillingResponseCode.OK,
        // so callers of initializeIAB never see the specific failure code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingServiceConnected = true;
                // The listener may be null. In that case no notification is sent, but a disconnect
                // still triggers reconnection when the flag allows it.
                if (initializationFinishedListener != null) {
                    initializationFinishedListener.onInitializationFinished(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 設定に応じて再接続する
                Log.d(TAG, "startConnection onBillingServiceDisconnected. getConnectionState: " + getConnectionState());
                mBillingServiceConnected = false;
                // Reconnects immediately, with no delay, by calling startConnection again with the
                // same listener. With the static flag true, every disconnect starts a new attempt;
                // setting it false through any instance stops reconnection for all instances.
                if (isRestartConnectionOnDisconnected()) {
                    startConnection(initializationFinishedListener);
                }
            }
        });
    }

    /**
     * ServiceConnectionを破棄する。<br>
     * インスタンス自体は再度接続することが可能。
     *
     * @return 接続を破棄した場合true
     */
    boolean endConnection() {
        // 接続状態が確立状態の場合のみ
        if (getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            // Ends the connection only in the CONNECTED state. In any other state, or before an
            // initializer has built a client, nothing happens and the method returns false.
            Log.d(TAG, "endConnection called.");
            billingClient.endConnection();
            return true;
        }
        return false;
    }

    /*
    * 決済シーケンスを開始できるかを返す
    * */
    boolean canMakePayment() {
        // The client is null before any initializer runs. Once it exists, isReady reports whether
        // it is connected and usable.
        if (this.billingClient == null) {
            return false;
        }
        return this.billingClient.isReady();
    }

    /**
     * 購入後に自動的に承認するかの設定を行う。true/falseは、パラメタで指定可能。デフォルトでは自動的に承認する。
     *
     * @param value 自動的に発行する場合はtrue/自動的に発行しない場合はfalse
     */
    void isAcknowledgeOnPurchase(boolean value) {
        // Writes the static field, so the setting is shared by every instance and is read by both
        // purchase listeners on their next update.
        isAcknowledgeOnPurchase = value;
    }

    /**
     * Getter overload with the same name as the setter above; the setter takes a boolean and the
     * getter takes no argument.
     */
    boolean isAcknowledgeOnPurchase(){
        return isAcknowledgeOnPurchase;
    }

    /**
     * 接続切断時に自動的に再接続するかの設定を行う。
     *
     * @param value 再接続する場合はtrue
     */
    void isRestartConnectionOnDisconnected(boolean value){ isRestartConnectionOnDisconnected = value; }
    /**
     * Read by the startConnection listener each time the service disconnects, so the current value
     * decides whether a reconnect happens.
     */
    boolean isRestartConnectionOnDisconnected(){
        return isRestartConnectionOnDisconnected;
    }

    /**
     * 接続状態を取得する。
     *
     * @return 接続状態
     */
    int getConnectionState() {
        // Reports DISCONNECTED before any initializer has built a client, so endConnection returns
        // false instead of dereferencing a null client.
        if (billingClient == null ) {
            return BillingClient.ConnectionState.DISCONNECTED;
        } else {
            return billingClient.getConnectionState();
        }
    }

    /**
     * isInAppMessagingSupportedをBillingClientから取得する。
     *
     * @return isInAppMessagingSupportedの結果
     */
    boolean isInAppMessagingSupported() {
        // Every is…Supported method delegates to isFeatureSupported, so each returns false while
        // no client exists.
        return isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING);
    }

    /**
     * isPriceChangeConfirmationSupportedをBillingClientから取得する。
     *
     * @return isPriceChangeConfirmationSupportedの結果
     */
    boolean isPriceChangeConfirmationSupported() {
        // Passes the feature name as a literal string rather than a BillingClient.FeatureType
        // constant. The result is true only if the library answers OK for that name.
        return isFeatureSupported("priceChangeConfirmation");
    }

    /**
     * isSubscriptionsSupportedをBillingClientから取得する。
     *
     * @return isSubscriptionsSupportedの結果
     */
    boolean isSubscriptionsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
    }

    /**
     * SubscriptionUpgradeが使用できるかの判別。
     *
     * @return SubscriptionUpgrade判別
     */
    boolean isSubscriptionUpgradeSupported() {
        return isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
    }

    /**
     * isProductDetailsSupportedを取得する。
     *
     * @return isProductDetailsSupported
     */
    boolean isProductDetailsSupported() {
        return isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
    }

    /**
     * isFeatureSupportedをBillingClientから取得する。
     *
     * @param service 結果を取得したいサービスのID
     * @return isFeatureSupportedの結果
     */
    private boolean isFeatureSupported(String service) {
        if (this.billingClient == null) {
            return false;
        }
        // Any response other than OK becomes false, so a false result does not tell "unsupported"
        // apart from "not connected".
        BillingResult billingResult = billingClient.isFeatureSupported(service);
        return (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    /** 購入関連 **/

    /**
     * 商品を購入する。 前提となるServiceConnectionが必要
     *
     * @param skuDetails          SkuDetailsオブジェクト
     * @param userId              ユーザーID
     * @param profileId           プロフィールID
     * @return 購入処理を開始した際の結果
     * @deprecated  ProductDetails の 新 API に置き換える
     *
     */
    @Deprecated
    BillingResult buyItem(SkuDetails skuDetails, String userId, String profileId) {
        Log.w(TAG, "非推奨:buyItem");
        // Uses the legacy SkuDetails path and returns the full BillingResult, whereas the
        // ProductDetails overloads return only the response code.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(userId) //ユーザーID
                .setObfuscatedProfileId(profileId) //プロフィールID
                .setSkuDetails(skuDetails)
                .build();

        // The returned result only says whether the flow launched. The purchase itself arrives
        // later through the purchases listener set up by the initializer.
        return launchBillingFlow(billingFlowParams);
    }

    /**
     *
     * @param productDetails  ProductDetailsオブジェクト
     * @param offerToken      サブスクアイテムのオファートークン
     * @param userId          ユーザーID
     * @param profileId       プロフィールID
     * @return                購入処理を開始した際の結果コード
     */
    int BuyProductItemSubscriptionOfferToken(ProductDetails productDetails, String offerToken, String userId, String profileId)
    {
        // ProductDetails を ProductDetailsParams に変換
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken) //サブスクアイテムのオファートークン
                .build();

        // Delegates to buyItem(ProductDetailsParams, ...) and so returns an int response code. The
        // offer token is not checked against the product here.
        return buyItem(productDetailsParams, userId, profileId);
    }


    /**
     * 商品（一回購入アイテム・サブスクアイテム）を購入する。
     *
     * @param productDetailsParams ProductDetailsParamsオブジェクト。
     * @param userId ユーザーID
     * @param profileId プロフィールID
     * @return 購入処理を開始した際の結果コード
     */
    int buyItem(BillingFlowParams.ProductDetailsParams productDetailsParams, String userId, String profileId) {
        // The billing flow always carries exactly one product.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(productDetailsParams);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(userId) //ユーザーID
                .setObfuscatedProfileId(profileId) //プロフィールID
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // 購入処理を実行
        return launchBillingFlow(billingFlowParams).getResponseCode();
    }

    /**
     * For subscriptions the offer is chosen by position; for one-time products index is ignored.
     * Any other product type returns DEVELOPER_ERROR without launching anything.
     */
    int buyItem(ProductDetails productDetails,
                int index,
                String userID,
                String profileID) {

        // サブスクアイテムの場合の処理
        BillingFlowParams.ProductDetailsParams productDetailsParams;
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {

            // 指定のオファーが存在しない場合
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
            // index must be below the offer count. With two offers, index 0 and 1 each pick an
            // offer, while index 2 returns DEVELOPER_ERROR. The order is the one in which
            // ProductDetails lists its offers.
            if (subscriptionOfferDetailsList.size() <= index) {
                return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
            }

            // サブスクアイテムのオファートークンを取得
            String offerToken = subscriptionOfferDetailsList.get(index).getOfferToken();
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken) //サブスクアイテムのオファートークン
                    .build();

            // 一回購入アイテムの場合の処理
        } else if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {

            // ProductDetails を ProductDetailsParams に変換
            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();

        } else {
            Log.e(TAG, "unknown productType... unable to buy item.");
            return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
        }
        // The SUBS and INAPP branches both end here, so they share the same identifier handling
        // and the same response-code return.
        return buyItem(productDetailsParams, userID, profileID);
    }

    /**
     * 購入フローを開始する。
     *
     * @return BillingResult
     */
    private BillingResult launchBillingFlow(BillingFlowParams billingFlowParams) {
        // This is the single launch point for every purchase and upgrade flow. It uses the stored
        // activity and whichever client the last initializer built.
        return billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /** 在庫アイテムの照会 **/

    /**
     * Query Google Play for user's inventory. 前提となるServiceConnectionが必要
     */
    void getInventory(@BillingClient.ProductType String productType, final OnGetInventoryFinishedListener getInventoryFinishedListener) {
        // Each call covers one product type, so callers who need both INAPP and SUBS purchases
        // call it twice.
        Log.w(TAG, "getInventory 5.0.0~");

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        PurchasesResponseListener purchaseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                getInventoryFinishedListener.onGetInventoryFinished(billingResult, list);
            }
        };

        // The call is asynchronous. The BillingResult and purchase list are forwarded to the
        // caller unchanged.
        billingClient.queryPurchasesAsync(params, purchaseListener);
    }

    /**
     * パラメタで渡された商品IDまたはアイテムIDからアイテム詳細を取得する。
     *
     * @param productType        商品タイプ
     * @param ids                アイテムID
     * @param onGetItemProductDetailsFinishedListener アイテムプロダクト詳細を受け取るコールバック
     */
    void getItemProductDetails(@BillingClient.ProductType String productType,
                               String[] ids,
                               final OnGetItemProductDetailsFinishedListener onGetItemProductDetailsFinishedListener) {
        ImmutableList.Builder<QueryProductDetailsParams.Product> queryProductDetailsParamsList = ImmutableList.builder();

        Log.w(TAG,"getItemProductDetails");

        // Adds one Product entry per id, all with the same productType, so a mixed INAPP and SUBS
        // lookup needs separate calls. Each id is also logged at warning level.
        for (String id : ids){
            Log.w(TAG,"productID:" + id);
            queryProductDetailsParamsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(id)
                            .setProductType(productType)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(queryProductDetailsParamsList.build())
                .build();

        ProductDetailsResponseListener listener = new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                // Only getProductDetailsList is forwarded. A caller that needs to know which
                // requested ids came back must compare the returned products' ids with the ids it
                // passed in.
                List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
                onGetItemProductDetailsFinishedListener.onGetItemProductDetailsFinished(billingResult, productDetailsList);
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }

    /**
     * 商品の消費 前提となるServiceConnectionが必要
     *
     * @param itemInfo             購入情報を含んだオブジェクト
     * @param onConsumeFinishedListener 消費が完了した際に呼び出されるコールバック
     */
    void consumeItem(final Purchase itemInfo, final OnConsumeFinishedListener onConsumeFinishedListener) {

        // Consumption is identified only by the purchase token.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(itemInfo.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            // Returns the original Purchase rather than the token the library reports, so callers
            // can match the result to the item without a lookup.
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // 結果を返して処理を終了する
                onConsumeFinishedListener.onConsumeFinished(billingResult, itemInfo);
            }
        };

        // Consumes the purchase asynchronously by given a consume purchase params.
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * サブスクリプションのアップグレード launchBillingFlow付き
     *
     * @param productDetails         アップグレード先の商品情報
     * @param oldPurchaseToken   既存の購入のトークン
     * @param offerToken         アップグレード先のオファートークン
     * @param subscriptionReplacementMode 購入を更新する際の処理モード
     * @return サブスクリプションアップグレードの結果
     */
    BillingResult upgradeSubscription(ProductDetails productDetails, String oldPurchaseToken, String offerToken, @BillingFlowParams.SubscriptionUpdateParams.ReplacementMode int subscriptionReplacementMode) {

        // Logs the old purchase token at debug level, together with the target product and the
        // replacement mode.
        Log.d(TAG," upgradeSubscription >  Target ProductId:" + productDetails.getProductId() + ", existing token:" + oldPurchaseToken + ", subscriptionReplacementMode:" + subscriptionReplacementMode);

        // Here the replacement mode is set on SubscriptionUpdateParams and applies to the whole
        // update. The offerToken is passed exactly as the caller gave it.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldPurchaseToken)
                                .setSubscriptionReplacementMode(subscriptionReplacementMode)
                                .build())
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()))
                .build();

        // Returns only the launch result. The new purchase arrives through the purchases listener,
        // where the automatic acknowledgement rule applies.
        return launchBillingFlow(billingFlowParams);

    }

    /**
     * upgradeSubscriptionのオーバーロードメソッド
     * (置き換えモードを商品単位の SubscriptionProductReplacementParams で指定する)
     *
     * @param productDetails       アップグレード先の商品情報
     * @param oldPurchaseToken 既存の購入のトークン
     * @param oldProductId     既存の購入の商品ID
     * @param offerToken       アップグレード先のオファートークン (null の場合は空文字列)
     * @param subscriptionReplacementMode 置き換えモード
     * @return サブスクリプションアップグレードの結果
     */
    BillingResult upgradeSubscription(ProductDetails productDetails, String oldPurchaseToken, String oldProductId, String offerToken, int subscriptionReplacementMode) {

        Log.d(TAG, "upgradeSubscription(8.1.0) >  Target ProductId:" + productDetails.getProductId() + ", oldProductId:" + oldProductId + ", existing token:" + oldPurchaseToken + ", replacementMode:" + subscriptionReplacementMode);

        // Here the update params carry only the old token. The mode goes on the product entry
        // together with oldProductId, so the old subscription is identified both by token and by
        // product id. A null offerToken is sent as an empty string.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(oldPurchaseToken)
                                .build())
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(null != offerToken ? offerToken : "")
                        .setSubscriptionProductReplacementParams(BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.newBuilder()
                                .setOldProductId(oldProductId)
                                .setReplacementMode(subscriptionReplacementMode)
                                .build())
                        .build()))
                .build();

        // Launches through the same path, and the return value means the same, as in the other
        // upgradeSubscription overload.
        return launchBillingFlow(billingFlowParams);
    }

    /**
     * 購入の承認 (acknowledge) を行う。
     * <p>
     * 以下の場合、承認を行う必要があります。
     * ・一回購入の場合
     * 1.消耗品の場合：ConsumeAsync を使用して消費する際に承認が行われるため必要なし。
     * 2.非消耗品の場合：承認が必要
     * ・サブスクリプションの場合
     * 承認が必要
     *
     * @param purchaseToken  承認する購入のトークン
     * @param onAcknowledgeFinishedListener 承認完了時リスナー
     */
    public void acknowledgePurchase(String purchaseToken, OnAcknowledgeFinishedListener onAcknowledgeFinishedListener) {
        // Both purchase listeners call this automatically while the static flag is on. With the
        // flag off, no code here acknowledges purchases unless the caller invokes this method.
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // 結果を返して処理を終了する
                onAcknowledgeFinishedListener.onAcknowledgeFinished(billingResult);
            }
        };

        // The listener receives only a BillingResult, so the caller has to link the result back to
        // its token itself. The purchase listeners do this by capturing the purchase in the
        // callback.
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * BillingConfig を取得します。
     *
     * @param onGetBillingConfigFinishedListener Configの取得結果を返すためのリスナー
     */
    public void getBillingConfigAsync(final OnGetBillingConfigFinishedListener onGetBillingConfigFinishedListener) {
        // The params carry no options, and the config and result are forwarded to the caller
        // unchanged.
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();
        BillingConfigResponseListener listener = new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                onGetBillingConfigFinishedListener.onGetBillingConfigFinished(billingResult, billingConfig);
            }
        };

        billingClient.getBillingConfigAsync(params, listener);
    }

    /*
     * In App message を表示します。
     *
     * @param onShowInAppMessageFinishedListener 結果を返すためのリスナー
     * @return BillingResult
     **/
    public BillingResult showInAppMessages(OnShowInAppMessageFinishedListener onShowInAppMessageFinishedListener) {
        // Only TRANSACTIONAL messages are requested.
        InAppMessageParams params = InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build();

        InAppMessageResponseListener listener = new InAppMessageResponseListener() {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                onShowInAppMessageFinishedListener.onShowInAppMessageFinished(inAppMessageResult);
            }
        };

        // Returns the library's immediate BillingResult. The outcome of any message that is shown
        // arrives separately through the listener.
        return billingClient.showInAppMessages(activity, params, listener);
    }
}
