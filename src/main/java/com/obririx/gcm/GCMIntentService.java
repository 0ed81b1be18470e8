/*
 * Turns incoming GCM messages into system notifications and reports each one back to the game, and
 * LocalNotifier reuses the same display path for its alarms. onMessage reads the message, ticker,
 * title, se and vibrate extras, fills a blank ticker or title from the static defaults that Plugin
 * sets, and posts only when the message is non-empty. showNotification builds the notification
 * with Notification.Builder when that class loads, or with the old Notification constructor
 * otherwise. It then posts the notification under a rolling id and calls Plugin.callBackMessage.
 * The defaults, the switches and the id counter are static, so every caller in the process shares
 * them.
 */
package com.obririx.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private static String m_defaultTicker = ""; // デフォルト通知テキスト
	private static String m_defaultTitle = ""; // デフォルト通知タイトル
	private static boolean m_SeOn = false; // デフォルトSE
	private static boolean m_VibOn = false; // デフォルトバイブ
	private static int m_number = 0; // 通知登録用番号（0～999）

	public static void setDefaultTicker(String ticker) {
		m_defaultTicker = ticker;
	}

	public static void setDefaultTitle(String title) {
		m_defaultTitle = title;
	}

	public static void setSeOn(boolean state) {
		m_SeOn = state;
	}

	public static void setVibOn(boolean state) {
		m_VibOn = state;
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// Plugin starts the sender id as an empty string, so only an explicit null reaches the
		// exception; an empty id is returned as is.
		String senderId = Plugin.getInstance().getSenderId();
		if (senderId == null) {
			throw new IllegalStateException("SenderId is not set.");
		}
		return new String[] { senderId };
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.e("onError " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Logger.e(message);

		String ticker = intent.getStringExtra("ticker");
		// A missing or empty extra falls back to the default, which may itself be empty; on KITKAT
		// and below, emptiness later picks the builder branch.
		if (ticker == null || ticker.equals("")) {
			ticker = m_defaultTicker;
		}

		String title = intent.getStringExtra("title");
		if (title == null || title.equals("")) {
			title = m_defaultTitle;
		}

		boolean b_se = false;
		String se = intent.getStringExtra("se");
		// Only the exact string "1" enables the effect; the static switch can still turn it on in
		// showNotification.
		if (se != null && se.equals("1")) {
			b_se = true;
		}

		boolean b_vibrate = false;
		String vibrate = intent.getStringExtra("vibrate");
		if (vibrate != null && vibrate.equals("1")) {
			b_vibrate = true;
		}

		// An empty or absent message gives no notification and no callback to the game.
		if (message != null && !message.equals("")) {
			showNotification(context, ticker, title, message, b_se, b_vibrate);
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.e("onRegistered " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.e("onUnregistered " + registrationId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Logger.e("onDeleteMessages " + total);
	}

	@SuppressLint("NewApi")
	public static void showNotification(Context context, String ticker, String title, String message, boolean se, boolean vibrate) {
		Intent intent = new Intent();

		// The activity is named by string, and request code 0 with no flags makes every
		// notification share one PendingIntent.
		intent.setClassName(context, "jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notification;
		try {
			// Notification.Builder が無い古い端末では下の旧API処理へ
			Class.forName("android.app.Notification$Builder");

			Notification.Builder builder = new Notification.Builder(context);

			// Lights are always on; e.g. se false with m_SeOn true still gives DEFAULT_LIGHTS |
			// DEFAULT_SOUND.
			int effect_flag = Notification.DEFAULT_LIGHTS;
			if (se || m_SeOn) {
				effect_flag = effect_flag | Notification.DEFAULT_SOUND;
			}

			if (vibrate || m_VibOn) {
				effect_flag = effect_flag | Notification.DEFAULT_VIBRATE;
			}
			// From API 20 on, ticker and title are set even when empty; at KITKAT and below each
			// is set only when non-empty, giving four otherwise identical chains.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				// Both icons are looked up by drawable name in the app's own package.
				builder.setContentIntent(contentIntent).setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName()))).setTicker(ticker)
						.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message).setDefaults(effect_flag);
			} else {
				if (!ticker.equals("") && !title.equals("")) {
					builder.setContentIntent(contentIntent).setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName()))).setTicker(ticker)
							.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message).setDefaults(effect_flag);
				} else if (!ticker.equals("") && title.equals("")) {
					builder.setContentIntent(contentIntent).setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName()))).setTicker(ticker)
							.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentText(message).setDefaults(effect_flag);
				} else if (ticker.equals("") && !title.equals("")) {
					builder.setContentIntent(contentIntent).setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
							.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message).setDefaults(effect_flag);
				} else {
					builder.setContentIntent(contentIntent).setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()))
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_icon", "drawable", context.getPackageName())))
							.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentText(message).setDefaults(effect_flag);
				}
			}

			try {
				// If the BigTextStyle call raises NoSuchMethodError, the builder's getNotification
				// result is used instead.
				notification = new Notification.BigTextStyle(builder).bigText(message).build();
			} catch (NoSuchMethodError e) {
				notification = builder.getNotification();
			}
		} catch (ClassNotFoundException e) {
			notification = new Notification(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()), ticker, System.currentTimeMillis());
			notification.setLatestEventInfo(context, title, message, contentIntent);
		}

		// Incrementing before notify gives ids 1 to 999, then 1000 wraps to 0; the 1001st post
		// reuses id 1 and replaces any notification still shown under it.
		m_number++;
		if (m_number > 999) {
			m_number = 0;
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(m_number, notification);

		// Every posted notification, local alarms included, is reported as function Push with
		// return code 0.
		Plugin.callBackMessage("Push", 0, title, message);
	}
}
