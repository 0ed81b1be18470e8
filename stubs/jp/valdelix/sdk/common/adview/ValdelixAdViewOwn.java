// Stand-in for the ad network's own-ad view engine (jp.valdelix.sdk.common.adview.ValdelixAdViewOwn), an ad service
// that is not rebuilt here. Its engine counts as ready once the SDK is initialized.
package jp.valdelix.sdk.common.adview;

import jp.valdelix.sdk.common.ValdelixSettings;

public class ValdelixAdViewOwn {
    public static boolean IsInitialize() {
        return ValdelixSettings.isInitialized();
    }
}
