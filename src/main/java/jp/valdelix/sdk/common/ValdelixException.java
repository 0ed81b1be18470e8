package jp.valdelix.sdk.common;

/**
 * Exception class exclusive to this SDK
 */
public class ValdelixException extends Exception {

    /**
     * default serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    /**
     * Member Error Code
     */
    private ValdelixErrors.ErrorCode mErrorCode;

    /**
     * Constructor of the exception treated as the unexpected error<br>
     * Error code is "Error code for unexpected error"
     * @param message Error message
     */
    public ValdelixException(String message) {
        // Call the base class constructor.
        super(message);

        // Set the default Error.Code for unexpected error.
        this.mErrorCode = ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR;
    }

    /**
     * Constructor of the exception assigned the specified by Valdelix Error.Code<br>
     * The message is the error string corresponding to the Error code.
     * @param errcode Errorcode for Valdelix
     */
    public ValdelixException(ValdelixErrors.ErrorCode errcode) {
        // Call the base class constructor.
        super(ValdelixException.getErrorString(errcode));

        // Set the Error.Code specified
        this.mErrorCode = errcode;
    }

    /**
     * Get the ErrorCode member
     * @return Error code
     */
    public ValdelixErrors.ErrorCode getErrorCode() {
        return this.mErrorCode;
    }

    /**
     * Obtain the value of the member ErrorCode properties
     */
    public int getErrorCodeValue() {
        // Never null for a constructed instance. The message constructor sets
        // VALDELIX_UNEXPECTED_ERROR, and a null code fails construction.
        return this.mErrorCode.getValue();
    }

    /**
     * Get the message of the specified error code
     * @param errcode Error code
     * @return Message of the error code
     */
    public static String getErrorString(ValdelixErrors.ErrorCode errcode) {
        // errcode must be non-null. The ValdelixException(ErrorCode) constructor calls this before
        // super() completes, so a null code throws NullPointerException during construction.
        return errcode.getMessage();
    }
}
