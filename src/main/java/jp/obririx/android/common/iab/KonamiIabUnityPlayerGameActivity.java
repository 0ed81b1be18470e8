/*
 * Same billing bridge as the plain Unity activity, built on UnityPlayerGameActivity instead. One
 * KonamiIabClient is created per activity, and every method except getVersionName simply forwards
 * to it. Outcomes of asynchronous work come back only through listeners supplied by the caller.
 * The constructor also logs the device API level. The superseded SKU-based methods still work but
 * log a warning each time they are called.
 */
package jp.obririx.android.common.iab;

import android.util.Log;

import com.unity3d.player.UnityPlayerGameActivity;

import java.util.ArrayList;
import java.util.List;

public class KonamiIabUnityPlayerGameActivity extends UnityPlayerGameActivity {
    /**
     * Taken from this class literal, so subclasses still log under
     * "KonamiIabUnityPlayerGameActivity". The client receives the same value.
     */
    public static final String TAG = KonamiIabUnityPlayerGameActivity.class.getSimpleName();
    /**
     * Final reference created once in the constructor and used for every billing operation of this
     * activity.
     */
    private final KonamiIabClient konamiIabClient;
    // Constructor.
    public KonamiIabUnityPlayerGameActivity() {
        // Made during construction, before onCreate or any other lifecycle callback, with this
        // activity and its tag.
        konamiIabClient = new KonamiIabClient(this, TAG);
        // Records the platform API level once per activity instance.
        Log.d(TAG, "KonamiIabUnityPlayerGameActivity Constructor: Android API Level " + android.os.Build.VERSION.SDK_INT);
    }

    /**
     * バージョン取得
     */
    public String getVersionName()
    {
        // A static constant of the client class, so it is available without initialization.
        return KonamiIabClient.KONAMI_ANDROID_IAB_VERSION_NAME;
    }

    /**
     * Accepts an optional initialization listener plus the listener that receives purchase
     * results.
     */
    protected void initializeIAB(KonamiIabInitializationFinishedListener listener, OnBuyFinishedListener buyFinishedListener)
    {
        Log.d(TAG,  "initializeIAB@KonamiIabUnityPlayerActivity.java");
        konamiIabClient.initializeIAB(listener, buyFinishedListener);
    }
    protected void initializeIAB(OnBuyFinishedListener buyFinishedListener)
    {
        // Forwards null for the initialization listener, leaving only purchase callbacks.
        initializeIAB(null, buyFinishedListener);
    }
    /**
     * Package-private, unlike the surrounding methods, so code outside this package cannot end the
     * connection through it.
     */
    boolean endConnection() { return konamiIabClient.endConnection(); }
    public boolean canMakePayment()                      { return konamiIabClient.canMakePayment(); }
    public int getConnectionState()                     { return konamiIabClient.getConnectionState(); }
    /**
     * Boolean-argument overload that sets the flag, while the no-argument overload returns it.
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
     * Older SKU-based purchase entry, which logs a deprecation warning before delegating.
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
    /**
     * Returns a raw ArrayList from the client, with no element type declared.
     */
    @Deprecated
    public ArrayList getSkus(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "deprecated. 5.0.0~ getSkus"); return konamiIabClient.getSkus(itemInfo); }
    public List<String> getProducts(final com.android.billingclient.api.Purchase itemInfo) { Log.w(TAG, "BL. 5.0.0~ getProducts"); return konamiIabClient.getProducts(itemInfo); }
    public String getObfuscatedAccountId(final com.android.billingclient.api.Purchase itemInfo) { return konamiIabClient.getObfuscatedAccountId(itemInfo); }
    public String getObfuscatedProfileId(final com.android.billingclient.api.Purchase itemInfo) { return konamiIabClient.getObfuscatedProfileId(itemInfo); }
    public void upgradeSubscription(final com.android.billingclient.api.ProductDetails productDetails, final String oldPurchaseToken, String offerToken, int prorationMode) { konamiIabClient.upgradeSubscription(productDetails, oldPurchaseToken, offerToken, prorationMode); }
    public void acknowledgePurchase(String token, OnAcknowledgeFinishedListener listener) { konamiIabClient.acknowledgePurchase(token, listener); }
    /**
     * Extracts the token from the purchase and calls the String overload, so passing null fails
     * with NullPointerException in this method.
     */
    public void acknowledgePurchase(final com.android.billingclient.api.Purchase itemInfo, OnAcknowledgeFinishedListener listener) { acknowledgePurchase(itemInfo.getPurchaseToken(), listener); }
}
