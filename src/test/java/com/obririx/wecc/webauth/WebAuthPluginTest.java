/*
 * Tests the web login bridge. openAuthSession opens the login URL in a Custom Tab from the current
 * activity and records the callback scheme. isWebAuthCallbackUri matches incoming URIs against
 * that scheme, and handleAuthCallback reports the outcome. notifyIfAuthCancelled reports a cancel
 * when a session was opened but no callback came. A callback or one cancel report closes the
 * session, so later cancel checks send nothing; every message goes to the WebAuthManager object.
 */
package com.obririx.wecc.webauth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WebAuthPluginTest {
    @Rule public UnityMessages unity = new UnityMessages();
    private Activity activity;

    @Before
    public void setUp() {
        // openAuthSession starts its intent from this activity, which the first test reads from
        // its shadow.
        activity = Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void openAuthSessionOpensCustomTab() {
        WebAuthPlugin.openAuthSession("https://auth.example.test/login?x=1", "gameauth");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://auth.example.test/login?x=1", intent.getDataString());
        // The session extra marks a Custom Tabs launch; a successful open sends no message.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(unity.all().isEmpty());
    }

    @Test
    public void withoutActivityErrorThenCancelIsStillReported() {
        // With no current activity, the open fails with OnAuthError, but the session still counts
        // as pending, so the next cancel check reports it.
        UnityPlayer.currentActivity = null;
        WebAuthPlugin.openAuthSession("https://auth.example.test/login", "gameauth");
        WebAuthPlugin.notifyIfAuthCancelled();
        assertEquals(Arrays.asList("WebAuthManager.OnAuthError: Activity is null",
                "WebAuthManager.OnAuthCancelled: UserCancelled"), unity.all());
    }

    @Test
    public void callbackIsRecognisedAndHandedOnWithoutCancel() {
        WebAuthPlugin.openAuthSession("https://auth.example.test/login", "gameauth");
        // A match needs exactly the scheme passed to openAuthSession, with case significant; an
        // https URI, a URI without a scheme and null are all rejected.
        assertTrue(WebAuthPlugin.isWebAuthCallbackUri(Uri.parse("gameauth://done?status=ok")));
        assertFalse(WebAuthPlugin.isWebAuthCallbackUri(Uri.parse("GameAuth://done")));
        assertFalse(WebAuthPlugin.isWebAuthCallbackUri(Uri.parse("https://done")));
        assertFalse(WebAuthPlugin.isWebAuthCallbackUri(Uri.parse("done")));
        assertFalse(WebAuthPlugin.isWebAuthCallbackUri(null));
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done?status=ok&sessionId=7"));
        // The callback closed the session, so no cancel follows.
        WebAuthPlugin.notifyIfAuthCancelled();
        assertEquals(Collections.singletonList("WebAuthManager.OnAuthCallback: status=ok&sessionId=7"), unity.all());
    }

    @Test
    public void cancelIsReportedOnce() {
        WebAuthPlugin.openAuthSession("https://auth.example.test/login", "gameauth");
        WebAuthPlugin.notifyIfAuthCancelled();
        // The second check sends nothing.
        WebAuthPlugin.notifyIfAuthCancelled();
        assertEquals(Collections.singletonList("WebAuthManager.OnAuthCancelled: UserCancelled"), unity.all());
    }

    @Test
    public void callbackStringKeepsPresentParameters() {
        // The reported string is rebuilt from known keys in a fixed order, not copied: here
        // result, sessionId, verificationId, with "other" dropped.
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done?result=ok&verificationId=v9&sessionId=7&other=1"));
        // error comes before error_description, whatever the order in the URI.
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done?error_description=no&error=denied"));
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done?code=abc"));
        // A callback with no known parameters reports an empty string.
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done"));
        // With all of them present, the order is status, result, sessionId, code, error.
        WebAuthPlugin.handleAuthCallback(Uri.parse("gameauth://done?status=ok&result=r&sessionId=7&code=c&error=e"));
        assertEquals(Arrays.asList("WebAuthManager.OnAuthCallback: result=ok&sessionId=7&verificationId=v9",
                "WebAuthManager.OnAuthCallback: error=denied&error_description=no",
                "WebAuthManager.OnAuthCallback: code=abc",
                "WebAuthManager.OnAuthCallback: ",
                "WebAuthManager.OnAuthCallback: status=ok&result=r&sessionId=7&code=c&error=e"), unity.all());
    }
}
