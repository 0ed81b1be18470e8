/*
 * Callback receiving the BillingResult of a purchase acknowledgement.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

public interface OnAcknowledgeFinishedListener {
    void onAcknowledgeFinished(BillingResult billingResult);
}
