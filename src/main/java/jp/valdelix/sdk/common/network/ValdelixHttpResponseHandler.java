/*
 * Delivers a request's outcome to subclass callbacks. The send methods wrap the result in a
 * Message, which is either posted to the main looper or handled at once on the sending thread.
 * handleMessage then routes it by its what code to onSuccess, onSuccessBin or onFailure.
 */
package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;

public abstract class ValdelixHttpResponseHandler {
    protected static final int SUCCESS = 0;
    protected static final int FAILURE = 1;
    protected static final int SUCCESS_BIN = 2;
    private Handler handler;

    /**
     * If the constructing thread has any looper, callbacks go to the main thread. If it has none,
     * handler stays null and callbacks run on whichever thread sends the message.
     */
    public ValdelixHttpResponseHandler() {
        // Post events to the main thread when the calling thread has a looper
        if (Looper.myLooper() != null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ValdelixHttpResponseHandler.this.handleMessage(msg);
                }
            };
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case SUCCESS:
                onSuccess((String) msg.obj);
                break;
            case SUCCESS_BIN:
                byte[] value = (byte[])msg.obj;
                onSuccessBin(value);
                break;
            case FAILURE:
                // FAILURE carries an array of {Throwable, String}. sendFailureMessage always puts
                // null as the String.
                Object[] response = (Object[]) msg.obj;
                onFailure((Throwable) response[0], (String) response[1]);
                break;
            default:
                onFailure(new ValdelixException("unknown message code " + msg.what + " (Other Reason)"), null);
                break;
        }
    }

    /**
     * Without a handler, the callback runs synchronously before this method returns.
     */
    protected void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            handleMessage(msg);
        }
    }
    protected Message obtainMessage(int responseMessage, Object response) {
        Message msg = null;
        if (handler != null) {
            msg = handler.obtainMessage(responseMessage, response);
        } else {
            msg = Message.obtain();
            msg.what = responseMessage;
            msg.obj = response;
        }
        return msg;
    }

    protected void sendSuccessMessage(String responseBody) {
        sendMessage(obtainMessage(SUCCESS, responseBody));
    }

    protected void sendSuccessMessage(byte[] value) {
        sendMessage(obtainMessage(SUCCESS_BIN, value));
    }

    protected void sendFailureMessage(Throwable e) {
        sendMessage(obtainMessage(FAILURE, new Object[] { e, null }));
    }

    protected abstract void onSuccess(String responseBodyStr);
    protected abstract void onFailure(Throwable error, String content);
    /**
     * Does nothing by default. Subclasses used with binary requests override it to receive the
     * bytes.
     */
    protected void onSuccessBin(byte[] value) {
    }
}
