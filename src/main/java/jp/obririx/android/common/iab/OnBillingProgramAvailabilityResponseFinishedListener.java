/*
 * Callback receiving the BillingResult and availability details of a billing program query.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingResult;

public interface OnBillingProgramAvailabilityResponseFinishedListener {
    void onBillingProgramAvailabilityResponseFinished(BillingResult billingResult, BillingProgramAvailabilityDetails details);
}
