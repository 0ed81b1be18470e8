// Stand-in for the ad network's reward ads (jp.valdelix.sdk.reward.RewardNetwork), an ad service that is not rebuilt
// here. Calls check initialization with the project's Utils.initCheck; queries answer from the state below, which
// the example host and tests may set; the reward list is the recommend stand-in's placeholder screen.
package jp.valdelix.sdk.reward;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

public class RewardNetwork {
    /** 1: reward banner on, 0: off. */
    public static int adStatus = 1;
    /** Answer of getAllInstallFlg, as the network sends it: "0" or "1". */
    public static String installFlg = "0";

    public static void openAdScreen(Activity activity, String adRequestCode, String location,
                                    ValdelixWebViewListener2 listener) {
        RecommendNetwork.openAdScreen(activity, adRequestCode, AdModel.REWARDVIEW, location, listener);
    }

    public static void getAdStatus(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            handler.onSuccess(adStatus);
        }
    }

    public static void getAllInstallFlg(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            handler.onSuccess(installFlg);
        }
    }
}
