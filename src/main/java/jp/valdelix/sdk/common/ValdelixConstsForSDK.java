package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.EncryptionUtils;

/**
 * Constants that is always declared [Public]
 */
public class ValdelixConstsForSDK extends ValdelixConsts {

    public static final String SHAKEY = "0A78FEBE1D4E2EC01E98BBD19FBAC492DAEFD8B0949E9120E411C0E9EE9F8C945860C07105FFB90A5AE8CD5310C13C800BFBDD65C2F65076D05B43F923FEC6183D197DB4F1A1AA4D186C05D067F6A8CD401745818217165C43292CE44034CA16A39FAD3184FF463E2787183461C0936EE29974FB57B61F6323F0E56B3E1049D16051E97D1E46F027987BB3B1151AB132";
    
	/** Name of SDK */
    public static final String SDK_NAME =  SdkType.SDK_VALDELIX.getTypeName();
    /** Version of SDK */
    public static final String SDK_VERSION = "5.0.1";
    public static final String SDK_REVISION = ""; 
    /** WebViewDialog timeout duration (milliseconds) */
    public static final int defaultConnectionTimeout = 6000;
    /** WebViewDialog timeout duration (milliseconds) */
    public static final int defaultSocketTimeout = 6000;
    /** Initializing Flag value key */
    public static final String initializeFlgEncKey = "InitializedFlg";
    /** KEY of cookie persisted */
    public static final String PrefKeyCookie = "cookie0519";
    public static final String PrefKeyCookieV2 = "cookie06282023";
    /** KEY of the user ID persisted */
    public static final String PrefKeyUserId = "userid0519";
    /** KEY value used to encrypt to AES128 in the Impression note */
    public static final String ENC_KEY_OPENED = "opened0519";
    /** KEY value of SP indicating that a forced out app */
    public static final String PrefKeyForceOptOutInApp = "forceOptOutInApp20250404";
    
    
    /**
     * Initialized state of the advertising SDK.
     * <p>
     * REWARD_NETWORK_INITIALIZE_NO  : Uninitialized<br>
     * REWARD_NETWORK_INITIALIZE_YES : Initialized
     * </p>
     */
    public enum InitializeFlg {
        /**
         * getValue() exposes these numbers, so renumbering changes what callers receive.
         */
        REWARD_NETWORK_INITIALIZE_NO(0),
        REWARD_NETWORK_INITIALIZE_YES(1);

        private final int _value;

        private InitializeFlg(int value) {
            this._value = value;
        }

        public int getValue() {
            return this._value;
        }
    }

    /**
     * Degree of certainty of whether the advertising campaign (-1,0,1)
     * <p>
     * -1:それ以外
     * 0:通常
     * 1:キャンペーン
     * </p>
     */
    public enum CampaignFlg {
        /**
         * The numbers -1, 0 and 1 are what getValue() returns. Keep them as documented above.
         */
        REWARD_NETWORK_IS_NOT_REWARD_DOWNLOAD(-1),
        REWARD_NETWORK_IS_NORMAL_REWARD(0),
        REWARD_NETWORK_IS_CAMPAIGN_REWARD(1);

        private final int _value;

        private CampaignFlg(int value) {
            this._value = value;
        }

        public int getValue() {
            return this._value;
        }
    }

    /**
     * Returns the SP key that manages the initialization flag of the Valdelix advertising SDK.
     * @return SP key managed to initialize the Valdelix Ad SDK.
     */
    public static String getSharedPrefKeyInitFlg() {
        // value of KEY is stored encrypted by SHA256
        // Callers must use this method to reach the flag. The stored preference name is the
        // SHA-256 of "InitializedFlg", not the raw string.
        return EncryptionUtils.sha256(ValdelixConstsForSDK.initializeFlgEncKey);
    }

    /**
     * A list of types of SDK
     */
    public enum SdkType {

        /**
         * Empty type name, with the common base package.
         */
        SDK_UNKNOWN("", "jp.valdelix.sdk"),
        SDK_REWARD("RewordNetwork", "jp.valdelix.sdk.reward"),
        SDK_RECOMMEND("RecommendNetwork", "jp.valdelix.sdk.recommend"),
        SDK_ANALYSIS("AnalysisNetwork", "jp.valdelix.sdk.analysis"),
        SDK_VALDELIX("ValdelixNetwork", "jp.valdelix.sdk.valdelix"),
        /**
         * Same name and package as SDK_VALDELIX. getTypeName() and getPackageName() cannot tell
         * the two apart, so compare the enum constants themselves.
         */
        SDK_COOKIE("ValdelixNetwork", "jp.valdelix.sdk.valdelix"),

        ;

        // Type name
        private final String name;
        // Package Name
        private final String packageName;

        private SdkType(String name, String packageName) {
            this.name = name;
            this.packageName = packageName;
        }

        public String getTypeName() {
            return this.name;
        }

        public String getPackageName() {
            return this.packageName;
        }
    }
}
