/*
 * Callback told whether billing initialization succeeded.
 */
package jp.obririx.android.common.iab;

public interface KonamiIabInitializationFinishedListener {
    void onInitializationFinished(boolean result);
}
