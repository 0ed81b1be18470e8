/*
 * Callback receiving the BillingResult of an inventory query and the purchases it listed.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnGetInventoryFinishedListener {
    void onGetInventoryFinished(BillingResult billingResult, List<Purchase> list);
}
