/*
 * Guards NotificationBuilderUtil with an API 21 check. On API 21 and later it delegates; below
 * that it returns the template Notification as given.
 */
package com.lanretix.market.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * NotificationBuilderUtilによるAPI 21未満へのアクセスを回避するためのラッパクラス。
 *
 */
public class NotificationBuilderUtilWrapper {
	/**
	 * Below API 21 the title, text, intent, icon and style are ignored, and the caller gets back
	 * the object it passed in.
	 */
	public static Notification createNotificationInfo(Context context, String title, String text, PendingIntent contentIntent,
			Notification n, int id, NotificationCompat.Style style) {
		// API 21未満への確実な呼び出し回避のため、明示的なチェックを行う
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			return NotificationBuilderUtil.createNotificationInfo(context, title, text, contentIntent, n, id, style);
		}

		// 未対応
		return n;
	}

}
