/*
 * Hosts the WebView in a transparent, title-less Dialog that floats over the Unity activity and
 * can be sized, moved, shown or hidden on command. The constructor reads the screen size and sets
 * window flags so touches outside the dialog pass through and the window may extend past the
 * screen. It also wraps the WebView in a FrameLayout and measures the status bar for later
 * positioning. Each public operation first checks mWebView, which dismiss clears, so calls after
 * dismissal do nothing. Key events go to the Unity activity before the dialog handles them.
 */
package com.obririx.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.apache.http.util.EncodingUtils;

public class WebViewPluginWindow extends Dialog 
{
    protected String mGameObject;
    
    /**
     * Zero in fullscreen, otherwise the top of the activity's visible frame; setPosition adds it
     * to every y.
     */
    protected int mStatusBarHeight;
    protected int mDisplayWidth;
    protected int mDisplayHeight;
    protected int mPosY;
    protected int mPosX;
    protected int mWidth;
    protected int mHeight;
    protected boolean mIsFullScreen;

    protected Context mContext;
    protected Window mWindow;
    protected FrameLayout mContent;
    protected WebViewPluginWebView mWebView;

    //戻るキーでダイアログが閉じないようにオーバーライドする。
    @Override
    public void onBackPressed() {
        WebViewPluginLog.print("WebViewのWindowでBackキーをキャッチ [何もしない]");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WebViewPluginLog.print("WebViewのWindow で キーイベントをキャッチ: " + event);
        // dispatchKeyEvent has already handed this key to the activity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        WebViewPluginLog.print("WindowのWindow で キーイベントをディスパッチ: " + event);
        // Every key event reaches the Unity activity first, so the game still sees input while the
        // dialog has focus.
        UnityPlayer.currentActivity.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    public WebViewPluginWindow(Context context, String gameObject, WebViewPluginWebView web){
        // The translucent, no-title theme gives a see-through window with no title bar.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        
        mContext = context;
        mGameObject = gameObject;
        
        //画面サイズを取得
        Point displaySize = new Point(); 
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getSize(displaySize);
        mDisplayWidth = displaySize.x;
        mDisplayHeight = displaySize.y;
        
        mWindow = getWindow();
        
        //背景色を透明に
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        //ウインドウ外のタッチを背後に通す
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        //ウインドウを画面外にも配置できるようにする
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        //ウインドウサイズを取得
        Point windowSize = new Point(); 
        mWindow.getWindowManager().getDefaultDisplay().getSize(windowSize);
        // The display size becomes the initial window size, so the dialog starts out covering the
        // screen at 0,0.
        mWidth = windowSize.x;
        mHeight = windowSize.y;
        mPosX = mPosY = 0;

        //背景を作成
        createContent();
        //WebView作成
        createWebView(web);
        
        //Windowのレイアウトを決める  (WebViewの親FrameLayoutのサイズと同じに)
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //FrameLayoutからWebViewを追加
        mContent.addView(mWebView);
        
        //フルスクリーンの状態か調査
        int flags = ((Activity) mContext).getWindow().getAttributes().flags;
        // Checks the Unity activity's window rather than this dialog's, because the status bar
        // offset depends on how the game itself is shown.
        mIsFullScreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if(mIsFullScreen) {
            //フルスクリーンモードの場合
            WebViewPluginLog.print("フルスクリーン");
            mStatusBarHeight = 0;
        }
        else {
            //通常モードの場合(ステータスバーの領域が発生する)
            Rect frame = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The visible frame's top edge is used as the status bar height; a frame top of 63 px
            // gives an offset of 63.
            mStatusBarHeight = frame.top;
            WebViewPluginLog.print("通常モード");
        }
        
        WebViewPluginLog.print("WebViewを初期化");
    }

    
    public void loadUrl(String url, String postData)
    {
        if(mWebView == null) return;
        // A null or empty postData falls back to a plain GET through loadUrl; otherwise the body
        // is sent as its UTF-8 bytes.
        if(postData != null && !postData.isEmpty()) {
            WebViewPluginLog.print("次のURLを読み込み: " + url + ", POST DATA: " + postData);
            mWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
        }
        else {
            mWebView.loadUrl(url);
            WebViewPluginLog.print("次のURLを読み込み: " + url);
        }
    }
    
    
    //ページの読み込み停止
    public void stopLoading()
    {
        if(mWebView == null) return;
        mWebView.stopLoading();
    }
    
    public void setSize(int w, int h)
    {
        if(mWebView == null) return;
        mWidth = w;
        mHeight = h;
        // Window.setLayout applies the width and height, in pixels, to the dialog window.
        mWindow.setLayout(mWidth, mHeight);
        WebViewPluginLog.print("サイズを変更: " + mWidth + "x" + mHeight);
    }
    
    public void setPosition(int x, int y)
    {
        if(mWebView == null) return;
        mPosX = x;
        // Unity's y is moved down past the status bar, so y 100 with a 63 px bar places the window
        // top at 163.
        mPosY = y + mStatusBarHeight;
        WindowManager.LayoutParams params = mWindow.getAttributes();
        // TOP|LEFT gravity makes x and y offsets from the top-left corner instead of from the
        // centre.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = mPosX;
        params.y = mPosY;
        mWindow.setAttributes(params);
        WebViewPluginLog.print("位置を変更: " + mPosX + "x" + mPosY);
    }
    
    protected void createContent() {
        mContent = new FrameLayout(getContext());
        mContent.setBackgroundColor(Color.TRANSPARENT);
    }

    protected void createWebView(WebViewPluginWebView web) {
       mWebView = web;
    }

    public void clearCache()
    {
        if(mWebView == null) return;
        // Passing true also deletes the cached files on disk, not only the in-memory cache.
        mWebView.clearCache(true);
        WebViewPluginLog.print("キャッシュを削除しました");
    }
    
    public void setVisible(boolean visible)
    {
        if(mWebView == null) return;
        if(visible){
            // Clearing both flags lets the window take focus and receive touches again.
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mWebView.setAlpha(1.0f);
            WebViewPluginLog.print("表示しました");
        }
        else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Near-zero alpha leaves the page loaded but almost invisible, while the added window
            // flags stop it from taking focus or touches.
            mWebView.setAlpha(0.001f);
            WebViewPluginLog.print("非表示にしました");
        }
    }
    
    @Override
    public void dismiss() {
        // The window is removed first; then the WebView is detached from mContent, stopped and
        // destroyed.
        super.dismiss();
        
        if(mContent != null) mContent.removeView(mWebView);
        if(mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
            // With mWebView null, every guarded method returns early from now on.
            mWebView = null;
        }
        
        WebViewPluginLog.print("WebViewを破棄");
    }
    
}
