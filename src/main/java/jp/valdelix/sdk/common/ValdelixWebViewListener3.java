/*
 * Extends the container-based callbacks with the start and end of sound use in an ad screen.
 */
package jp.valdelix.sdk.common;

/**
 * Adds the start and end of sound in an ad screen.
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
    void onSoundUseStarted(ValdelixListenerContainer container);

    void onSoundUseFinished(ValdelixListenerContainer container);
}
