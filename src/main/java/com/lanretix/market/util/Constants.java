package com.lanretix.market.util;

/**
 * 画面間遷移やサービスの実行を行うための共通定数定義クラス
 *
 */
public class Constants {
	/** リクエストコード：詳細画面 */
	public static final int REQUEST_CODE_DETAIL = 2010;
	/** リクエストコード：アプリ一覧 */
	public static final int REQUEST_CODE_APPLICATION_LIST = 2020;
	/** リクエストコード：設定画面 */
	public static final int REQUEST_CODE_PREFERENCE = 2030;
	/** リクエストコード：マイダウンロード（一般） */
	public static final int REQUEST_CODE_MY_DOWNLOADS = 2040;
	/** リクエストコード：マイダウンロード（３７２） */
	public static final int REQUEST_CODE_MY_DOWNLOADS_372 = 2041;
	/** リクエストコード：Auサービスアプリ一覧 */
	public static final int REQUEST_CODE_SERVICES_APP = 2050;
	/** リクエストコード：トップ・おすすめ */
	public static final int REQUEST_CODE_TOP_AND_RECOMMENDS = 2060;
	/** リクエストコード：検索 */
	public static final int REQUEST_CODE_SEARCH = 2070;
	/** リクエストコード：パック案内画面 */
	public static final int REQUEST_CODE_PACK_APP_LIST = 2080;
	/** リクエストコード：ショートカットアプリ一覧 */
	public static final int REQUEST_CODE_SHORTCUT_APP_LIST = 2090;
	/** リクエストコード：セキュリティロック解除画面 */
	public static final int REQUEST_CODE_SCURITY_PW_MENU = 2100;
	/** リクエストコード：不具合報告 */
	public static final int REQUEST_CODE_BAD_REPORT = 2110;

}
