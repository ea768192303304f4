/*
 * Collects the int result and status codes reported on the ALML side, plus three string keys.
 * Result codes use 0 for success and negative values for failures, grouped by range: -1 to -9
 * general, -10 to -14 joining, -20 to -28 items, -30 and -31 number lookup, -40 to -49 tokens and
 * IDs, -54 to -57, and -90 to -99 connection and internal errors. Among the result codes, -1, -2,
 * -40 and -41 are each used by two names. A receiver cannot tell such a pair apart by value, and a
 * Java switch cannot list both as case labels.
 */
package com.lanretix.market.alml.util;

/**
 *   ALML側専用の定数定義クラスです。
 */
public class ALMLConstants {

    /** ALML内のみ使用のキー */
    public static final String KEY_ERROR_CODE = "error_code";
    /**
     * Like KEY_ERROR_CODE above, these are plain string keys with distinct values, so the three
     * entries can sit in one key-value container without overwriting each other.
     */
    public static final String KEY_INTENT = "intent";
    public static final String KEY_ERROR_MESSAGE = "error_message";

    /**  マーケットのサービスが未起動状態/失敗の場合に返す定数です。*/
    public static final int ALML_MARKET_APP_NOTHING = -1;
    /**  サーバーエラーが発生した場合に返す定数です。 */
    public static final int ALML_SERVER_ERROR = -2;
    /**  サーバーがメンテナンス中の場合に返す定数です。 */
    public static final int ALML_SERVER_MAINTENANCE = -3;
    /** 認証サーバ接続ができない場合の定数です。 */
    public static final int ALML_AUTH_ERROR = -4;
    /** マーケットアプリ側がアップデート中の場合の定数です。*/
    public static final int ALML_UPDATING = -5;
    /**  マーケットアプリ側のアップデートが必須の場合に返す定数です。 */
    public static final int ALML_NEED_VERSION_UP = -6;

    /** ALML処理成功時の定数です。*/
    public static final int ALML_SUCCESS = 0;
    /** ALMLの不正アクセス時の定数です。 */
    public static final int ALML_ILLEGAL_ACCESS = -7;
    /** 必須項目が入力されなかった時の定数です。 */
    public static final int ALML_INPUT_ERROR = -8;
    /** キャプチャエラー */
    public static final int ALML_CAPTCHA_ERROR = -9;
    /** 接続ができない場合の定数です。 */
    public static final int ALML_CONNECT_ERROR = -1;
    /** 利用権限エラー */
    public static final int ALML_PERMISSION_ERROR = -2;

    /**  既に参加済の場合に返す定数です。*/
    public static final int ALML_ALREADY_JOINED = -11;
    /**  参加キャンセルの場合に返す定数です。*/
    public static final int ALML_JOIN_CANCEL = -10;
    /** 解約キャンセルの場合に返す定数です。 */
    public static final int ALML_RESIGN_CANCEL = -12;
    /** 未参加アカウントで購入/利用する場合に返す定数です。 */
    public static final int ALML_NOT_JOINED = -13;
    /** アプリケーションが未登録の場合に返す定数です。*/
    public static final int ALML_APPLI_NOT_REGISTERED = -14;
    /** 既に同一コンテンツを購入済の場合に返す定数です。*/
    public static final int ALML_ALREADY_BOUGHT = -21;
    /** 購入キャンセルの場合に返す定数です。 */
    public static final int ALML_ITEM_BUY_CANCEL = -20;
    /** 使用キャンセルの場合に返す定数です。 */
    public static final int ALML_ITEM_USE_CANCEL = -22;
    /** コンテンツ情報が更新されていない場合に返す定数です。 */
    public static final int ALML_ITEM_NOT_UPDATE = -23;
    /** コンテンツが未登録の場合に返す定数です。 */
    public static final int ALML_ITEM_NOT_REGISTERED = -24;
    /** 購入/利用しようとした商品の状態が無効な場合に返す定数です。 */
    public static final int ALML_ITEM_STATUS_INVALID = -25;
    /** コンテンツ情報の更新対象外の場合に返す定数です。 */
    public static final int ALML_ITEM_UPDATE_EXCLUDED = -26;
    /** コンテンツの設定対象外の場合に返す定数です。 */
    public static final int ALML_ITEM_SETTING_EXCLUDED = -27;
    /** 対象となる件数が指定件数と一致しなかった場合に返す定数です。*/
    public static final int ALML_ITEM_MISMATCH_COUNT = -28;
    /** EZ番号取得がキャンセルされた場合に返す定数です。*/
    public static final int ALML_EZNUMBER_GET_CANCEL = -30;
    /** EZ番号取得エラーの場合に返す定数です。*/
    public static final int ALML_EZNUMBER_GET_ERROR = -31;
    /** コンテンツ有効性： アイテムステータスがINVALIDの場合返す定数です。*/
    public static final int ALML_ITEM_INVALID = 9;
    /** コンテンツ有効性： アイテムステータス未設定の場合返す定数です。*/
    public static final int ALML_ITEM_UNSPECIFIED = 0;

    /**
     * ALML_ITEM_VALID completes the item-validity trio of 1 valid, 0 unspecified and 9 invalid.
     * These values are not ordered by meaning, so compare them for equality, not with < or >: 9 is
     * greater than 1 yet means invalid. The families that follow reuse the same small numbers with
     * other meanings. For example, 1 also means contracted, joined or license confirmed, and 9
     * also means contract state unknown. A value is therefore only meaningful next to the call
     * that returned it.
     */
    public static final int ALML_ITEM_VALID = 1;

