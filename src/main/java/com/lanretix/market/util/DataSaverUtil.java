/*
 * Detects whether Data Saver restricts this app while the device is not on Wi-Fi. It opens the
 * system data-usage screen, falling back to the general settings screen, and posts a notification
 * that opens the same screen. createSettingIntent is shared by launchDataUsageActivity and the
 * notification's PendingIntent. launchDataUsageActivityForResult builds its own intent with other
 * flags and REQUEST_INTENT_ID. The notification is posted only on Q and later.
 */
package com.lanretix.market.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.lanretix.market.R;

public class DataSaverUtil {
	
    /**
     * An Activity that calls launchDataUsageActivityForResult gets this value back as the request
     * code in onActivityResult.
     */
    public static final int REQUEST_INTENT_ID = 2190;
	
	private static final String SETTING_APP_PACKAGE = "com.android.settings";
	/**
	 * If a device lacks this explicit component, starting it throws ActivityNotFoundException and
	 * the launch methods fall back to ACTION_SETTINGS.
	 */
	private static final String DATA_USAGE_SETTING_CLASS = "com.android.settings.Settings$DataUsageSummaryActivity";
    
	/**
	 * データセーバーが利用されていて、かつWi-fi接続以外の場合に、true
	 */
	public static boolean isUsingDataSaverNotUsingWiFi(final Context aContext) {
		// The Wi-Fi check through NetworkUtil runs only when Data Saver is reported as enabled.
		if (isUsingDataSaver(aContext)) {
			KLog.d("datasaver", "isUsingDataSaver");
			// データセーバーが利用されている
			NetworkUtil lNetworkUtil = new NetworkUtil();
			// Any connection that NetworkUtil does not report as TYPE_WIFI counts as non-Wi-Fi
			// here.
			if (!lNetworkUtil.checkNetWorkType(aContext, ConnectivityManager.TYPE_WIFI)) {
				KLog.d("datasaver", "TYPE_MOBILE");
				// Wi-fi接続以外の場合
				return true;
			}
		}
		return false;
	}
	
	private static boolean isUsingDataSaver(final Context aContext) {

		boolean ret = false;
		ConnectivityManager connectivityManager = 
			(ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getRestrictBackgroundStatus exists only from N (24), so below that this method always
		// returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			final int lDataSaverState = connectivityManager.getRestrictBackgroundStatus();
			switch (lDataSaverState) {
			/** データセーバーが無効状態. */
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
				KLog.d("DataSaver", "RESTRICT_BACKGROUND_STATUS_DISABLED");
				break;
			/** データセーバーが有効状態. */
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
				KLog.d("DataSaver", "RESTRICT_BACKGROUND_STATUS_ENABLED");
				ret = true;
				break;
			/** データセーバーが有効状態だが、このアプリは許可リストにある. */
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
				KLog.d("DataSaver", "RESTRICT_BACKGROUND_STATUS_WHITELISTED");
				break;
			default:
				break;
			}
		}
		return ret;
	}
	
	/**
	 * データ利用量設定画面へ遷移
	 */
	public static void launchDataUsageActivity(Context aContext) {
		Intent lIntent = createSettingIntent(aContext);
		try {
			// createSettingIntent sets FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start
			// it.
			aContext.startActivity(lIntent);
		} catch (ActivityNotFoundException e) {
			//見つからない場合は通常のAndroid設定画面へ
			lIntent = new Intent();
			lIntent.setAction(Settings.ACTION_SETTINGS);
			aContext.startActivity(lIntent); 
		}
	}
	
	public static Intent createSettingIntent(Context aContext){
		// データセーバー関係のAndroid設定画面を開く
		Intent lIntent = new Intent(Intent.ACTION_MAIN);
		lIntent.setClassName(SETTING_APP_PACKAGE,DATA_USAGE_SETTING_CLASS);
		lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return lIntent;
	}
	
	public static void launchDataUsageActivityForResult(Activity aActivity) {
		// データセーバー関係のAndroid設定画面を開く
		Intent lIntent = new Intent(Intent.ACTION_MAIN);
		lIntent.setClassName(SETTING_APP_PACKAGE,DATA_USAGE_SETTING_CLASS);
		// setFlags replaces any earlier flags with NO_HISTORY, which keeps the settings screen off
		// the back stack once left; PREVIOUS_IS_TOP is then added to it.
		lIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {
			lIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			aActivity.startActivityForResult(lIntent, REQUEST_INTENT_ID);
		} catch (ActivityNotFoundException e) {
			//見つからない場合は通常のAndroid設定画面へ
			lIntent = new Intent();
			lIntent.setAction(Settings.ACTION_SETTINGS);
			// The fallback uses startActivity, so no result with REQUEST_INTENT_ID comes back in
			// this case.
			aActivity.startActivity(lIntent);
		}
	}
	
	//Data Saverが有効の場合に、データセーバがONであることを知らせる通知
	public static void notifyDataSaverEnable(Context aContext) {
		// Below Q the method returns before any notification is built.
		if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) {
			// Q未満では何もしない
			return;
		}
		Notification n = createNotification(aContext);
		NotificationManager manager = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// データセーバー通知のID
		manager.cancel(1758843216);
		// Cancel and notify use the same fixed ID, so at most one Data Saver notification from
		// this method is shown at a time.
		manager.notify(1758843216, n);
	}
	
	private static Notification createNotification(Context aContext) {
		String lMessage = aContext.getString(R.string.notification_data_saver_enable);
		// Request code 0 and an equal intent on every call mean that repeated calls match the same
		// PendingIntent.
		PendingIntent lPendingIntent = PendingIntent.getActivity(
				aContext, 0, createSettingIntent(aContext),
				PendingIntent.FLAG_MUTABLE);
		Notification lNotification = new Notification();
		// FLAG_AUTO_CANCEL dismisses the notification when it is tapped. This object is passed,
		// with the big-text style, a null title, the message, the intent and the icon, to
		// NotificationBuilderUtilWrapper.createNotificationInfo.
		lNotification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationCompat.BigTextStyle lBigTextStyle = new NotificationCompat.BigTextStyle();
		lBigTextStyle.setBigContentTitle(null); //拡張タイトル
		lBigTextStyle.bigText(lMessage); //拡張テキスト
		return NotificationBuilderUtilWrapper.createNotificationInfo(aContext, null, lMessage, 
				lPendingIntent, lNotification, R.drawable.icon, lBigTextStyle);
	}
}
