/*
 * Callback receiving the BillingResult of a product details query and the ProductDetails found.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface OnGetItemProductDetailsFinishedListener {
    void onGetItemProductDetailsFinished(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
