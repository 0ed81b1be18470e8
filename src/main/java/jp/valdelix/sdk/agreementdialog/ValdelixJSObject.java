/*
 * Receives calls from the agreement dialog's page script and forwards them to the dialog class's
 * static methods: initial values, changes that also fire the listener, and a forced end. name()
 * gives the name the object is added under.
 */
package jp.valdelix.sdk.agreementdialog;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Bridge the agreement dialog pages call from their script, under the name name().
 */
public class ValdelixJSObject {

    public static String name() {
        return "ValdelixJSObject";
    }

    /**
     * The page's first values; values already saved are kept.
     */
    @JavascriptInterface
    public void initAgreement(String json) {
        ValdelixAgreementDialog.putForInitByJson(json);
    }

    /**
     * A change made on the page is saved and reported as STATUS_CHANGED.
     */
    @JavascriptInterface
    public void recordAgreement(String json) {
        ValdelixAgreementDialog.putByJson(json);
        // The status is set before the listener runs, so a listener that reads it already sees
        // STATUS_CHANGED.
        ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CHANGED);
        ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CHANGED);
    }

    /**
     * Saves the page's values and closes the dialog on the UI thread.
     */
    @JavascriptInterface
    public void dialogForceEnd(String json) {
        ValdelixAgreementDialog.putByJson(json);
        // Script interface methods run on a WebView thread, not the main thread, so the close is
        // posted to the main looper; the values are saved first, on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ValdelixAgreementDialog.forceEnd();
            }
        });
    }
}
