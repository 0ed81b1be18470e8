/*
 * Robolectric tests that drive the Unity plug-in through its public methods and check the messages
 * it sends back, which the UnityMessages rule records in order as "Object.Method: payload"
 * strings. Each test starts from cleared statics, a player activity whose setup fills
 * UnityPlayer.currentActivity, and a new plugin from getInstance. The plug-in posts dialogs and ad
 * area views to the main looper, so they appear only after idle(), and tests idle before reading
 * them. Agreement tests reach the dialog's WebView and call its JavaScript bridge in place of a
 * user tapping the page.
 */
package jp.obririx.unity.valdelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.agreementdialog.ValdelixAgreementDialog;
import jp.valdelix.sdk.agreementdialog.ValdelixJSObject;
import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityValdelixPluginTest {
    /**
     * A new rule comes with each test instance, so all() holds only this test's messages, oldest
     * first, and last() gives the newest.
     */
    @Rule
    public final UnityMessages unity = new UnityMessages();
    private Activity activity;
    private UnityValdelixPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // the plug-in and the SDK settings are process-wide statics: start each test from a fresh process state
        setStatic(UnityValdelixPlugin.class, "instance", null);
        setStatic(ValdelixSettings.class, "userid", null);
        // Zero is the cached forced opt-out value; the opt-out test shows that with zero here the
        // next query goes to storage.
        setStatic(ValdelixSettings.class, "valueForceOptOutInApp", 0);
        ValdelixSettings.setContext(null);
        ValdelixSettings.setIsInitialized(false);
        ValdelixAgreementDialog.setResource(null);
        ValdelixAgreementDialog.setListener(null);
        RecommendNetwork.unreadCount = 0;
        // setup() takes the activity through create, start and resume, and the next line relies on
        // that having filled UnityPlayer.currentActivity.
        Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        plugin = UnityValdelixPlugin.getInstance(activity);
    }

    /**
     * Writes a private static by reflection; if a field is renamed, setUp fails with
     * NoSuchFieldException before any test runs.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Runs every task queued on the main looper, which is where the plug-in's dialogs and ad area
     * views are created and closed.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Error results reach Unity as the decimal text of getValue, so a code whose value is 5 is
     * sent as "5".
     */
    private String code(ErrorCode c) {
        return Integer.toString(c.getValue());
    }

    /**
     * Compares the whole ordered list, so a missing, extra or reordered message fails the test.
     */
    private void assertSent(String... messages) {
        assertEquals(Arrays.asList(messages), unity.all());
    }

    @Test
    public void initializeResumeAndUserId() throws Exception {
        // An empty app key is rejected with the parameter error and gets no success message;
        // environment code "0" selects RELEASE.
        plugin.initialize("", "0", "Ads", "OnInit");
        plugin.initialize("app-key", "0", "Ads", "OnInit");
        assertSent("Ads.OnInit: " + code(ErrorCode.VALDELIX_PARAMETER_ERROR), "Ads.OnInit: success");
        assertEquals(Environment.RELEASE, ValdelixSettings.getEnvironment());
        plugin.resume();
        plugin.setUserId("player-1");
        // With the static cleared, getUserId still returns the id, so setUserId must also keep it
        // somewhere it can be reloaded from.
        setStatic(ValdelixSettings.class, "userid", null);
        assertEquals("player-1", ValdelixSettings.getUserId());
    }

    @Test
    public void recommendAds() {
        // Before initialize, the banner query answers with the need-to-initialize code instead of
        // on or off.
        plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
        plugin.initialize("app-key", "1", "Ads", "OnInit");
        plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
        // The unread count is read straight from RecommendNetwork and sent as "success=" plus the
        // number, here "success=3".
        RecommendNetwork.unreadCount = 3;
        plugin.getRecommendUnreadCount("LIST", "top", "Ads", "OnUnread");
        plugin.getExternalAdStatus("Ads", "OnExternal");
        plugin.openRecommendList("LIST", "top", "Ads", "OnList");
        // The list opens as a dialog only once the looper runs, and dismissing that dialog is what
        // produces the "closed" message.
        idle();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        plugin.openRecommendInterstitialMovie("top", "Ads", "OnMovie");
        // Closing the interstitial and idling yields movieFinished and then closed, after the
        // opened and loaded messages.
        plugin.closeRecommendInterstitial();
        idle();
        assertSent("Ads.OnBanner: " + code(ErrorCode.VALDELIX_NEED_TO_INITIALIZE), "Ads.OnInit: success",
                "Ads.OnBanner: on", "Ads.OnUnread: success=3", "Ads.OnExternal: false",
                "Ads.OnList: opened", "Ads.OnList: loaded", "Ads.OnList: closed",
                "Ads.OnMovie: opened", "Ads.OnMovie: loaded", "Ads.OnMovie: movieFinished", "Ads.OnMovie: closed");
    }

    @Test
    public void recommendAdAreaAndFallbacks() {
        plugin.initialize("app-key", "1", "Ads", "OnInit");
        // Margins are given as left, top, right and bottom, and the placement name "BOTTOM"
        // becomes Gravity.BOTTOM; the area is added as the content view's last child.
        plugin.openRecommendAdArea("SQUARE", "top", 1, 2, 3, 4, "BOTTOM", "Ads", "OnArea");
        idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View area = content.getChildAt(content.getChildCount() - 1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) area.getLayoutParams();
        assertEquals(Arrays.asList(1, 2, 3, 4, Gravity.BOTTOM), Arrays.asList(lp.leftMargin, lp.topMargin,
                lp.rightMargin, lp.bottomMargin, lp.gravity));
        // The view text is the lower-cased area type followed by the location, "square top" here.
        assertEquals("square top", ((TextView) area).getText().toString());
        // 0 hides the area with GONE; any other number, such as 7, shows it again.
        plugin.setRecommendAdAreaVisible(0);
        idle();
        assertEquals(View.GONE, area.getVisibility());
        plugin.setRecommendAdAreaVisible(7);
        idle();
        assertEquals(View.VISIBLE, area.getVisibility());
        // unknown or wrongly cased names fall back to RECTANGLE and MIDDLE
        plugin.openRecommendAdArea("square", "top", 0, 0, 0, 0, "bottom", "Ads", "OnArea");
        idle();
        // A second open adds a new view instead of reusing the first, so the newest child is read
        // again.
        area = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.CENTER_VERTICAL, ((FrameLayout.LayoutParams) area.getLayoutParams()).gravity);
        assertEquals("rectangle top", ((TextView) area).getText().toString());
        plugin.closeRecommendAdArea();
        idle();
        // Closing detaches the view from its parent and sends "closed".
        assertNull(area.getParent());
        assertEquals("Ads.OnArea: closed", unity.last());
        // an unknown environment code initializes on SANDBOX
        plugin.initialize("app-key", "01", "Ads", "OnInit");
        assertEquals(Environment.SANDBOX, ValdelixSettings.getEnvironment());
    }

    @Test
    public void rewardAds() {
        plugin.initialize("app-key", "1", "Ads", "OnInit");
        plugin.isEnableRewardBanner("Ads", "OnBanner");
        plugin.getRewardInstallableFlag("Ads", "OnFlag");
        // The reward list reports opened and loaded; nothing closes it in this test, so no closed
        // message is expected.
        plugin.openRewardList("top", "Ads", "OnList");
        idle();
        assertSent("Ads.OnInit: success", "Ads.OnBanner: on", "Ads.OnFlag: yes",
                "Ads.OnList: opened", "Ads.OnList: loaded");
    }

    @Test
    public void ownAds() {
        // A single touch before initialize yields the need-to-initialize code twice in the
        // expected list below.
        plugin.touchOwnAd("top", "42", "imp-1", "Ads", "OnTouch");
        idle();
        plugin.initialize("app-key", "1", "Ads", "OnInit");
        // showOwnAd sends nothing to Unity; only the touch that follows reports opened and loaded.
        plugin.showOwnAd("top", "42", "imp-1");
        plugin.touchOwnAd("top", "42", "imp-1", "Ads", "OnTouch");
        idle();
        String needInit = "Ads.OnTouch: " + code(ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
        assertSent(needInit, needInit, "Ads.OnInit: success", "Ads.OnTouch: opened", "Ads.OnTouch: loaded");
    }

    @Test
    public void forcedOptOutHasThreeStates() throws Exception {
        plugin.initialize("app-key", "1", "Ads", "OnInit");
        plugin.setUserId("player-1");
        // While the state is unset the query answers "no"; forcing with 1 makes it answer "yes"
        // and blanks the user id to an empty string.
        plugin.isForceOptOutInApp("Ads", "OnOptOut");
        plugin.forceOptOutInApp(1);
        plugin.isForceOptOutInApp("Ads", "OnOptOut");
        assertEquals("", ValdelixSettings.getUserId());
        // the forced state is read back from storage
        setStatic(ValdelixSettings.class, "valueForceOptOutInApp", 0);
        plugin.isForceOptOutInApp("Ads", "OnOptOut");
        plugin.forceOptOutInApp(0);
        // After forceOptOutInApp(0), a reload from storage answers "no", and the user id set
        // earlier comes back, as checked at the end.
        setStatic(ValdelixSettings.class, "valueForceOptOutInApp", 0);
        plugin.isForceOptOutInApp("Ads", "OnOptOut");
        assertSent("Ads.OnInit: success", "Ads.OnOptOut: no", "Ads.OnOptOut: yes", "Ads.OnOptOut: yes",
                "Ads.OnOptOut: no");
        assertEquals("player-1", ValdelixSettings.getUserId());
    }

    @Test
    public void verboseSetsTheLogLevel() {
        // The plug-in logs under the activity's toString() as its tag.
        String tag = activity.toString();
        // Level 0 logs nothing. Level 1 gives two lines in all for the banner query and resume.
        // Level 2 adds a third line whose message is "resume".
        plugin.setVerbose(0);
        plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());
        plugin.setVerbose(1);
        plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
        plugin.resume();
        assertEquals(2, ShadowLog.getLogsForTag(tag).size());
        plugin.setVerbose(2);
        plugin.resume();
        assertEquals("resume", ShadowLog.getLogsForTag(tag).get(2).msg);
    }

    @Test
    public void agreementDialog() {
        // The receiver set here gets every status: 1 when the dialog starts and 2 when it ends, as
        // the expected list shows.
        plugin.agreementDialogSetReceiver("Ads", "OnStatus");
        plugin.agreementDialogStart();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The page is a WebView found by a fixed view id, and its loaded data is Base64-encoded
        // HTML that must be decoded before searching it.
        WebView page = dialog.findViewById(1464156758);
        String html = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("id=\"c1\" name=\"agreement4\""));
        // The bridge is the object the page registered under ValdelixJSObject.name(); calling
        // dialogForceEnd on it acts as the page submitting these values.
        ValdelixJSObject bridge = (ValdelixJSObject) shadowOf(page).getJavascriptInterface(ValdelixJSObject.name());
        bridge.dialogForceEnd("{\"approval1\":\"2\",\"agreement4\":\"true\"}");
        idle();
        assertFalse(dialog.isShowing());
        // Each getter reports to its own target: the status as a number, the receiver as a JSON
        // pair and the stored values as JSON.
        plugin.agreementDialogGetStatus("Ads", "OnGet");
        plugin.agreementDialogGetReceiver("Ads", "OnGet");
        plugin.agreementDialogGetByJson("Ads", "OnGet");
        // Putting approval2 adds to the values saved by the dialog rather than replacing them.
        plugin.agreementDialogPutByJson("{\"approval2\":\"1\"}");
        plugin.agreementDialogGetByJson("Ads", "OnGet");
        assertSent("Ads.OnStatus: 1", "Ads.OnStatus: 2", "Ads.OnGet: 2",
                "Ads.OnGet: {\"object\":\"Ads\", \"function\":\"OnStatus\"}",
                "Ads.OnGet: {\"approval1\":\"2\",\"agreement4\":\"true\"}",
                "Ads.OnGet: {\"approval1\":\"2\",\"agreement4\":\"true\",\"approval2\":\"1\"}");
        plugin.agreementDialogGetWithTimeByJson("Ads", "OnGet");
        // getWithTime wraps each value in an object with value and time fields.
        assertTrue(unity.last().contains("\"approval2\":{\"value\":\"1\",\"time\":"));
        // a resource set before start picks the dialog type; forceEnd closes it
        plugin.agreementDialogSetSample(2);
        plugin.agreementDialogStart();
        idle();
        plugin.agreementDialogForceEnd();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Ads.OnStatus: 2", unity.last());
    }

    @Test
    public void listenerSendsTheExceptionsCode() {
        UnityValdelixPluginListener l = new UnityValdelixPluginListener("Ads", "OnAd", 1);
        // onOpened sends nothing to Unity here; only the failure and error callbacks below do.
        l.onOpened(null);
        // With a ValdelixException the exception's code is sent, not the 5 passed in; with any
        // other exception the passed 5 is sent.
        l.onFailedOpen(null, 5, "failed", new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
        l.onFailed(null, 5, "failed", new IllegalStateException());
        l.onClosedWithError(null, 6, "error");
        // A listener with an empty object name sends nothing on close.
        new UnityValdelixPluginListener("", "OnAd", 1).onClosed(null);
        assertSent("Ads.OnAd: " + code(ErrorCode.VALDELIX_NEED_TO_INITIALIZE), "Ads.OnAd: 5", "Ads.OnAd: 6");
    }
}
