/*
 * Unity player activity that gives game code access to in-app billing by holding one
 * KonamiIabClient and forwarding each call to it. Apart from getVersionName, which reads a
 * constant from the client class, every method hands its arguments straight to the matching client
 * method and returns its result. The asynchronous operations report back only through the
 * listeners the caller passes. The replaced product-lookup and purchase methods log a warning on
 * every call and then still forward.
 */
package jp.obririx.android.common.iab;

import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {
    /**
     * Built from the class literal, so the tag stays "KonamiIabUnityPlayerActivity" even for
     * subclasses. The same tag is passed to the client.
     */
    public static final String TAG = KonamiIabUnityPlayerActivity.class.getSimpleName();
    /**
     * The single client that every billing call goes through. It is final, so one activity
     * instance keeps the same client for its whole life.
     */
    private final KonamiIabClient konamiIabClient;
    // Constructor.
    public KonamiIabUnityPlayerActivity() {
        // Runs in the constructor, before any activity lifecycle callback, handing the client this
        // activity and the log tag.
        konamiIabClient = new KonamiIabClient(this, TAG);
    }

    /**
     * バージョン取得
     */
    public String getVersionName()
    {
        return KonamiIabClient.KONAMI_ANDROID_IAB_VERSION_NAME;
    }

    /**
     * The first listener reports the outcome of initialization, and the second receives purchase
     * results for later buys.
     */
    protected void initializeIAB(KonamiIabInitializationFinishedListener listener, OnBuyFinishedListener buyFinishedListener)
    {
        Log.d(TAG,  "initializeIAB@KonamiIabUnityPlayerActivity.java");
        konamiIabClient.initializeIAB(listener, buyFinishedListener);
    }
    protected void initializeIAB(OnBuyFinishedListener buyFinishedListener)
    {
        // Passes null as the initialization listener, so only purchase results are delivered.
        initializeIAB(null, buyFinishedListener);
    }
    /**
     * Has no access modifier, so it can be called only from this package and subclasses in it.
     */
    boolean endConnection() { return konamiIabClient.endConnection(); }
    public boolean canMakePayment()                      { return konamiIabClient.canMakePayment(); }
    public int getConnectionState()                     { return konamiIabClient.getConnectionState(); }
    /**
     * Setter overload that shares its name with the boolean getter below, and both go to the
     * client's flag.
     */
    public void isAcknowledgeOnPurchase(boolean setFlag){ konamiIabClient.isAcknowledgeOnPurchase(setFlag); }
    public void getBillingConfigAsync(OnGetBillingConfigFinishedListener listener) { konamiIabClient.getBillingConfigAsync(listener); }
    public boolean isAcknowledgeOnPurchase() { return konamiIabClient.isAcknowledgeOnPurchase(); }
    public void isRestartConnectionOnDisconnected(boolean restart) { konamiIabClient.isRestartConnectionOnDisconnected(restart); }
    public boolean isRestartConnectionOnDisconnected() { return konamiIabClient.isRestartConnectionOnDisconnected(); }

    public boolean isSubscriptionsSupported()            { return konamiIabClient.isSubscriptionsSupported(); }
    public boolean isInAppMessagingSupported()           { return konamiIabClient.isInAppMessagingSupported(); }
    public boolean isPriceChangeConfirmationSupported()  { return konamiIabClient.isPriceChangeConfirmationSupported(); }
    public boolean isSubscriptionUpgradeSupported()      { return konamiIabClient.isSubscriptionUpgradeSupported(); }
    public boolean isProductDetailsSupported()      { return konamiIabClient.isProductDetailsSupported(); }
    /**
     * Kept for callers that still hold SkuDetails. It warns on each call before forwarding.
     */
    @Deprecated
    public void buyItem(final com.android.billingclient.api.SkuDetails skuDetails, final String userId, String profileId) { Log.w(TAG, "deprecated. 5.0.0~ buyItem"); konamiIabClient.buyItem(skuDetails, userId, profileId); }
    public void buyItem(final com.android.billingclient.api.ProductDetails productDetails, int offerIndex, final String userId, String profileId) { Log.w(TAG, "BL 5.0.0~ buyItem"); konamiIabClient.buyItem(productDetails, offerIndex, userId, profileId); }
    public void getInventory(String itemType, OnGetInventoryFinishedListener listener)     { konamiIabClient.getInventory(itemType, listener); }
    public void getItemProductDetails(String itemType, final String[] ids, OnGetItemProductDetailsFinishedListener listener) { Log.w(TAG, "BL 5.0.0~ getItemProductDetails"); konamiIabClient.getItemProductDetails(itemType, ids, listener); }
    public void showInAppMessages(OnShowInAppMessageFinishedListener listener) { konamiIabClient.showInAppMessages(listener); }
    public void consumeItem(final com.android.billingclient.api.Purchase itemInfo, OnConsumeFinishedListener listener) { konamiIabClient.consumeItem(itemInfo, listener); }
    @Deprecated
    public String getSku(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "deprecated. 5.0.0~ getSku"); return konamiIabClient.getSku(itemInfo); }
    public String getProduct(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "BL. 5.0.0~ getProduct"); return konamiIabClient.getProduct(itemInfo); }
    @Deprecated
    public ArrayList getSkus(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "deprecated. 5.0.0~ getSkus"); return konamiIabClient.getSkus(itemInfo); }
    public List<String> getProducts(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "BL. 5.0.0~ getProducts"); return konamiIabClient.getProducts(itemInfo); }
    public String getObfuscatedAccountId(final com.android.billingclient.api.Purchase itemInfo) { return konamiIabClient.getObfuscatedAccountId(itemInfo); }
    public String getObfuscatedProfileId(final com.android.billingclient.api.Purchase itemInfo) { return konamiIabClient.getObfuscatedProfileId(itemInfo); }
    public void upgradeSubscription(final com.android.billingclient.api.ProductDetails productDetails, final String oldPurchaseToken, String offerToken, int prorationMode) { konamiIabClient.upgradeSubscription(productDetails, oldPurchaseToken, offerToken, prorationMode); }
    public void acknowledgePurchase(String token, OnAcknowledgeFinishedListener listener) { konamiIabClient.acknowledgePurchase(token, listener); }
    /**
     * Reads the purchase token and reuses the String overload, so a null purchase throws
     * NullPointerException here before the client is reached.
     */
    public void acknowledgePurchase(final com.android.billingclient.api.Purchase itemInfo, OnAcknowledgeFinishedListener listener) { acknowledgePurchase(itemInfo.getPurchaseToken(), listener); }
}
