/*
 * Schedules local notifications with AlarmManager, and this receiver shows them when the alarm
 * broadcast returns. pushWait and pushSet build a broadcast PendingIntent whose request code is
 * the caller's id. They record that id in m_list and count each call in m_pushCount. pushRemove
 * cancels one id, and pushRemoveAll cancels every recorded id plus every id below the count.
 * onReceive passes the stored text to GCMIntentService.showNotification.
 */
package com.obririx.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class LocalNotifier extends BroadcastReceiver {

	/**
	 * Holds ids as strings; a HashSet keeps one entry per id however often it is scheduled.
	 */
	public static HashSet<String> m_list = new HashSet<String>();
	private static int m_pushCount = 0;

	public static void pushWait(Context context, int id, int sec, String ticker, String title, String message) {
		Calendar calendar = Calendar.getInstance();
		// The delay is relative to now: sec = 60 fires one minute later, and a negative value
		// gives a time already past.
		calendar.add(Calendar.SECOND, sec);

		Intent intent = new Intent(context, LocalNotifier.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		// FLAG_UPDATE_CURRENT with the same id refreshes the extras, and AlarmManager.set with
		// that same PendingIntent replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

		m_list.add(String.valueOf(id));
		m_pushCount++;
	}

	public static void pushSet(Context context, int id, int hour, int minute, boolean repeat, String message) {
		Calendar calendar = Calendar.getInstance();
		// The time is set for today, or for tomorrow if it has already passed; with repeat it
		// then fires every day.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		// Using <= also moves a time equal to now to tomorrow; e.g. at 10:30, hour 9 minute 0
		// gives tomorrow 09:00.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		Intent intent = new Intent(context, LocalNotifier.class);
		// Only the message is stored, so onReceive shows this alarm with an empty ticker and
		// title.
		intent.putExtra("message", message);
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (repeat) {
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
		} else {
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}

		m_list.add(String.valueOf(id));
		m_pushCount++;
	}

	public static void pushRemove(Context context, int id) {
		Intent intent = new Intent(context, LocalNotifier.class);
		// Extras don't take part in PendingIntent matching, so this bare Intent with the same id
		// finds the scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(sender);

		m_list.remove(String.valueOf(id));
	}

	public static void pushRemoveAll(Context context) {
		// pushRemove が m_list を変更するため毎回イテレータを取り直す
		for (Iterator<String> it = m_list.iterator(); it.hasNext(); it = m_list.iterator()) {
			int id = Integer.parseInt(it.next());
			pushRemove(context, id);
		}
		// Also cancels ids 0 through m_pushCount - 1; e.g. after three schedule calls it cancels
		// 0, 1 and 2.
		for (int i = 0; i < m_pushCount; i++) {
			pushRemove(context, i);
		}
		m_pushCount = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");

		String ticker = intent.getStringExtra("ticker");
		// A missing ticker or title becomes an empty string, so showNotification's ticker.equals
		// and title.equals calls get a non-null value.
		if (ticker == null || ticker.equals("")) {
			ticker = "";
		}

		String title = intent.getStringExtra("title");
		if (title == null || title.equals("")) {
			title = "";
		}

		boolean b_se = false;
		String se = intent.getStringExtra("se");
		if (se != null && se.equals("1")) {
			b_se = false;
		}

		boolean b_vibrate = false;
		String vibrate = intent.getStringExtra("vibrate");
		if (vibrate != null && vibrate.equals("1")) {
			b_vibrate = false;
		}

		GCMIntentService.showNotification(context, ticker, title, message, b_se, b_vibrate);
	}
}
