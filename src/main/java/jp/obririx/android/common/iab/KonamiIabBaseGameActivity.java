/*
 * Connects in-app billing to native game code running in a GameActivity: each public method
 * forwards to one client, and each asynchronous result goes to a matching native method.
 * initializeIAB must run first, because the buy listener registered there is what passes purchase
 * results to nativeOnBuyFinished. Product details returned by getItemProductDetails are cached by
 * product id. The String-based buyItem, upgradeSubscription and getReceipt look products up in
 * that cache, so a product has to be queried before it can be bought. Some calls move to the UI
 * thread before reaching the client or native code, and the rest call straight through.
 */
package jp.obririx.android.common.iab;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.androidgamesdk.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KonamiIabBaseGameActivity extends GameActivity {
    public static final String TAG = "KonamiIabBaseGameActivity";
    private final KonamiIabClient konamiIabClient = new KonamiIabClient(this, TAG);
    /**
     * Read by the deprecated sku-based buyItem, getReceipt and getCachedItemDetail, keyed by sku.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap();
    /**
     * Written only when a getItemProductDetails response is successful, keyed by product id; a
     * later response for the same id replaces the entry, and ids never queried miss.
     */
    private Map<String, ProductDetails> mProductMap = new HashMap();

    /**
     * Purchase results are posted to the UI thread before nativeOnBuyFinished runs; the given
     * initialization listener is passed through as is, so no native initialization callback is
     * made by this overload.
     */
    protected void initializeIAB(KonamiIabInitializationFinishedListener listener) {
        konamiIabClient.initializeIAB(listener, new OnBuyFinishedListener() {
            public void onBuyFinished(final BillingResult result, final Purchase purchase) {
                KonamiIabBaseGameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        KonamiIabBaseGameActivity.this.nativeOnBuyFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Both callbacks are posted again with runOnUiThread, so native code gets initialization and
     * buy results on the UI thread, whatever thread the client reports them on.
     */
    protected void initializeIAB() {
        konamiIabClient.initializeIAB(new KonamiIabInitializationFinishedListener() {
            public void onInitializationFinished(final boolean result) {
                KonamiIabBaseGameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        KonamiIabBaseGameActivity.this.nativeKonamiIabInitializationFinished(result);
                    }
                });
            }
        }, new OnBuyFinishedListener() {
            public void onBuyFinished(final BillingResult result, final Purchase purchase) {
                KonamiIabBaseGameActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        KonamiIabBaseGameActivity.this.nativeOnBuyFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Both arguments are ignored; this runs the listener overload with null, so the native
     * initialization callback is not called.
     */
    @Deprecated
    protected void initializeIAB(String licenseKey, boolean isUseExpansionFile) {
        initializeIAB(null);
    }

    public native void nativeKonamiIabInitializationFinished(boolean result);

    public native void nativeOnAcknowledgeFinished(BillingResult billingResult);

    public native void nativeOnBuyFinished(BillingResult billingResult, Purchase purchase);

    public native void nativeOnConsumeFinished(BillingResult billingResult, Purchase purchase);

    public native void nativeOnGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig);

    public native void nativeOnGetInventoryFinished(BillingResult billingResult, List<Purchase> list);

    public native void nativeOnGetItemDetailsFinished(BillingResult billingResult, List<SkuDetails> list);

    public native void nativeOnGetItemProductDetailsFinished(BillingResult billingResult, List<ProductDetails> list);

    public native void nativeOnQueryPurchaseHistoryAsyncFinished(BillingResult billingResult, List<PurchaseHistoryRecord> list);

    public native void nativeOnShowInAppMessageFinished(InAppMessageResult inAppMessageResult);

    /**
     * Package-private, so native code and outside classes reach the connection state only through
     * the public methods.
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
     * A setter despite the is-prefix; the value is stored in the client and returned by the
     * overload without arguments.
     */
    public void isAcknowledgeOnPurchase(boolean isAcknowledgeOnPurchase) {
        konamiIabClient.isAcknowledgeOnPurchase(isAcknowledgeOnPurchase);
    }

    public boolean isAcknowledgeOnPurchase() {
        return konamiIabClient.isAcknowledgeOnPurchase();
    }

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
    public String getSku(PurchaseHistoryRecord purchaseRecord) {
        return konamiIabClient.getSku(purchaseRecord);
    }

    public String getProduct(PurchaseHistoryRecord purchaseRecord) {
        return konamiIabClient.getProduct(purchaseRecord);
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

    public boolean isSubscriptionUpgradeSupported() {
        return konamiIabClient.isSubscriptionUpgradeSupported();
    }

    public boolean isProductDetailsSupported() {
        return konamiIabClient.isProductDetailsSupported();
    }

    /**
     * Reduces the client's BillingResult to its int response code so native callers get a plain
     * value back.
     */
    @Deprecated
    public int buyItem(SkuDetails skuDetails, String userId, String profileId) {
        return konamiIabClient.buyItem(skuDetails, userId, profileId).getResponseCode();
    }

    public void buyItem(ProductDetails productDetails, int selectedOfferIndex, String userId, String profileId) {
        konamiIabClient.buyItem(productDetails, selectedOfferIndex, userId, profileId);
    }

    @Deprecated
    public int buyItem(String sku, String userId, String profileId) {
        SkuDetails skuDetails = this.mSkuMap.get(sku);
        if (skuDetails != null) {
            return konamiIabClient.buyItem(skuDetails, userId, profileId).getResponseCode();
        }
        // Unknown sku: reports BillingResponseCode.DEVELOPER_ERROR to native code with a
        // null Purchase, and returns the same code, so the failure shows up both ways.
        nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
        return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    }

    /**
     * The product must already be in mProductMap from a successful getItemProductDetails call.
     * Otherwise this takes the same DEVELOPER_ERROR path as the sku overload.
     */
    public int buyItem(String product, int selectedOfferIndex, String userId, String profileId) {
        ProductDetails productDetails = this.mProductMap.get(product);
        if (productDetails != null) {
            return konamiIabClient.buyItem(productDetails, selectedOfferIndex, userId, profileId);
        }
        nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
        return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    }

    /**
     * Posts the client call to the UI thread and returns at once; the listener hands the purchase
     * list to native code directly, without a second hop.
     */
    public void getInventory(final String purchaseIabType) {
        runOnUiThread(new Runnable() {
            public void run() {
                KonamiIabBaseGameActivity.this.konamiIabClient.getInventory(purchaseIabType, new OnGetInventoryFinishedListener() {
                    public void onGetInventoryFinished(final BillingResult result, final List<Purchase> purchaseList) {
                        KonamiIabBaseGameActivity.this.nativeOnGetInventoryFinished(result, purchaseList);
                    }
                });
            }
        });
    }

    public void getItemProductDetails(final String purchaseIabType, final String[] productIdList) {
        final List<ProductDetails> currentProductDetailsList = new ArrayList();
        // The query runs later on the UI thread, so the product cache is only updated after this
        // method has returned; a String-based buyItem issued right after this call can still miss.
        runOnUiThread(new Runnable() {
            public void run() {
                KonamiIabBaseGameActivity.this.konamiIabClient.getItemProductDetails(purchaseIabType, productIdList, new OnGetItemProductDetailsFinishedListener() {
                    public void onGetItemProductDetailsFinished(final BillingResult result, final List<ProductDetails> productDetailsList) {
                        // A null list counts as failure even with OK, and nothing is cached in
                        // that case.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
                            Log.w(KonamiIabBaseGameActivity.TAG, "getItemProductDetails Failed Result:" + result.getResponseCode());
                        } else {
                            Log.d(KonamiIabBaseGameActivity.TAG, "ProductDetails respond OK: " + result.getResponseCode());
                            currentProductDetailsList.addAll(productDetailsList);
                            // Keyed by getProductId so that buyItem, upgradeSubscription and
                            // getReceipt can find these details by the same id; repeated ids
                            // overwrite earlier entries.
                            for (ProductDetails product : productDetailsList) {
                                KonamiIabBaseGameActivity.this.mProductMap.put(product.getProductId(), product);
                            }
                        }
                        // Native code is told in both the success and the failure case, and
                        // receives the list exactly as the client gave it, which may be null.
                        KonamiIabBaseGameActivity.this.nativeOnGetItemProductDetailsFinished(result, productDetailsList);
                    }
                });
            }
        });
    }

    /**
     * The int returned is the immediate response code; the message outcome reaches native code
     * later through nativeOnShowInAppMessageFinished.
     */
    public int showInAppMessages() {
        return konamiIabClient.showInAppMessages(new OnShowInAppMessageFinishedListener() {
            public void onShowInAppMessageFinished(final InAppMessageResult result) {
                KonamiIabBaseGameActivity.this.nativeOnShowInAppMessageFinished(result);
            }
        }).getResponseCode();
    }

    /**
     * Posted to the UI thread like getInventory; native code receives the Purchase that the
     * listener gets, not the argument passed here.
     */
    public void consumeItem(final Purchase purchase) {
        runOnUiThread(new Runnable() {
            public void run() {
                KonamiIabBaseGameActivity.this.konamiIabClient.consumeItem(purchase, new OnConsumeFinishedListener() {
                    public void onConsumeFinished(final BillingResult result, final Purchase purchase) {
                        KonamiIabBaseGameActivity.this.nativeOnConsumeFinished(result, purchase);
                    }
                });
            }
        });
    }

    /**
     * Follows the same cache rule as buyItem. An uncached product reports DEVELOPER_ERROR through
     * nativeOnBuyFinished, so upgrade failures arrive on the buy callback.
     */
    public int upgradeSubscription(String product, String oldProductPurchaseToken, String offerToken, int prorationMode) {
        ProductDetails productDetails = this.mProductMap.get(product);
        if (productDetails != null) {
            return konamiIabClient.upgradeSubscription(productDetails, oldProductPurchaseToken, offerToken, prorationMode).getResponseCode();
        }
        nativeOnBuyFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
        return BillingClient.BillingResponseCode.DEVELOPER_ERROR;
    }


    /**
     * Builds a JSON string with the purchase's original JSON, its signature, a price and a
     * currency. The sku cache is tried first, then the product cache; if neither has the item, the
     * price is 0 and the currency is XXX. A JSONException anywhere yields the string {}.
     */
    @Deprecated
    public String getReceipt(Purchase purchase) {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("receipt", purchase.getOriginalJson());
            toReturn.put("signature", purchase.getSignature());
            // Only the first sku of the purchase is looked up, so a multi-item purchase is priced
            // by its first item alone.
            SkuDetails debug_skuDetails = getCachedItemDetail((String) purchase.getSkus().get(0));
            double price;
            if (debug_skuDetails != null) {
                // Micros are millionths of the currency unit, so 1990000 micros becomes 1.99.
                price = ((double) debug_skuDetails.getPriceAmountMicros()) / 1000000.0d;
                toReturn.put("price", price);
                toReturn.put("currency", debug_skuDetails.getPriceCurrencyCode());
            } else {
                ProductDetails debug_productDetails = getCachedItemProductDetails((String) purchase.getProducts().get(0));
                if (debug_productDetails != null) {
                    // inapp and subs are the Billing Library product type strings; any other type
                    // writes an error key instead of a price and a currency.
                    switch (debug_productDetails.getProductType()) {
                        case "inapp":
                            ProductDetails.OneTimePurchaseOfferDetails debug_oneTimePurchaseOfferDetails = debug_productDetails.getOneTimePurchaseOfferDetails();
                            price = ((double) debug_oneTimePurchaseOfferDetails.getPriceAmountMicros()) / 1000000.0d;
                            toReturn.put("price", price);
                            toReturn.put("currency", debug_oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                            break;
                        case "subs":
                            // A price is written only when there is exactly one offer with exactly
                            // one pricing phase; two offers, or one offer with an intro and a
                            // regular phase, put an error key in place of the price.
                            if (debug_productDetails.getSubscriptionOfferDetails().size() != 1 || ((ProductDetails.SubscriptionOfferDetails) debug_productDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().size() != 1) {
                                toReturn.put("error: ", "Multiple data or none at all.");
                                break;
                            } else {
                                ProductDetails.PricingPhase debug_PricingPhase = (ProductDetails.PricingPhase) ((ProductDetails.SubscriptionOfferDetails) debug_productDetails.getSubscriptionOfferDetails().get(0)).getPricingPhases().getPricingPhaseList().get(0);
                                price = ((double) debug_PricingPhase.getPriceAmountMicros()) / 1000000.0d;
                                toReturn.put("price", price);
                                toReturn.put("currency", debug_PricingPhase.getPriceCurrencyCode());
                                break;
                            }
                        default:
                            toReturn.put("error: ", "Unexpected ProductType");
                            break;
                    }
                } else {
                    // Neither cache knows the item, so a zero price with currency XXX is written
                    // and the receipt still has both keys.
                    toReturn.put("price", 0);
                    toReturn.put("currency", "XXX");
                }
            }
            return toReturn.toString();
        } catch (JSONException e) {
            // Any failing put yields an empty JSON object rather than a partial receipt.
            return "{}";
        }
    }

    @Deprecated
    public SkuDetails getCachedItemDetail(String sku) {
        return this.mSkuMap.get(sku);
    }

    /**
     * Returns null until getItemProductDetails has cached this id.
     */
    public ProductDetails getCachedItemProductDetails(String product) {
        return this.mProductMap.get(product);
    }

    /**
     * Only the purchase token is sent; the listener passes the result straight to native code,
     * with no UI-thread hop.
     */
    public void acknowledgePurchase(Purchase purchase) {
        konamiIabClient.acknowledgePurchase(purchase.getPurchaseToken(), new OnAcknowledgeFinishedListener() {
            public void onAcknowledgeFinished(final BillingResult billingResult) {
                KonamiIabBaseGameActivity.this.nativeOnAcknowledgeFinished(billingResult);
            }
        });
    }

    /**
     * As in acknowledgePurchase, the listener calls native code directly without posting to the UI
     * thread.
     */
    public void getBillingConfigAsync() {
        konamiIabClient.getBillingConfigAsync(new OnGetBillingConfigFinishedListener() {
            public void onGetBillingConfigFinished(final BillingResult result, final BillingConfig config) {
                KonamiIabBaseGameActivity.this.nativeOnGetBillingConfigFinished(result, config);
            }
        });
    }
}
