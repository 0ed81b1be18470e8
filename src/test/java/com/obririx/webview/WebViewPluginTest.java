/*
 * Tests the WebView plugin. _WebViewPlugin_Init opens a window holding a WebView, the other
 * _WebViewPlugin_ calls act on that WebView or on the window's layout flags, and the WebView's
 * clients and script interface turn page events into messages to the "Web" game object named at
 * init. PostRecordingWebView replaces Robolectric's WebView shadow for the whole class, so posted
 * bodies and stop calls can be checked. Tests reach the window and WebView through package-visible
 * fields. keyInTheWindowReachesTheGameOnce swaps UnityPlayer.currentActivity to see where keys go.
 */
package com.obririx.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewPluginTest.PostRecordingWebView.class)
public class WebViewPluginTest {
    /** Robolectric's WebView shadow, also recording postUrl and stopLoading, which it leaves to the renderer. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Latest postUrl arguments and the number of stopLoading calls; each WebView has its own
         * shadow, so these start empty in every test.
         */
        String postedUrl;
        byte[] postedData;
        int stops;

        @Implementation
        protected void postUrl(String url, byte[] postData) { postedUrl = url; postedData = postData; }

        @Implementation
        protected void stopLoading() { stops++; }
    }

    @Rule public UnityMessages unity = new UnityMessages();
    private KonamiIabUnityPlayerActivity activity;
    private WebViewPlugin plugin;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
        plugin = new WebViewPlugin();
        // The window is showing from here on, which initShowsWindowAndDestroyDismissesIt checks
        // first.
        plugin._WebViewPlugin_Init("Web", false);
    }

    private WebView web() { return plugin.mWebViewWindow.mWebView; }
    /**
     * The cast holds only because the class-level Config installs PostRecordingWebView.
     */
    private PostRecordingWebView shadow() { return (PostRecordingWebView) shadowOf(web()); }

    @Test
    public void initShowsWindowAndDestroyDismissesIt() {
        assertTrue(plugin.mWebViewWindow.isShowing());
        // Kept before Destroy, so the destroy check applies to the WebView that was shown.
        WebView web = web();
        plugin._WebViewPlugin_Destroy();
        assertFalse(plugin.mWebViewWindow.isShowing());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void loadUrlGetsOrPostsStopsAndClearsCache() {
        // An empty post body loads by GET, so nothing is posted.
        plugin._WebViewPlugin_LoadUrl("https://example.test/a", "");
        assertEquals("https://example.test/a", shadow().getLastLoadedUrl());
        assertNull(shadow().postedUrl);
        // A non-empty body is posted as its UTF-8 bytes; the non-ASCII character, three bytes in
        // UTF-8, makes the encoding visible.
        plugin._WebViewPlugin_LoadUrl("https://example.test/b", "a=1&n=\u540d");
        assertEquals("https://example.test/b", shadow().postedUrl);
        assertArrayEquals("a=1&n=\u540d".getBytes(StandardCharsets.UTF_8), shadow().postedData);
        plugin._WebViewPlugin_StopLoading();
        // One stop, from StopLoading; LoadUrl itself added none.
        assertEquals(1, shadow().stops);
        plugin._WebViewPlugin_ClearCache();
        assertTrue(shadow().wasClearCacheCalled());
    }

    @Test
    public void pageEventsReachUnity() {
        shadow().getWebChromeClient().onProgressChanged(web(), 40);
        // Progress is forwarded as a bare number after the method name.
        assertEquals("Web.OnProgressChangedCall: 40", unity.last());
        // Returning false lets the WebView load the URL itself, while the new URL is reported.
        assertFalse(shadow().getWebViewClient().shouldOverrideUrlLoading(web(), "https://example.test/next"));
        assertEquals("Web.OnUrlChangedCall: https://example.test/next", unity.last());
    }

    @Test
    public void sizePositionVisibilityAndPause() {
        plugin._WebViewPlugin_SetSize(300, 200);
        plugin._WebViewPlugin_SetPosition(10, 20);
        WindowManager.LayoutParams params = plugin.mWebViewWindow.getWindow().getAttributes();
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertEquals(10, params.x);
        // y is shifted down by the window's status bar height, so position 20 with a 24-pixel bar
        // becomes 44; x is used as given.
        assertEquals(20 + plugin.mWebViewWindow.mStatusBarHeight, params.y);
        plugin._WebViewPlugin_SetVisible(false);
        int hidden = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Hiding sets both flags, so the window takes no focus or touches, and lowers the alpha to
        // 0.001 instead of removing the view.
        assertEquals(hidden, plugin.mWebViewWindow.getWindow().getAttributes().flags & hidden);
        assertEquals(0.001f, web().getAlpha(), 0f);
        plugin._WebViewPlugin_SetVisible(true);
        assertEquals(0, plugin.mWebViewWindow.getWindow().getAttributes().flags & hidden);
        assertEquals(1f, web().getAlpha(), 0f);
        View decor = plugin.mWebViewWindow.getWindow().getDecorView();
        // Pausing the application hides the whole window's decor view, and resuming shows it.
        plugin._WebViewPlugin_OnApplicationPause(true);
        assertEquals(View.GONE, decor.getVisibility());
        plugin._WebViewPlugin_OnApplicationPause(false);
        assertEquals(View.VISIBLE, decor.getVisibility());
    }

    @Test
    public void pageScriptCallsUnity() {
        ((WebViewPluginJSInterface) shadow().getJavascriptInterface("Unity")).call("hello");
        // The page's call through the interface registered as "Unity" arrives as OnJSCall with its
        // string unchanged.
        assertEquals("Web.OnJSCall: hello", unity.last());
    }

    @Test
    public void urlBranches() {
        WebViewClient client = shadow().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web(), "app://host/x"));
        assertView("http://host/x");
        assertTrue(client.shouldOverrideUrlLoading(web(), "apps://host/y"));
        assertView("https://host/y");
        assertTrue(client.shouldOverrideUrlLoading(web(), "market://details?id=z"));
        assertView("market://details?id=z");
        // javascript: and file: URLs stay in the WebView: no activity starts, and only the file
        // URL is reported, one message in all.
        assertFalse(client.shouldOverrideUrlLoading(web(), "javascript:void(0)"));
        assertFalse(client.shouldOverrideUrlLoading(web(), "file:///android_asset/a.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Web.OnUrlChangedCall: file:///android_asset/a.html", unity.last());
        assertEquals(1, unity.all().size());
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; the unknown scheme still returns true, so the client handles
        // that failure itself.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(), "nohandler://host/z"));
    }

    /** A game activity that counts the key presses it is handed. */
    public static class KeyCountingActivity extends Activity {
        /**
         * Counts onKeyDown calls.
         */
        int keyDowns;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) { keyDowns++; return super.onKeyDown(keyCode, event); }
    }

    @Test
    public void keyInTheWindowReachesTheGameOnce() {
        KeyCountingActivity game = Robolectric.buildActivity(KeyCountingActivity.class).setup().get();
        // The window forwards keys to whichever activity UnityPlayer.currentActivity holds.
        UnityPlayer.currentActivity = game;
        plugin.mWebViewWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // Exactly one, so the key is handed on once and not delivered again.
        assertEquals(1, game.keyDowns);
    }

    private void assertView(String url) {
        // Intents are started from the player activity, so they are read from its shadow.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void errorIsSentAsJsonAndStopsLoading() throws Exception {
        // Uses the older overload taking code, description and URL, hence the deprecation
        // suppression.
        shadow().getWebViewClient().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.test/c");
        String last = unity.last();
        assertTrue(last, last.startsWith("Web.OnReceivedErrorCall: "));
        // The payload after the prefix is a JSON object with code, description and url.
        JSONObject json = new JSONObject(last.substring("Web.OnReceivedErrorCall: ".length()));
        assertEquals(WebViewClient.ERROR_HOST_LOOKUP, json.getInt("code"));
        assertEquals("net::ERR_NAME_NOT_RESOLVED", json.getString("description"));
        assertEquals("https://example.test/c", json.getString("url"));
        // An error also stops the load, once.
        assertEquals(1, shadow().stops);
    }
}
