package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

/**
 * A set of information holding class that is required to post WebViewDialog
 */
public class ValdelixListenerContainer {
    /** Ad Request Code (Dialog call identifier) */
    private String adRequestCode;
    /** Location where to store the redirect destination at the time of Action */
    private String adLocation;
    /** Identifier of model */
    private ValdelixConsts.AdModel adModel;
    /** Event Listener for the WebView Dialog */
    private ValdelixWebViewListener webViewListener;
    /** Event Listener for the WebView Dialog */
    private ValdelixWebViewListener2 webViewListener2;
    /** Has initiated a series of Open */
    private boolean isOpened;
    /** Whether the dialog has been canceled */
    private boolean isCanceled;

    /**
     * Configuration
     * @param adRequestCode    Dialog call identifier
     * @param adModel          WebViewDialog identifier
     * @param adLocation       Redirect URL location at the time of Action
     * @param webViewListener  Events such as guide Dialog Open / Close
     * @param webViewListener2 Events such as guide Dialog Open / Close
     */
    public ValdelixListenerContainer(String adRequestCode,
                                      ValdelixConsts.AdModel adModel, String adLocation,
                                      ValdelixWebViewListener webViewListener,
                                      ValdelixWebViewListener2 webViewListener2) {
        // Any listener may be null. Every callback below checks each one before calling it.
        this.adRequestCode  = adRequestCode;
        this.adLocation     = adLocation;
        this.adModel        = adModel;
        this.webViewListener  = webViewListener;
        this.webViewListener2 = webViewListener2;
        this.isOpened = false;
        this.isCanceled = false;
    }

    /**
     * Configuration
     * @param adRequestCode   Dialog call identifier
     * @param adModel         WebViewDialog identifier
     * @param adLocation      Redirect URL location in the case of Action
     * @param webViewListener Events such as guide Dialog Open / Close
     */
    public ValdelixListenerContainer(String adRequestCode,
                                      ValdelixConsts.AdModel adModel, String adLocation,
                                      ValdelixWebViewListener webViewListener) {
        this.adRequestCode  = adRequestCode;
        this.adLocation     = adLocation;
        this.adModel        = adModel;
        this.webViewListener  = webViewListener;
        this.webViewListener2 = null;
        this.isOpened = false;
        this.isCanceled = false;
    }

    /**
     * Configuration
     * @param adRequestCode    Dialog call identifier
     * @param adModel          WebViewDialog identifier
     * @param adLocation       Redirect URL location in the case of Action
     * @param webViewListener2 Events such as guide Dialog Open / Close
     */
    public ValdelixListenerContainer(String adRequestCode,
                                      ValdelixConsts.AdModel adModel, String adLocation,
                                      ValdelixWebViewListener2 webViewListener2) {
        this.adRequestCode  = adRequestCode;
        this.adLocation     = adLocation;
        this.adModel        = adModel;
        this.webViewListener  = null;
        this.webViewListener2 = webViewListener2;
        this.isOpened = false;
        this.isCanceled = false;
    }

    public String getadRequestCode() {
        return this.adRequestCode;
    }

    public String getadLocation() {
        return this.adLocation;
    }

    public ValdelixConsts.AdModel getadModel() {
        return this.adModel;
    }

    public ValdelixWebViewListener getwebViewListener() {
        return this.webViewListener;
    }

    public ValdelixWebViewListener2 getwebViewListener2() {
        return this.webViewListener2;
    }

    /**
     * Set only when OnOpened reaches webViewListener or OnLoaded reaches webViewListener2. Nothing
     * in this class sets isCanceled to true.
     */
    public boolean isCallOpend() {
        return this.isOpened;
    }

    public boolean isCanceled() {
        return this.isCanceled;
    }

    /**
     * Output of member value
     */
    public void DebugOut() {
        // Listeners are logged only as present or null, never by content.
        LogUtils.debug("##### Output Container Data Start ####");

        if (this.adRequestCode != null) {
            LogUtils.debug("adRequestCode => " + this.adRequestCode);
        } else {
            LogUtils.debug("adRequestCode => null");
        }

        if (this.adLocation != null) {
            LogUtils.debug("adLocation => " + this.adLocation);
        } else {
            LogUtils.debug("adLocation => null");
        }

        if (this.adModel != null) {
            LogUtils.debug("adModel => " + this.adModel.getAdModelString());
        } else {
            LogUtils.debug("adModel => null");
        }

        if (this.webViewListener != null) {
            LogUtils.debug("webViewListener => active");
        } else {
            LogUtils.debug("webViewListener => null");
        }

        if (this.webViewListener2 != null) {
            LogUtils.debug("webViewListener2 => active");
        } else {
            LogUtils.debug("webViewListener2 => null");
        }

        LogUtils.debug("##### Output Container Data End ####");
    }

