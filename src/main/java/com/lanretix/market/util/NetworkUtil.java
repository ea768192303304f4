/*
 * Classifies the current data connection using ConnectivityManager's active network and its
 * NetworkCapabilities. isWifiPrompting combines isNetWorkConnected and checkNetWorkType to report
 * cellular without Wi-Fi. getTelegramLine maps the active transport to a one-character line code
 * and writes a reason into the caller's log map when there is no connection or the transport is
 * unmatched. For cellular it gets the radio type from ApiDifferencesUtil and uses
 * isAvailableVersion to decide whether that type is used. The instance methods keep no state
 * between calls.
 */
package com.lanretix.market.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanretix.market.exception.RuntimePermissionException;

import java.util.Map;

public class NetworkUtil {
	public static final String TAG = "NetworkUtil";
	
	// auWi-Fiアプリ対応
	// Wi-Fi傾向判断バージョン (~4.0)
	public static final String NETWORK_JUDGE_VERSION = "4.0";
	

	// auWi-Fiアプリ対応
	/** 未接続 */
	public static final String TELEGRAM_LINE_OTHER = "0";
	/** 3G */
	public static final String TELEGRAM_LINE_3G = "1";
	/** LTE */
	public static final String TELEGRAM_LINE_LTE = "2";
	/** 無線LAN */
	public static final String TELEGRAM_LINE_WIFI = "3";
	/** WIMAX */
	public static final String TELEGRAM_LINE_WIMAX = "4";
	/** 有線 */
	public static final String TELEGRAM_LINE_WIRED_ETHERNET = "5";
	/** VPN */
	public static final String TELEGRAM_LINE_VPN = "6";
	/** 5G */
	public static final String TELEGRAM_LINE_5G = "7";
	/** 判別不能 */
	public static final String TELEGRAM_LINE_UNKNOWN = "9";
	
	
	/** 未接続 */
	public static final String NO_EXIST_REASON_DISCONNECT = "未接続";
	/** 判別不能 */
	public static final String NO_EXIST_REASON_UNKNOWN_NETWORK = "APIからの不明なネットワーク情報を取得　";
	
	// auWi-Fiアプリ対応
	/** apkバージョン定義 */
	public static final long AU_WIFI_TOOL_VERSION_CODE = 4000000;
	/** 接続ツールパッケージ名 */
	public static final String AU_WIFI_PACKAGENAME = "com.lanretix.android.au_wifi_connect";
	/** 不説ツールアクティビティ名（WiFi設定用） */
	public static final String AU_WIFI_CLASSNAME_START = "jp.co.netvision.WifiConnect.WifiConnectManual";
	/** 不説ツールアクティビティ名（接続用） */
	public static final String AU_WIFI_CLASSNAME_CONNECT = "jp.co.netvision.WifiConnect.WifiConnectSet";
	
