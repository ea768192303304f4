/*
 * String codes for app fields that come from the server: delivery type, price type, download and
 * account flags, the My Apps tab and the provision form, plus two key names. AppInfoUtil parses
 * the same price and delivery fields into ints and switches on the raw numbers, not on these
 * constants.
 */
package com.lanretix.market.util;

public class AppInfoConstants {
	// プロバイダ用数値定義
	public static final String DELIVERY_TYPE_KDDI = "1"; // KDDIサーバの場合

	/**
	 * Price types 1 to 7 match the cases getAppPattern switches on; changing a value here does not
	 * change that switch.
	 */
	public static final String PRICE_TYPE_FREE						= "1";	// 無料
	public static final String PRICE_TYPE_CHARGE_ON_DOWNLOAD		= "2";	// ダウンロード時課金
	public static final String PRICE_TYPE_CHARGE_AFTER_DOWNLOAD	= "3";	// ダウンロード後課金
	public static final String PRICE_TYPE_MONTHLY					= "4";	// 繰り返し課金（月）
	public static final String PRICE_TYPE_PAC_CHARGE_ON_DOWNLOAD	= "5";	// pac_ダウンロード時課金
	public static final String PRICE_TYPE_PAC_CHARGE_AFTER			= "6";	// pac_繰り返し課金（月）
	public static final String PRICE_TYPE_POINT					= "7";	// ポイント

	public static final String DOWNLOAD_FLG_RETRY_OK = "1"; // 再ダウンロードOK

	/**
	 * These account-flag values, together with the price type and the download flag, are what
	 * getAppPattern passes to KStringUtil.isCharged.
	 */
	public static final String PAC_MONTHLY_ACCOUNT_FLG_MONTHLY_DONE = "1";		// 繰り返し課金済
	public static final String PAC_MONTHLY_ACCOUNT_FLG_PAC_DONE = "2";			// pac_課金済
	public static final String PAC_MONTHLY_ACCOUNT_FLG_PAC_MONTHLY_DONE = "3";	// pac_繰り返し課金済

	public static final String MYAPP_TAB_SMARTPASS = "1";	// マイアプリのタブ：スマートパス
	public static final String MYAPP_TAB_PURCHASE = "2";	// マイアプリのタブ：購入
	
	// キャリア情報：CatvCode
	public static final String KEY_CATV_CODE			= "catv_code";	// CatvCode
	
	// アプリケーション更新方法設定：アプリケーション インストールマネージャ
	public static final String APK_INSTALL_MANAGER = "APK_INSTALL_MANAGER";

	// 提供形態（収益分配）
	public static final String PROVIDE_FORM_SINGLE = "1";		// スマートパス
	/**
	 * PROVIDE_FORM_SINGLE is "1", the same value as BuConstants.PROVIDE_FORM_SINGLE.
	 */
	public static final String PROVIDE_FORM_BU = "2";			// タイアップ
	public static final String PROVIDE_FORM_COMMON = "3";		// スマートパス（タイアップ含む）
	

}
