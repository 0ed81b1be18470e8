/*
 * Callback receiving the InAppMessageResult of showing an in-app message.
 */
package jp.obririx.android.common.iab;

import com.android.billingclient.api.InAppMessageResult;

public interface OnShowInAppMessageFinishedListener {
    void onShowInAppMessageFinished(InAppMessageResult inAppMessageResult);
}
