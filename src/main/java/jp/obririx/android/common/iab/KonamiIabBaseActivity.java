/*
 * Exposes in-app billing to an Activity subclass by forwarding every call to one client object
 * created with this activity and TAG. A subclass first calls one of the initializeIAB overloads to
 * start billing and register its buy listener. Purchase, query, consume and acknowledge calls then
 * go to the same client, and their results come back through the listener passed with each call.
 * Settings such as acknowledge-on-purchase and restart-on-disconnect are kept in that client, so
 * these methods keep no state of their own.
 */
package jp.obririx.android.common.iab;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class KonamiIabBaseActivity extends Activity {
    public static final String TAG = "KonamiIabBaseActivity";
    /**
     * Every method below delegates to this one instance, so a setting changed through one accessor
     * is seen by every later call.
     */
    private final KonamiIabClient konamiIabClient = new KonamiIabClient(this, TAG);

    protected void initializeIAB(KonamiIabInitializationFinishedListener listener, OnBuyFinishedListener buyFinishedListener) {
        konamiIabClient.initializeIAB(listener, buyFinishedListener);
    }

    /**
     * For callers that need no initialization callback; null is passed in place of that listener,
     * and purchase results still go to buyFinishedListener.
     */
    protected void initializeIAB(OnBuyFinishedListener buyFinishedListener) {
        initializeIAB(null, buyFinishedListener);
    }

    /**
     * Package-private, unlike the other calls, so only classes in this package can close the
     * connection through the activity.
     */
    boolean endConnection() {
        return konamiIabClient.endConnection();
    }

    public boolean canMakePayment() {
        return konamiIabClient.canMakePayment();
    }

    public int getConnectionState() {
        return konamiIabClient.getConnectionState();
    }

    /**
     * A setter despite the is-prefix: the boolean goes to the client, and the no-argument overload
     * below reads it back.
     */
    public void isAcknowledgeOnPurchase(boolean isAcknowledgeOnPurchase) {
        konamiIabClient.isAcknowledgeOnPurchase(isAcknowledgeOnPurchase);
    }

    public boolean isAcknowledgeOnPurchase() {
        return konamiIabClient.isAcknowledgeOnPurchase();
    }

    /**
     * A setter like isAcknowledgeOnPurchase(boolean); the overload without arguments returns the
     * stored value.
     */
    public void isRestartConnectionOnDisconnected(boolean isRestartConnectionOnDisconnected) {
        konamiIabClient.isRestartConnectionOnDisconnected(isRestartConnectionOnDisconnected);
    }

    public boolean isRestartConnectionOnDisconnected() {
        return konamiIabClient.isRestartConnectionOnDisconnected();
    }

    @Deprecated
    public String getSku(Purchase purchase) {
        return konamiIabClient.getSku(purchase);
    }

    public String getProduct(Purchase purchase) {
        return konamiIabClient.getProduct(purchase);
    }

    @Deprecated
    public ArrayList getSkus(Purchase purchase) {
        return konamiIabClient.getSkus(purchase);
    }

    public List<String> getProducts(Purchase purchase) {
        return konamiIabClient.getProducts(purchase);
    }

    public String getSku(PurchaseHistoryRecord purchaseRecord) {
        return konamiIabClient.getProduct(purchaseRecord);
    }

    @Deprecated
    public Boolean isFindSku(Purchase purchase, String str) {
        return konamiIabClient.findSku(purchase, str);
    }

    public boolean isInAppMessagingSupported() {
        return konamiIabClient.isInAppMessagingSupported();
    }

    public boolean isPriceChangeConfirmationSupported() {
        return konamiIabClient.isPriceChangeConfirmationSupported();
    }

    public boolean isSubscriptionsSupported() {
        return konamiIabClient.isSubscriptionsSupported();
    }

    public boolean isProductDetailsSupported() {
        return konamiIabClient.isProductDetailsSupported();
    }

    public boolean isSubscriptionUpgradeSupported() {
        return konamiIabClient.isSubscriptionUpgradeSupported();
    }

    @Deprecated
    public void buyItem(SkuDetails skuDetails, String userId, String profileId) {
        konamiIabClient.buyItem(skuDetails, userId, profileId);
    }

    /**
     * The ProductDetails form of buyItem; selectedOfferIndex, userId and profileId reach the
     * client unchanged, and the deprecated SkuDetails overload stays for older callers.
     */
    public void buyItem(ProductDetails productDetails, int selectedOfferIndex, String userId, String profileId) {
        konamiIabClient.buyItem(productDetails, selectedOfferIndex, userId, profileId);
    }

    public void getInventory(String purchaseIabType, OnGetInventoryFinishedListener listener) {
        konamiIabClient.getInventory(purchaseIabType, listener);
    }

    public void getItemProductDetails(String purchaseIabType, String[] productIdList, OnGetItemProductDetailsFinishedListener listener) {
        konamiIabClient.getItemProductDetails(purchaseIabType, productIdList, listener);
    }

    /**
     * Unlike the other calls, this returns the client's BillingResult at once; the in-app message
     * outcome arrives later through the listener.
     */
    public BillingResult showInAppMessages(OnShowInAppMessageFinishedListener listener) {
        return konamiIabClient.showInAppMessages(listener);
    }

    public void consumeItem(Purchase purchase, OnConsumeFinishedListener listener) {
        konamiIabClient.consumeItem(purchase, listener);
    }

    public void upgradeSubscription(ProductDetails productDetails, String oldProductPurchaseToken, String offerToken, int prorationMode) {
        konamiIabClient.upgradeSubscription(productDetails, oldProductPurchaseToken, offerToken, prorationMode);
    }

    public void acknowledgePurchase(String purchaseToken, OnAcknowledgeFinishedListener listener) {
        konamiIabClient.acknowledgePurchase(purchaseToken, listener);
    }

    public void getBillingConfigAsync(OnGetBillingConfigFinishedListener listener) {
        konamiIabClient.getBillingConfigAsync(listener);
    }
}
