/*
 * Holds enums the SDK and apps share: AdModel pairs each ad kind with a lower-case string,
 * AdVerticalAlign names a vertical position, and Environment pairs each server environment with an
 * integer code.
 */
package jp.valdelix.sdk.common;

/**
 * Constants shared by the SDK and the applications that use it.
 */
public class ValdelixConsts {

    /**
     * Kind of ad screen or area.
     */
    public enum AdModel {
        AREA_RECTANGLE("rectangle"),
        AREA_SQUARE("square"),
        LIST("list"),
        PERMANENT("permanent"),
        REWARDVIEW("rewardview"),
        INTERSTITIAL("interstitial");

        private final String _name;

        private AdModel(String name) {
            this._name = name;
        }

        public String getAdModelString() {
            return this._name;
        }
    }

    /**
     * Vertical position of an ad area on the screen.
     */
    public enum AdVerticalAlign {
        TOP,
        MIDDLE,
        BOTTOM
    }

    /**
     * Server environment. getValueCode() is the code the application passes as text.
     */
    public enum Environment {
        RELEASE(0),
        SANDBOX(1),
        DEVELOP(2),
        STAGING(3),
        LOCALDOCK(4);

        /**
         * The codes are stored explicitly, for example STAGING is 3, so reordering the constants
         * doesn't change them.
         */
        private final int _code;

        private Environment(int code) {
            this._code = code;
        }

        public int getValueCode() {
            return this._code;
        }
    }
}
