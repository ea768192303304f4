/*
 * Constants for the BU feature: member states for screen transitions, scope IDs,
 * registration-dialog outcomes, service names, flag codes and page URLs. Member states appear
 * twice, as ints (BU_FLG_*) and as strings (USER_*), with the same numbers 1, 2, 9 and 99, so a
 * comparison must use the form that matches the value's type. The page URLs are concatenated from
 * SERVER_URL.
 */
package com.lanretix.market.util;

/**
 * BUライト用経済圏アプリ動作定数定義クラス
 */
public class BuConstants {
	// 画面遷移値
	public static final int BU_FLG_MEMBER = 1; 			//会員の場合
	public static final int BU_FLG_PREMIUM_MEMBER = 2; 	//会員＋プレミアムの場合
	public static final int BU_FLG_NOT_MEMBER = 9; 		//未会員の場合
	public static final int BU_FLG_UNINSTALL = 99; 	//アプリ未インストールの場合
	// 適用範囲（IDの番号）
	public static final String BU_REGISTRATION_ID = "9900110000004";	// 登録/確認を促す範囲ID
	public static final String BU_REGISTRATION_MODE_AUTH = "2";					// 登録/確認を促す範囲ID（認証のみ）
	/**
	 * The two scope IDs differ only in their last digit: 4 for registration and 5 for the
	 * recommended page.
	 */
	public static final String BU_RECOMMENDED_ID = "9900110000005";			// お勧め紹介ページを表示を促す範囲ID
	// 登録促しダイアログの結果
	public static final int BU_REGISTRATION_SUCCESS = 1;	//登録した場合（未会員から会員へ）
	public static final int BU_REGISTRATION_FAIL = 2;		//登録失敗した場合（未会員の状態のまま）
	public static final int BU_REGISTRATION_CANCEL = 3;	//登録しなかった場合（未会員のまま）
	// 1年ルール対応
	public static final String BU_SERVICE_NAME	= "Ponta\u30d1\u30b9 \u30e9\u30a4\u30c8";
	public static final String PEMIUM_SERVICE_NAME	= "Ponta\u30d1\u30b9";
	public static final String INTERIM_REGISTRAION = "1";			//暫定登録した場合 1
	//法人判定対応
	public static final String USER_BU_MEMBER = "1";			//会員の場合 
	public static final String USER_BU_NOT_MEMBER = "9";			//未会員の場合 
	public static final String USER_BU_UNINSTALL = "99";			//アプリ未インストールの場合 
	public static final String USER_PREMIUM_MEMBER = "2"; 	//会員＋プレミアムの場合
	// ダイアログ表示
	public static final int NOT_DISPLAYED = 9;
	public static final int DISPLAYED = 1;
	// 会員機能対応
	public static final String BUNDLE = "1";
	// ライフログ同意フラグ
	public static final String LIFELOG_AGREE = "1";
	public static final String LIFELOG_DISAGREE = "9";
	// BUライト共通のURL
	public static final String SERVER_URL = "http://stage.example/";
	public static final String URL_PREFIX =  "http://stage.example/";
	public static final String LINK_SUPPORETED_DIALOG = "http://203.0.113.14/";
	public static final String ASET_URL = "file:///android_asset/";

	/**
	 * Concatenating two constants gives a compile-time constant that is inlined into the classes
	 * that use it, so a change to SERVER_URL reaches them only when they are recompiled.
	 */
	public static final String TERMS_CONDITION_URL = SERVER_URL + "termsConditions.html";
	public static final String LOG_ACQUISITION_URL = SERVER_URL + "logAcquisition.html";
	public static final String LOG_CANCEL_URL = SERVER_URL + "dialogLogCancelNotification.html";
	public static final String BU_RECOMMENDED_URL = SERVER_URL + "Recommended.html";

	
	// 重要なお知らせ
	public static final String IMPORTANT_INF_DISP_FLAG_NOT_YET = "9";			// 未表示
	public static final String IMPORTANT_INF_DISP_FLAG_DONE = "1";			// 表示済
	// ログ取得対応
	public static final String LINK_ID_TYPE_ONE = "1";
	public static final String LINK_ID_TYPE_TWO = "2";	
	public static final String CANCEL_ACCOUNT_FLAG_ON = "1"; // 送信済
	public static final String CANCEL_ACCOUNT_FLAG_OFF = "9";// 未送信
	public static final int BU_SERVER_CODE_UNEXPECTED_ERROR = -99;
	// otherType（APP_LOG_INFへ登録するCodeキー）
	public static final String APP_LOG_DISP_UNSHOWN = "9";	// アプリ利用ログ種別（会員登録ダイアログ 未表示 IDなし）→ 「BU_app_Log_dispF_9」
	public static final String IMPORTANT_INF_DISP_UNSHOWN = "9";	// 重要なお知らせ 未表示 → 「important_inf_dispF_9」
	// 提供対象・提供形態
	public static final String PROVIDE_TARGET_SINGLE = "2";	//2:単品販売
	public static final String PROVIDE_TARGET_BU = "1";	//1:Ponta
	public static final String PROVIDE_FORM_SINGLE = "1";	//1:単品販売
}
