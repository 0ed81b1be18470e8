/*
 * Callback receiving the BillingResult of a billing config request and the config.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingResult;

public interface OnGetBillingConfigFinishedListener {
    void onGetBillingConfigFinished(BillingResult billingResult, BillingConfig billingConfig);
}
