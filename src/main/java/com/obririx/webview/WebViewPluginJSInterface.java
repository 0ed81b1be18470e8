/*
 * Lets page script hand a message to the Unity game object named at construction: call logs it and
 * passes it to that object's OnJSCall through UnitySendMessage.
 */
package com.obririx.webview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/**
 * ページのスクリプトに "Unity" として公開するオブジェクト。
 * Unity.call(message) の message をゲームオブジェクトの OnJSCall に渡す。
 */
public class WebViewPluginJSInterface
{
    private final String mGameObject;

    public WebViewPluginJSInterface(String gameObject) {
        mGameObject = gameObject;
    }

    @JavascriptInterface
    public void call(String message) {
        WebViewPluginLog.print("JSからの呼び出し: " + message);

        //コールバック
        UnityPlayer.UnitySendMessage(mGameObject, "OnJSCall", message);
    }
}
