/*
 * Builds the WebView the plugin shows and wires it back to Unity. A chrome client forwards load
 * progress, and a view client routes links and reports errors. Settings fix scrolling, zoom,
 * caching and storage. Unity receives events through UnitySendMessage on the gameObject given at
 * construction, as OnProgressChangedCall, OnUrlChangedCall and OnReceivedErrorCall with string
 * arguments. Links with other schemes leave the WebView and go to other apps through an
 * ACTION_VIEW intent.
 */
package com.obririx.webview;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewPluginWebView extends WebView 
{
    public WebViewPluginWebView(Context context, final String gameObject) {
        super(context);
        
        //プログレス変更リスナー
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                WebViewPluginLog.print("読み込み進捗状況: " + progress + "%");

                //コールバック
                UnityPlayer.UnitySendMessage(gameObject, "OnProgressChangedCall", String.valueOf(progress));
            }
        });

        //リスナー
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                WebViewPluginLog.print("shouldOverrideUrlLoading");

                //Httpと以外は指定外のURLとして画面遷移
                if(!urlString.startsWith("http:") && !urlString.startsWith("https:") && !urlString.startsWith("file:")){

                    //JavaScript実行指定の場合は除く
                    if (urlString.startsWith("javascript:")) {
                        // Returning false lets the WebView handle javascript: URLs itself, instead
                        // of firing an intent for them.
                        return false;
                    }

                    //スキーム指定の差し替え
                    if (urlString.startsWith("app://")) {
                        urlString = urlString.replaceFirst("app://", "http://");
                    }
                    else if (urlString.startsWith("apps://")){
                        urlString = urlString.replaceFirst("apps://", "https://");
                    }

                    //URL遷移開始
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    try {
                        // startActivity needs an installed app that can handle the URI; when none
                        // exists the exception is caught and the link is dropped.
                        view.getContext().startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        WebViewPluginLog.print("開けるアプリがありません: " + urlString);
                    }

                    // True tells the WebView the navigation is already handled, so the current
                    // page stays loaded.
                    return true;
                }

                WebViewPluginLog.print("次のページに遷移: " + urlString);
                
                //コールバック
                UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", urlString);
                
                return false;
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
                // Builds a JSON-like object by concatenation in the shape {"code":N,
                // "description":"...", "url":"..."}.
                String errJson = "{\"code\":"+errorCode+", \"description\":\""+description+"\", \"url\":\""+failingUrl+"\"}";
                WebViewPluginLog.print("エラー発生: " + errJson);

                //コールバック
                UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", errJson);

                //エラー時は読み込み停止
                view.stopLoading();
            }
        });
        
        //JavaScript連携を行う
        addJavascriptInterface(new WebViewPluginJSInterface(gameObject), "Unity");
        
        //スクロールバーのスタイル変更
        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollBarEnabled(false);
        
        //タッチ音を無効
        setSoundEffectsEnabled(false);
        
        //描画キャッシュを無効
        setDrawingCacheEnabled(false);
        
        //オーバースクロールのモード変更(全体を指定)
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        
        //イベント受付
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        //背景色指定
        setBackgroundColor(Color.BLACK);
        
        //長押しを無効
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes every long press, so the WebView's default long-press
                // handling never starts.
                return true;
            }
        });
        
        //共通設定を変更
        final WebSettings settings = getSettings();
        
        //キャッシュの有効化
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        //JavaScriptやDOMストレージを許可
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        
        //データベースの保存先をセット
        settings.setDatabaseEnabled(true);
        // Database files go in a Databases folder under the app's cache directory.
        settings.setDatabasePath(context.getCacheDir().getPath() + "/Databases");

        //エンコードをUTF-8にセット
        settings.setDefaultTextEncodingName("UTF-8");
        
        //テキストの折り返しを指定
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        
        //ピンチインでのズームを無効に
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
    }
}
