package com.lanretix.market.util;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日本時間・海外情報取得
 * 
 */
public class LocationUtil {

	/** 日本国の国コード */
	public static final String COUNTRY_CODE_JAPAN = "JP"; 
	
	/** GMT **/
	public static final String TIMEZONE_GMT = "GMT";
	
	/** 日本時間 **/
	public static final String TIMEZONE_JST = "GMT+9:00";
	
	/**
	 * 時刻の自動取得設定
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isSettingAutoTime(Context context) {
		
		// A null context is reported as automatic time being off.
		if( null == context )
		{
			return false;
		}
		
		int setting = 0; 

		// From API 17 the value is read through UtilWrapper; older releases read
		// Settings.System.AUTO_TIME, defaulting to 0 (off) when unset.
		if ( Build.VERSION.SDK_INT >= 17 ) {
			setting = UtilWrapper.isSettingAutoTime(context);
		} else {
			setting = Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.AUTO_TIME, 0);
		}

		// Only a value of exactly 1 counts as automatic time.
		return ( 1 == setting ) ? true : false;
	}
	

	/**
	 * 端末後の国または端末がWIFI接続時はtrue
	 * 
	 * @param context
	 * @return boolean true= 日本または無線LANの場合 / false= 海外
	 */
	public static boolean isNetworkCountry( Context context ) {
		
		// A null context counts as overseas here, while isDomestic treats it as Japan.
		if( null == context )
		{
			return false;
		}
		
		if ( isDomestic( context ) ) {
			return true;
		}

		if (isWifiConected( context ) ) {
			// Wi-Fi counts only when it is joined to a network, not when the radio is merely on.
			WifiInfo wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			return null != wifiInfo && SupplicantState.COMPLETED == wifiInfo.getSupplicantState();
		}

		return false;
	}
	
	
	/**
	 * 他のタイムゾーンを日本時間へ変換
	 * 
	 * @param date
	 * @return
	 */
	public static String changeJapanTime( Date date ) {
		// The output is always JST whatever the device zone; an instant at 00:00:00 GMT is
		// formatted with hour 09.
		DateFormat localDf = new SimpleDateFormat("yyyyMMddHHmmss");
        localDf.setTimeZone( TimeZone.getTimeZone(TIMEZONE_JST) );
		
        return localDf.format(date);
	}
	
	/**
	 * 日本時間の文字列を日付へ変換
	 * 
	 * @param str
	 * @return 変換に失敗した場合は null
	 */
	public static Date changeJSTStringToDate( String str ) {
		// This uses the same pattern and zone as changeJapanTime, so its output parses back to the
		// same instant.
		DateFormat localDf = new SimpleDateFormat("yyyyMMddHHmmss");
        localDf.setTimeZone( TimeZone.getTimeZone(TIMEZONE_JST) );
		
		Date date =  null;
		try {
			date =  localDf.parse(str);
		} catch (ParseException e) {
		}	
		
		return date;
	}
	
	/**
	 * 基地局により現在の位置が日本かどうか取得します<br>
	 * 国コードが取得できない場合は日本と判定します。<br>
	 * <br>
	 * @param context {@link Context}
	 * @return 日本の場合true、海外の場合false。
	 */
	public static boolean isDomestic(Context context) {

		// A null context is treated as Japan.
		if( null == context )
		{
			return true;
		}
		
		boolean isDomestic = true;

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager.getNetworkCountryIso();

		// An unavailable country code is treated as Japan, so only a known non-JP code returns
		// false.
		if (TextUtils.isEmpty(countryCode)) {
			return true;
		}

		// The comparison ignores case, so "jp" also matches.
		if (!COUNTRY_CODE_JAPAN.equals(countryCode.toUpperCase())) {
			isDomestic = false;
		}
		return isDomestic;
	}

	
	/**
	 * 
	 * 無線LANが有効になっているか判定
	 * @param context {@link Context}
	 * @return 有効の場合は true<br>
	 *         そうでない場合は false
	 */
	public static boolean isWifiConected(Context context) {

		if( null == context )
		{
			return false;
		}
		
		// Wi-Fi マネージャー
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// This reports whether the Wi-Fi radio is enabled, whether or not it is joined to a
		// network.
		if (wifiManager.isWifiEnabled()) {
			return true;
		} else {
			return false;
		}
	}

}
