/*
 * Callbacks for an ad screen's open, load, close and failures, each given the container of the
 * call; the failure callbacks also carry an error code, a description and a throwable.
 */
package jp.valdelix.sdk.common;

/**
 * Events of an ad screen (WebViewDialog), each with the container of the call.
 */
public interface ValdelixWebViewListener2 {
    void onOpened(ValdelixListenerContainer container);

    void onLoaded(ValdelixListenerContainer container);

    void onClosed(ValdelixListenerContainer container);

    void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

    void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e);

    void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable e);
}
