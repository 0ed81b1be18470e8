/*
 * Exercises the push plugin's static API from start to finish under Robolectric. Each test either
 * calls Plugin directly or delivers a GCM broadcast, lets the main looper and any started intent
 * service run on the test thread, then checks posted notifications, scheduled alarms and the
 * callback lines the unity rule captured. setUp wipes the plugin's static instance and token and
 * the ad SDK's static settings, then builds a new player activity, so no test sees another's
 * registration or settings. push and runStartedServices form the delivery path: broadcast,
 * receiver, started service, handleIntent, then the notification or callback.
 */
package com.obririx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityMessages;

import java.lang.reflect.Field;
import java.util.List;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Captures every message sent towards Unity during one test; last() gives the latest
     * "object.CallBack: json" line.
     */
    @Rule public UnityMessages unity = new UnityMessages();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The private singleton is a static field, so it is cleared with a null target object, and
        // no instance from an earlier test carries over.
        Field instance = Plugin.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The token is reset too, so registration state starts empty in every test.
        Plugin.m_tokenId = null;
        // the ad SDK's settings (read by Google) are process-wide statics other tests may have left
        Field optOut = ValdelixSettings.class.getDeclaredField("valueForceOptOutInApp");
        optOut.setAccessible(true);
        // Together with the next line, this undoes what an earlier test may have stored;
        // adIdIsWhatTheDeviceAnswers depends on it.
        optOut.set(null, 0);
        ValdelixSettings.setContext(null);
        // The activity is created, started and resumed before any setter runs, and the application
        // is read only afterwards.
        Robolectric.buildActivity(KonamiIabUnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Defaults go back to empty text, no sound, no vibration and game object "Game", which
        // every expected "Game.CallBack" string relies on; a test that needs other values sets
        // them itself.
        Plugin.SetDefaultTicker("");
        Plugin.SetDefaultTitle("");
        Plugin.SetSeOn(false);
        Plugin.SetVibOn(false);
        Plugin.SetGameObject("Game");
    }

    /** Sends a push the way GCM does and runs the service the receiver starts. */
    private void push(String... extras) {
        // The action a GCM message arrives with, so the plugin's receiver picks it up.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs: push("message", "hi", "title", "T") puts message=hi and
        // title=T. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        runStartedServices();
    }

    private void runStartedServices() {
        // Idling first delivers the pending broadcast, so its receiver can queue the service start
        // that the loop then picks up.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started services one at a time, idling after each so that anything a service
        // posts or starts is handled before the next check. The loop ends when no start is queued.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Registration intents run in RegistrationIntentService; any other started service is
            // run as GCMIntentService. handleIntent does the work synchronously on the test
            // thread.
            if (started.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) {
                Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
            } else {
                Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
            }
        }
    }

    private List<Notification> notifications() {
        // Notifications in the order the manager received them, across all pushes of the test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification lastNotification() {
        List<Notification> all = notifications();
        // Throws if nothing was posted, which turns a missing notification into a test error.
        return all.get(all.size() - 1);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null", so the assertion reports a mismatch
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsApplyToAPushWithoutTickerOrTitle() {
        // Every setting is changed from its setUp value, and the push sends an empty ticker and no
        // title, so ticker and title must come from the defaults.
        Plugin.SetDebugMode(true);
        Plugin.SetDefaultTicker("Ticker");
        Plugin.SetDefaultTitle("Title");
        Plugin.SetSeOn(true);
        Plugin.SetVibOn(true);
        Plugin.SetGameObject("Other");
        push("message", "hi", "ticker", "");
        Notification n = lastNotification();
        assertEquals("Ticker", String.valueOf(n.tickerText));
        assertEquals("Title", text(n, Notification.EXTRA_TITLE));
        // Lights are set on every notification in these tests; sound and vibration are added by
        // the two flags.
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // The callback goes to the new game object and carries the message text as result, with
        // return 0.
        assertEquals("Other.CallBack: {\"function\":\"Push\",\"return\":0,\"result\":\"hi\"}", unity.last());
    }

    @Test
    public void registerReportsTheIdItKeeps() {
        Plugin.Register("1234");
        // Registration runs in a service, so the id is only available after the started services
        // have run.
        runStartedServices();
        String id = Plugin.GetRegistrationId();
        // The test fixes only the start of the id; the callback must carry exactly the id the
        // getter returns.
        assertTrue(id.startsWith("1234"));
        assertTrue(Plugin.IsRegistered());
        assertEquals("Game.CallBack: {\"function\":\"register\",\"return\":0,\"result\":\"" + id + "\"}", unity.last());
    }

    @Test
    public void registerWithoutSenderReportsFailure() {
        // An empty sender id fails: return code 1, an empty result, and nothing registered.
        Plugin.Register("");
        runStartedServices();
        assertFalse(Plugin.IsRegistered());
        assertEquals("Game.CallBack: {\"function\":\"register\",\"return\":1,\"result\":\"\"}", unity.last());
    }

    @Test
    public void unregister() {
        Plugin.Register("1234");
        runStartedServices();
        // Unregister starts its own service, which needs a second run.
        Plugin.Unregister();
        runStartedServices();
        assertFalse(Plugin.IsRegistered());
    }

    @Test
    public void registeredOnServerAndLifespan() {
        assertFalse(Plugin.IsRegisteredOnServer());
        // The getter returns the value as set; with 60000 the flag set on the next line is still
        // reported true.
        Plugin.SetRegisterOnServerLifespan(60000L);
        assertEquals(60000L, Plugin.GetRegisterOnServerLifespan());
        Plugin.SetRegisteredOnServer(true);
        assertTrue(Plugin.IsRegisteredOnServer());
        Plugin.SetRegisteredOnServer(false);
        assertFalse(Plugin.IsRegisteredOnServer());
    }

    @Test
    public void pushPostsNotificationAndTellsUnity() {
        push("message", "hi", "title", "T");
        Notification n = lastNotification();
        assertEquals("T", text(n, Notification.EXTRA_TITLE));
        assertEquals("hi", text(n, Notification.EXTRA_TEXT));
        // The small icon is looked up by name in the app's drawable resources; an id of 0 would
        // mean the resource is absent.
        int icon = app.getResources().getIdentifier("ic_notification", "drawable", app.getPackageName());
        assertNotEquals(0, icon);
        assertEquals(icon, n.getSmallIcon().getResId());
        assertEquals("Game.CallBack: {\"function\":\"Push\",\"return\":0,\"result\":\"hi\"}", unity.last());
        // The counts before and after show that a push with an empty message posts nothing and
        // sends no callback.
        int posted = notifications().size();
        int sent = unity.all().size();
        push("message", "", "title", "T");
        assertEquals(posted, notifications().size());
        assertEquals(sent, unity.all().size());
    }

    @Test
    public void localPushFiresFromItsAlarmAndIsRemoved() {
        long now = System.currentTimeMillis();
        // Trace: id 7, 60 seconds, then ticker, title and message. The alarm is expected at now +
        // 60 * 1000 ms, within 5000 ms to allow for the time the call takes.
        Plugin.LocalPushRegist(7, 60, "tick", "T", "local");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 5000);
        // Firing sends the alarm's pending intent; idling the main looper alone posts the
        // notification, with no service run.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("local", text(lastNotification(), Notification.EXTRA_TEXT));
        assertEquals("Game.CallBack: {\"function\":\"Push\",\"return\":0,\"result\":\"local\"}", unity.last());
        // Removing by the same id 7 cancels the alarm, leaving none scheduled.
        Plugin.LocalPushRemove(7);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void adIdIsWhatTheDeviceAnswers() throws Exception {
        // The advertising id is fetched asynchronously; this polls up to 100 times at 50 ms, about
        // 5 s, and the next line fails if the fetch is still running.
        for (int i = 0; i < 100 && GoogleAdvertisingId.isProcessingAdId(); i++) Thread.sleep(50);
        assertFalse(GoogleAdvertisingId.isProcessingAdId());
        // No Google Play services here: no id, and tracking is not limited.
        assertNull(Plugin.GetAdId());
        assertTrue(Plugin.GetAdState());
    }

    @Test
    public void seAndVibrateFlagsOnlyOnExactOne() {
        // Only the exact string "1" turns a flag on: se "1" adds sound, but vibrate "true" adds
        // nothing.
        push("message", "a", "se", "1", "vibrate", "true");
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, lastNotification().defaults);
        // se "0" leaves sound off, while vibrate "1" adds vibration.
        push("message", "b", "se", "0", "vibrate", "1");
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, lastNotification().defaults);
    }

    @Test
    public void removeAllCancelsEveryLocalPush() {
        Plugin.LocalPushRegist(3, 60, "t", "T", "a");
        // Different ids give separate alarms, so two are scheduled.
        Plugin.LocalPushRegist(12, 120, "t", "T", "b");
        assertEquals(2, alarms().getScheduledAlarms().size());
        Plugin.LocalPushRemoveAll();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void registeredOnServerLapsesAfterLifespan() throws Exception {
        // With a lifespan of 1 and a real 20 ms sleep, the registration reads as expired, so
        // IsRegisteredOnServer weighs the time since SetRegisteredOnServer against the lifespan on
        // each call.
        Plugin.SetRegisterOnServerLifespan(1L);
        Plugin.SetRegisteredOnServer(true);
        Thread.sleep(20);
        assertFalse(Plugin.IsRegisteredOnServer());
    }
}
