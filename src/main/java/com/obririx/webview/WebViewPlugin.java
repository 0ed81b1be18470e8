/*
 * Bridges calls from Unity scripts to a single WebView dialog. Each public method posts a Runnable
 * to the current Unity activity's UI thread, where the shared mWebViewWindow field is created (in
 * Init) or used. _WebViewPlugin_Init must run first, because every other method dereferences
 * mWebViewWindow inside its Runnable. All work is queued on that one UI thread, so later calls run
 * after the window that an earlier Init built. The gameObject name is passed down so the web view
 * can send callbacks back to the matching Unity object.
 */
package com.obririx.webview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin 
{
    /**
     * Written only inside Init's UI-thread Runnable and read only inside UI-thread Runnables, so
     * it is only touched on one thread.
     */
    protected WebViewPluginWindow mWebViewWindow;

    public void _WebViewPlugin_Init(final String gameObject, boolean isDebugBuild)
    {
        final Activity activity = UnityPlayer.currentActivity;
        // Stored on the calling thread before the Runnable is queued, so the flag is already set
        // when the UI thread starts logging.
        WebViewPluginLog.setDebugBuild(isDebugBuild);
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The web view is built before the window because the window constructor takes it
                // and places it in its layout.
                WebViewPluginWebView web = new WebViewPluginWebView(activity, gameObject);
                mWebViewWindow = new WebViewPluginWindow(activity, gameObject, web);
                mWebViewWindow.show();
            }
        });
    }
    
    public void _WebViewPlugin_Destroy()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // After this, window methods that check mWebView return without effect, since
                // dismiss sets it to null.
                mWebViewWindow.dismiss();
            }
        });
    }

    public void _WebViewPlugin_LoadUrl(final String url, final String postData)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.loadUrl(url, postData);
            }
        });
    }
    
    public void _WebViewPlugin_StopLoading()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.stopLoading();
            }
        });
    }
    
    public void _WebViewPlugin_SetSize(final int width, final int height)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.setSize(width, height);
            }
        });
    }
    
    public void _WebViewPlugin_SetPosition(final int x, final int y)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.setPosition(x, y);
            }
        });
    }

    public void _WebViewPlugin_SetVisible(final boolean visibility)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.setVisible(visibility);
            }
        });
    }

    public void _WebViewPlugin_OnApplicationPause(final boolean pause)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // A false pause means the app is resuming, so the dialog is shown again; true
                // hides it while the app is paused.
                if(!pause) {
                    mWebViewWindow.show();
                    WebViewPluginLog.print("!!! 表示にしました");
                }else{
                    mWebViewWindow.hide();
                    WebViewPluginLog.print("!!! 非表示にしました");
                }
            }
        });
    }

    public void _WebViewPlugin_ClearCache()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mWebViewWindow.clearCache();
            }
        });
    }
}
