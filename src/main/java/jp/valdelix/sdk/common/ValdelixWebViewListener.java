/*
 * Callbacks for opening, closing, closing with an error code and description, and failing to open
 * an ad screen.
 */
package jp.valdelix.sdk.common;

/**
 * Events of an ad screen (WebViewDialog), first form.
 */
public interface ValdelixWebViewListener {
    void OnOpened();

    void OnClosed();

    void OnClosedWithError(int errorCode, String description);

    void OnFailedOpen(Throwable e);
}
