/*
 * Callback told, with details, that the user picked the developer's own billing.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.DeveloperProvidedBillingDetails;

public interface OnDeveloperProvidedBillingFinishedListener {
    void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails details);
}
