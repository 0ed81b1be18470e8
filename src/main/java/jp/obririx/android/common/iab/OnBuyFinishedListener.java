/*
 * Callback receiving the BillingResult of a purchase flow and its purchase.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnBuyFinishedListener {
    void onBuyFinished(BillingResult billingResult, Purchase purchase);
}
