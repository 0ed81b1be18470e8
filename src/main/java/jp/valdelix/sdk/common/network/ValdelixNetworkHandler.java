/*
 * Callback given the data of a request that succeeded or the throwable of one that failed.
 */
package jp.valdelix.sdk.common.network;

/**
 * Result of an SDK request.
 */
public interface ValdelixNetworkHandler {
    void onSuccess(Object data);

    void onFailure(Throwable e);
}
