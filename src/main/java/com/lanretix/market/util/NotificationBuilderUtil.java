/*
 * Builds a Notification through NotificationCompat.Builder. It copies settings such as priority,
 * defaults, number, vibration, color, ticker, time and flags from a template Notification. It then
 * adds the title, text, content intent, small icon and an optional style. Which fields are copied
 * depends on the SDK level. On Android 8 and later it also registers a silent notification channel
 * and builds on it.
 */
package com.lanretix.market.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lanretix.market.common.R;

public class NotificationBuilderUtil extends Notification {
	/**
	 * The same id is used for the builder and for the channel registered below, so the
	 * notification is posted on that channel.
	 */
	private static final String CHANNEL_ID = "com_lanretix_market_01";
	
	/**
	 * APIバージョンごとにNotificationInfoを作成
	 * @param context
	 * @param title
	 * @param text
	 * @param contentIntent
	 * @param n
	 * @param id
	 * @param style
	 * @return
	 */
	public static Notification createNotificationInfo(Context context, String title, String text, PendingIntent contentIntent,
			Notification n, int id, NotificationCompat.Style style) {
		// A null context or null template yields null, which callers must handle.
		if (context == null) {
			return null;
		}
		if (n == null) {
			return null;
		}
		
		NotificationCompat.Builder builder = null;
		
		// APIバージョン取得
		final int sdkVersion = Build.VERSION.SDK_INT;
		if(Build.VERSION_CODES.M <= sdkVersion) {
			if(Build.VERSION_CODES.N <= sdkVersion && sdkVersion < Build.VERSION_CODES.O) {
				// Android7以上Android8未満
				builder = new NotificationCompat.Builder(context);
				builder.setPriority(n.priority);
				builder.setDefaults(n.defaults);
				builder.setSmallIcon(id);
				builder.setVibrate(n.vibrate);
			}else if(Build.VERSION_CODES.O <= sdkVersion) {
				// Android8以上
				builder = new NotificationCompat.Builder(context, CHANNEL_ID);
				
				CharSequence named = context.getString(R.string.notification_msg_default);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, named, importance);
				// 通知音・ライト・バイブレーションを無効化
				channel.setSound(null, null);
				channel.enableLights(false);
				channel.enableVibration(false);
				
				builder.setNumber(n.number);
				
				//通知マネージャーによるチャンネル登録
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel is registered on every call before the notification is built.
				nm.createNotificationChannel(channel);
			}else {
				builder = new NotificationCompat.Builder(context);
				// Android6
				builder.setPriority(n.priority);
				builder.setNumber(n.number);
				builder.setDefaults(n.defaults);
				builder.setVibrate(n.vibrate);
				
			}
		}else {
			// Android6未満
			builder = new NotificationCompat.Builder(context);
			builder.setPriority(n.priority);
			builder.setNumber(n.number);
			builder.setDefaults(n.defaults);
			builder.setVibrate(n.vibrate);
		}

		builder.setColor(n.color);
		builder.setTicker(n.tickerText);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		// android.app.Notification => NotificationCompat.Builder に移行してusesChronometerの値を取得する方法がないため
		// android.app.Notification から移す
		builder.setWhen(n.when);
		// Set after the branches, so every SDK path ends with the given icon.
		builder.setSmallIcon(id);

		if (title != null) {
			builder.setContentTitle(title);
		}
		if (text != null) {
			builder.setContentText(text);
		}
		
		builder.setContentIntent(contentIntent);
		
		if(style != null) {
			builder.setStyle(style);
		}
		Notification notification = builder.build();
		// The template's flags replace the flags produced by build, so options such as ongoing or
		// auto-cancel carry over from the template.
		notification.flags = n.flags;
		
		return notification;
	}
}