	/**
	 * WiFi接続促し判定
	 * @param context
	 * @return <li><code>true</code>...促しが必要<br>
	 * 					キャリアネットワーク接続かつWiFiが接続されていない＝促し実施
	 * 		   <li><code>false</code>...促し不要<br>
	 * 					上記以外
	 */
	public boolean isWifiPrompting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// キャリアネットワーク接続かつWiFiが接続されていない
		if (isNetWorkConnected(context)
				&& checkNetWorkType(context, NetworkCapabilities.TRANSPORT_CELLULAR)
				&& !checkNetWorkType(context, NetworkCapabilities.TRANSPORT_WIFI)) {
			return true;
		}
		return false;
	}

	/**
	 * 指定したネットワーク種別でデータ通信可能な情報が
	 * アクティブなコネクションとして存在するかの判定
	 * 
	 * @param context
	 * @param type
	 *            ネットワーク種別<br>
	 *            TRANSPORT_CELLULAR, TRANSPORT_WIFI 等
	 * @return <li><code>true</code>...アクティブなコネクションが存在する場合<br>
	 *         <li><code>false</code>...アクティブなコネクションが存在しない場合
	 */
	public boolean checkNetWorkType(Context context, int type) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// When there are no capabilities for the active network, the overload returns false.
		NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return checkNetWorkType(nc, type);
	}
	
	/**
	 * Lets a caller test several transports against capabilities it has already fetched.
	 */
	public boolean checkNetWorkType(NetworkCapabilities nc, int type) {
		if (nc == null)
			return false;

		return nc.hasTransport(type);
	}

	/**
	 * ネットワークに接続済であるかの判定<br>
	 * 
	 * @param context
	 * @return <li><code>true</code>...アクティブなコネクションが存在する場合<br>
	 *         <li><code>false</code>...アクティブなコネクションが存在しない場合
	 */
	public boolean isNetWorkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
		return isNetWorkConnected(nc);
	}
	
	/**
	 * Connected here means only that the active network has capabilities. No internet or validated
	 * capability is checked.
	 */
	public boolean isNetWorkConnected(NetworkCapabilities nc) {
		if (nc == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * ネットワーク回線種別を電文で使用される値で取得する<br>
	 * <li>"0"(その他).....未接続、または定義にない回線<br>
	 * <li>"1"(3G).........3G接続<br>
	 * <li>"2"(LTE).........LTE接続<br>
	 * <li>"3"(無線LAN).....無線LAN接続<br>
	 * <li>"4"(WIMAX).......WIMAX接続<br>
	 * <li>"5"(有線).......有線LAN接続<br>
	 * <li>"6"(VPN).......VPN接続<br>
	 * <li>"7"(5G).......5G接続<br>
	 * <li>"9"(判別不能).......ネットワークの判定に失敗<br>
	 * @param context
	 * @return　ネットワーク回線種別
	 */
	public String getTelegramLine(Context context, Map<String, String> logParam) {
		KLog.d(TAG, "getTelegramLine start");
		String telegramLine = TELEGRAM_LINE_OTHER;
		// A null context returns "0" without writing anything to logParam.
		if (context == null) {
			return telegramLine;
		}
		
		// コネクションマネージャーの取得
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 現在のデータ通信用ネットワークの取得
		Network network = cm.getActiveNetwork();
		NetworkCapabilities nc = cm.getNetworkCapabilities(network);
		// The legacy NetworkInfo is read only for the WiMAX fallback further down.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// 接続チェック
		if (nc == null) {
			KLog.d(TAG, "not connect");
			// オペレーションロガー用回線種別文字列をセット
			logParam.put("line", NO_EXIST_REASON_DISCONNECT);
			return telegramLine;
		} else {
			boolean isMobileConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
			boolean isWifiConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
			boolean isEthernetConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
			boolean isVpnConnected = nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
			KLog.d(TAG, "mobile:" + isMobileConnected);
			KLog.d(TAG, "wifi:" + isWifiConnected);
			KLog.d(TAG, "ethernet:" + isEthernetConnected);
			KLog.d(TAG, "connect");
			
			// The order sets priority: cellular, then Wi-Fi, Ethernet, VPN, and last WiMAX. For
			// example, a VPN over Wi-Fi has both transports and reports "3", not "6".
			if(isMobileConnected) {
				// 電話口のNetworkTypeを取得し、Androidのバージョンが4.0以上の場合のみ回線種別の判定に使用する
				TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = 0;
				try {
					networkType = ApiDifferencesUtil.getNetworkType(context, tm);
				} catch (RuntimePermissionException e) {
					// A permission failure returns "9" at once and skips the end log.
					return TELEGRAM_LINE_UNKNOWN;
				}
				
				// The release string decides whether the radio type is used. "4.4.2" is read as
				// 4.4, which is at least 4.0, so the type is checked. "2.3.7" is read as 2.3,
				// which falls below, so the result is "3G" regardless of type.
				if (isAvailableVersion(Build.VERSION.RELEASE,NETWORK_JUDGE_VERSION)) {

					// NR gives "7" and LTE gives "2". Any other radio type, including 0, gives
					// "1".
					if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
						// 5Gに対応
						telegramLine = TELEGRAM_LINE_5G;
						KLog.d(TAG, "TELEGRAM_LINE_5G");
						KLog.d(TAG, " TelephonyManager Code :" + networkType);
					} else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
						// LTEの場合.
						telegramLine = TELEGRAM_LINE_LTE;
						KLog.d(TAG, "TELEGRAM_LINE_LTE");
						KLog.d(TAG, " TelephonyManager Code :" + networkType);
					} else {
						// LTE以外の場合.
						telegramLine = TELEGRAM_LINE_3G;
						KLog.d(TAG, "TELEGRAM_LINE_3G");
						KLog.d(TAG, " TelephonyManager Code :" + networkType);
					}
				} else {
					// 4.0未満の場合.
					telegramLine = TELEGRAM_LINE_3G;
					KLog.d(TAG, "TELEGRAM_LINE_3G FOR UNKNOWN");
					KLog.d(TAG, " TelephonyManager Code :" + networkType);
				}
			}else if(isWifiConnected) {
				telegramLine = TELEGRAM_LINE_WIFI;
			}else if(isEthernetConnected) {
				telegramLine = TELEGRAM_LINE_WIRED_ETHERNET;
			}else if(isVpnConnected) {
				telegramLine = TELEGRAM_LINE_VPN;
			}else if(ni != null && ConnectivityManager.TYPE_WIMAX == ni.getType()) {
				// 【補足】
				// NetworkCapabilities には明示的なWimaxタイプが用意されていないため
				// 古い判定方式の結果も併用する

				telegramLine = TELEGRAM_LINE_WIMAX;
			}else{
				// No matching transport yields "0", not "9". The unknown-network reason is logged,
				// and the method returns early, skipping the end log.
				telegramLine = TELEGRAM_LINE_OTHER;
				KLog.e(TAG, "UNKOWN NETWORK ERROR");
				logParam.put("line", NO_EXIST_REASON_UNKNOWN_NETWORK);
				return telegramLine;
			}
		}
		KLog.d(TAG, "getTelegramLine end");
		return telegramLine;
	}
	
	/**
	 * 指定したバージョンがwi-fiアプリの対象かどうか
	 * @param deviceVersion 端末のバージョン
	 * @param targetVersion 基準のバージョン
	 * @return
	 */
	public boolean isAvailableVersion(String deviceVersion, String targetVersion) {
		// A release string that KStringUtil does not accept as parsable is treated as meeting the
		// threshold.
		if(!KStringUtil.isOsVersionParsableDoubleFormat(deviceVersion)) {
			return true;
		}
		// Only the first three characters are parsed, so "4.4.2" becomes 4.4 and "4.0.3" becomes
		// 4.0, which passes the >= comparison.
		double deviceVersionNum = Double.parseDouble(deviceVersion.substring(0, 3));
		return (deviceVersionNum >= Double.parseDouble(targetVersion)) ? true : false;

	}
}
