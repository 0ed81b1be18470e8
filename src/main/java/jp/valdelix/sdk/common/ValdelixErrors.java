/*
 * Defines the SDK's error codes, each pairing a number with a message, and maps a number back to
 * its code, with a fallback for numbers it doesn't know.
 */
package jp.valdelix.sdk.common;

/**
 * Error codes of this SDK.
 */
public class ValdelixErrors {

    public enum ErrorCode {
        VALDELIX_UNEXPECTED_ERROR(9999, "An unexpected error occurred."),
        VALDELIX_NEED_TO_INITIALIZE(1001, "The SDK needs to be initialized first."),
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(1002, "This Android version is not supported."),
        VALDELIX_PARAMETER_ERROR(1003, "A parameter is missing or invalid.");

        private final int _value;
        private final String _message;

        private ErrorCode(int value, String message) {
            this._value = value;
            this._message = message;
        }

        public int getValue() {
            return this._value;
        }

        public String getMessage() {
            return this._message;
        }

        /**
         * An unknown value gives VALDELIX_UNEXPECTED_ERROR.
         */
        public static ErrorCode getErrorCode(int value) {
            // Linear search over values(): getErrorCode(1003) gives VALDELIX_PARAMETER_ERROR,
            // while 42 matches nothing and falls back to VALDELIX_UNEXPECTED_ERROR, which 9999
            // also matches by its own value.
            for (ErrorCode code : values()) {
                if (code._value == value) {
                    return code;
                }
            }
            return VALDELIX_UNEXPECTED_ERROR;
        }
    }
}
