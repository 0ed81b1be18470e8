/*
 * Callback receiving the BillingResult of a consume request and the purchase concerned.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public interface OnConsumeFinishedListener {
    void onConsumeFinished(BillingResult billingResult, Purchase purchase);
}