    /** au回線契約状態が取得できなかった場合に返す定数です。 */
    public static final int ALML_AU_LINE_UNKNOWN_CONTRACT = 9;
    /** au回線契約している場合に返す定数です。 */
    public static final int ALML_AU_LINE_CONTRACTED = 1;
    /** au回線契約していない場合に返す定数です。 */
    public static final int ALML_AU_LINE_NONE_CONTRACT = 0;

    /** UQ回線契約している場合に返す定数です。 */
    public static final int ALML_UQ_LINE_CONTRACTED = 1;
    /** UQ回線契約していない場合に返す定数です。 */
    public static final int ALML_UQ_LINE_NONE_CONTRACT = 0;
    /** UQ回線契約状態が取得できなかった場合に返す定数です。 */
    public static final int ALML_UQ_LINE_UNKNOWN_CONTRACT = 9;

    /** APassに参加している場合に返す定数です。 */
    public static final int ALML_APASS_STATUS_JOINED = 1;

    /** APassに参加していない場合に返す定数です。*/
    public static final int ALML_APASS_STATUS_NOT_JOINED = 2;

    /** APass対象外のアプリの場合に返す定数です。*/
    public static final int ALML_APASS_STATUS_NOT_APASS_APPLI = 0;

    /** 取得エラーの場合に返す定数です。 */
    public static final int ALML_APASS_STATUS_ERROR = -1;

    /**  参加状態の場合に返す定数です。*/
    public static final int ALML_STATUS_JOINED = 1;

    /**  未参加状態の場合に返す定数です。 */
    public static final int ALML_STATUS_NOT_JOINED = 2;

    /** 対象外のアプリの場合に返す定数です。*/
    public static final int ALML_STATUS_NOT_ACCOUNT_APPLI = 0;

    /** 取得エラーの場合に返す定数です。  */
    public static final int ALML_STATUS_ERROR = -1;

    /** プレミアム会員状態の場合に返す定数です。  */
    public static final int ALML_PREMIUM_STATUS_JOINED = 1;

    /** プレミアム会員ではない場合に返す定数です。 */
    public static final int ALML_PREMIUM_STATUS_NOT_JOINED = 2;

    /** 取得エラーの場合に返す定数です。 */
    public static final int ALML_PREMIUM_STATUS_ERROR = -1;

    /** APass対象外のアプリの場合に返す定数です。 */
    public static final int ALML_LOG_STATUS_NOT_APASS_APPLI = 0;

    /** ライセンスを確認出来る場合に返す定数です。 */
    public static final int ALML_LOG_STATUS_LICENSE = 1;

    /** ライセンスを確認出来ない場合に返す定数です。 */
    public static final int ALML_LOG_STATUS_NOT_LICENSE = 2;

    /** 取得エラーの場合に返す定数です。 */
    public static final int ALML_LOG_STATUS_ERROR = -1;

    /** EZ番号未設定エラー */
    public static final int ALML_EZNO_NOT_SETUP = -45;
    /** EZ番号取得エラー */
    public static final int ALML_EZNO_GET_ERROR = -46;


    /** トークン未設定エラー au one */
    public static final int ALML_AUONE_TOKEN_NOT_SETUP = -40;
    /** トークン未設定エラー au */
    public static final int ALML_AU_TOKEN_NOT_SETUP = -40;
    /** トークン取得エラー au one */
    public static final int ALML_AUONE_TOKEN_GET_ERROR = -41;
    /** トークン取得エラー au */
    public static final int ALML_AU_TOKEN_GET_ERROR = -41;

    /** OpenID未設定エラー */
    public static final int ALML_OPENID_NOT_SETUP = -42;
    /** 認証トークン未設定エラー */
    public static final int ALML_AUTH_TOKEN_NOT_SETUP = -48;
    /** OpenID取得エラー */
    public static final int ALML_OPENID_GET_ERROR = -43;
    /** 認証トークン取得エラー */
    public static final int ALML_AUTH_TOKEN_GET_ERROR = -49;


    /**
     * These three codes carry no description here. Their values -54, -56 and -57 are not used by
     * any other constant in the class, so each identifies one case on its own, unlike the shared
     * -1, -2, -40 and -41.
     */
    public static final int ALML_AUONE_MARKET_NOT_INSTALLED = -54;
    public static final int ALML_PERMISSION_UNDEFINED = -56;
    public static final int ALML_CP_ERROR = -57;

    /** PC連携エラー */
    public static final int ALML_PC_RELATION_ERROR = -90;
    /** 利用限度額上限を越えている。 */
    public static final int ALML_OVER_CREDIT_LIMIT = -91;
    /** 非対応のAPIが利用されている。 */
    public static final int ALML_UNSUPPORTED_API = -92;
    /** au ID設定が利用できない。 */
    public static final int ALML_DISABLED_AUIDSETTING = -93;
    /** インターフェース実装が存在しない。 */
    public static final int ALML_INTERFACE_NOT_EXIST = -95;
    /** マーケットアプリとの接続が切断された */
    public static final int ALML_MARKET_APP_DISCONNECT = -98;
    /** ALML内の障害 */
    public static final int ALML_APPLICATION_ERROR = -99;
}
