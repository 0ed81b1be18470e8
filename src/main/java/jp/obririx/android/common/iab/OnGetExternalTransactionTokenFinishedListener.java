/*
 * Callback receiving the BillingResult and external transaction token of a token request.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

public interface OnGetExternalTransactionTokenFinishedListener {
    void onGetExternalTransactionTokenFinished(BillingResult billingResult, String externalTransactionToken);
}
