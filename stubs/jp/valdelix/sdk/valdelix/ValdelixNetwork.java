// Stand-in for the ad network SDK's entry point (jp.valdelix.sdk.valdelix.ValdelixNetwork), an ad service that is
// not rebuilt here. initialize runs the project's own setup (ValdelixSettings) in place of the network's sign-in.
package jp.valdelix.sdk.valdelix;

import android.app.Activity;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixNetwork {
    public static void initialize(Activity activity, String appKey, ValdelixConsts.Environment env,
                                  ValdelixNetworkHandler handler) {
        if (activity == null || TextUtils.isEmpty(appKey)) {
            handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        ValdelixSettings.init(activity, appKey, env);
        ValdelixSettings.setIsInitialized(true);
        handler.onSuccess(null);
    }

    public static void resume() {
        Utils.initCheck();
    }

    public static void setUserId(String userId) {
        ValdelixSettings.setUserId(userId);
    }
}
