/*
 * Extends the sound callbacks with the end of a movie ad.
 */
package jp.valdelix.sdk.common;

/**
 * Adds the end of a movie ad.
 */
public interface ValdelixWebViewListener4 extends ValdelixWebViewListener3 {
    void onMovieFinished(ValdelixListenerContainer container);
}