    /**
     * Callback of the event at the time of the ad (WebViewDialog) is displayed.
     */
    public void OnOpened() {
        // webViewListener2 is called before the older listener. With only webViewListener2 set,
        // the opened flag is not raised here but in OnLoaded.
        if (this.webViewListener2 != null) {
            this.webViewListener2.onOpened(this);
        }

        if (this.webViewListener != null) {
            this.webViewListener.OnOpened();
            this.isOpened = true;
        }
    }

    /**
     * Callback of the event at the time of the ad (WebViewDialog) is completed.
     */
    public void OnLoaded() {
        if (this.webViewListener2 != null) {
            this.webViewListener2.onLoaded(this);
            this.isOpened = true;
        }
    }

    /**
     * Callback of the event when failed to open the dialog.
     * @param e Exception
     */
    public void OnFailedOpen(Throwable e) {

        // webViewListener2 receives both onFailedOpen and onFailed, always with the
        // unexpected-error code and message, whatever e is.
        if (this.webViewListener2 != null) {
            this.webViewListener2.onFailedOpen(this,
                                               ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(),
                                               ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                                                        .getMessage(), e);

            this.webViewListener2.onFailed(this,
                                           ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                                                    .getValue(),
                                           ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
                                                    .getMessage(), e);
        }

        if (this.webViewListener != null) {
            this.webViewListener.OnFailedOpen(e);
        }
    }

    /**
     * Callback of events that threw an exception when displaying the dialog.<br>
     * @param errCode Error Code
     * @param message error message
     * @param e Exception
     */
    public void OnFailedOpen(int errCode, String message, Throwable e) {
        // A null throwable is replaced, so listeners never receive null. The substitute carries
        // VALDELIX_UNEXPECTED_ERROR as its code, not errCode.
        Throwable localE = e;

        if (e == null) {
            localE = new ValdelixException(message);
        }

        if (this.webViewListener2 != null) {
            this.webViewListener2.onFailedOpen(this,
                                               errCode, message, localE);

            this.webViewListener2.onFailed(this,
                                           errCode, message, localE);
        }

        if (this.webViewListener != null) {
            this.webViewListener.OnFailedOpen(localE);
        }
    }

    /**
     * Callback of events when you close the dialog.<br>
     * (When the dialog is closed normal)
     */
    public void OnClosed() {
        LogUtils.debug("ValdelixListenerContainer " + "OnClosed()");

        if (this.webViewListener2 != null) {
            LogUtils.debug("ValdelixListenerContainer "
                + "OnClosed() webViewListener2");
            this.webViewListener2.onClosed(this);
        }

        if (this.webViewListener != null) {
            LogUtils.debug("ValdelixListenerContainer "
                + "OnClosed() webViewListener");
            this.webViewListener.OnClosed();
        }
    }

    /**
     * Callback of events when you close the dialog.<br>
     * (When the dialog is closed Error)
     * @param errCode Error Code
     * @param message Error message
     */
    public void OnClosedWithError(int errCode, String message) {
        if (this.webViewListener2 != null) {
            this.webViewListener2.onClosedWithError(this,
                                                    errCode, message);

            // The exception is built from the code looked up by errCode. Its own message can
            // differ from the message argument passed alongside it.
            this.webViewListener2.onFailed(this,
                                           errCode, message, new ValdelixException(ValdelixErrors.ErrorCode
                                                                                        .getErrorCode(errCode)));
        }

        if (this.webViewListener != null) {
            this.webViewListener.OnClosedWithError(errCode, message);
        }
    }

    /**
     * Callback of event if detected the beginning of the sound.
     */
    public void OnSoundUseStarted() {
        // Sound events reach only a webViewListener2 that also implements
        // ValdelixWebViewListener3. The older listener never receives them.
        if ((this.webViewListener2 != null)
            && (this.webViewListener2 instanceof ValdelixWebViewListener3)) {
            ((ValdelixWebViewListener3) this.webViewListener2).onSoundUseStarted(this);
        }
    }

    /**
     * Callback of the event if detected the end of the sound.
     */
    public void OnSoundUseFinished() {
        if ((this.webViewListener2 != null)
            && (this.webViewListener2 instanceof ValdelixWebViewListener3)) {
            ((ValdelixWebViewListener3) this.webViewListener2).onSoundUseFinished(this);
        }
    }

    /**
     * Callback of the event if detected the end of the movie.
     */
    public void OnMovieFinished() {
        // Movie-finished events reach only a webViewListener2 that also implements
        // ValdelixWebViewListener4.
        if ((this.webViewListener2 != null)
            && (this.webViewListener2 instanceof ValdelixWebViewListener4)) {
            ((ValdelixWebViewListener4) this.webViewListener2).onMovieFinished(this);
        }
    }
}
