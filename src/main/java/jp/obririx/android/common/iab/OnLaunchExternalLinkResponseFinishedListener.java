/*
 * Callback receiving the BillingResult of launching an external link.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;

public interface OnLaunchExternalLinkResponseFinishedListener {
    void onLaunchExternalLinkResponseFinished(BillingResult billingResult);
}
