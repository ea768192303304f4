/*
 * Enumerates the numeric result codes reported to the JavaScript side; each constant carries one
 * integer, available as an int or as its decimal string. A static lookup table built from all
 * constants lets isFatalError map a raw integer back to a constant, and only UNKNOWN, code 2899,
 * counts as fatal.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import java.util.HashMap;
import java.util.Map;

public enum NativeAPIRequestJsResultCode {
    // good
    /**
     * 2800 : 成功
     */
    SUCCESS(2800),
    /**
     * 2810 : キャンセル(ユーザー操作)
     */
    CANCEL_ERROR(2810),
    /**
     * 2820 : 通信エラー(モバイルネットワークなし)
     */
    MOBILE_NETWORK_NOT_FOUND(2820),
    /**
     * 2880 : 表示メッセージ付きエラー
     */
    GET_CHANGE_WOW_INFO_ERROR(2880),
    /**
     * 2881 : 表示メッセージ付きエラー（バーコードのロードエラー）
     */
    LOAD_BARCODE_ERROR(2881),
    /**
     * 2882 : 表示メッセージ付きエラー（指定したURLにログインできない場合）
     */
    OPEN_URL_WITH_LOGIN_ERROR(2882),
    /**
     * 2811 : au ID未設定エラー
     */
    PASSWORD_UNSETTING(2811),
    /**
     * 2830 : 端末を契約者法人に紐づけるAPIが失敗した場合のコード
     */
    LINK_ID_TO_CONTRACT(2830),
    /**
     * 2850 : Runtime permission エラー（SMS送信関連）
     */
    RUNTIME_PERMISSION_ERROR(2850),
    /**
     * 2851 : Runtime permission エラー（「拒否」をおした場合）
     */
    RUNTIME_PERMISSION_DENY(2851),
    /**
     * 2852 : Runtime permission エラー（「今後表示しない」をおした場合）
     */
    RUNTIME_PERMISSION_DENY_DO_NOT_ASK_AGAIN(2852),
    /**
     * 2883 : SMS送信エラー
     */
    SENDING_SMS_ERROR(2883),
    /**
     * 2884 : SMS受信エラー
     */
    SMS_RECEIVING_ERROR(2884),
    /**
     * SMS受信待ちのタイムアウトエラー
     */
    SMS_RECEIVING_TIMEOUT_ERROR(2885),
    MANUAL_LOGIN_FOR_CONFIRM_PASSWORD(2897),
    /**
     * 3017 : IMSI/MDN 取得失敗
     */
    COULD_NOT_GET_IMSI_MDN(3017),
    /**
     * 3052 : au ID 認証ロック
     */
    AU_ID_AUTHENTICATION_LOCKED(3052),
    /**
     * 3316 : au IDの登録が必要
     */
    REQUEST_AU_ID_REGISTRATION(3316),
    /**
     * 2901 : ネイティブライセンス未許諾時のエラー
     */
    NOT_PPM_AGREEMENT(2901),
    // bad
    /**
     * 2899 : それ以外の失敗
     */
    UNKNOWN(2899);

    /**
     * Filled in the static initializer of an anonymous HashMap subclass; an enum's static fields
     * initialize after its constants, so values() already holds every constant here. If two
     * constants shared a code, the one declared later would win.
     */
    private static final Map<Integer, NativeAPIRequestJsResultCode> codeToEnum =
            new HashMap<Integer, NativeAPIRequestJsResultCode>() {{
                for (NativeAPIRequestJsResultCode enumVar : NativeAPIRequestJsResultCode.values()) {
                    put(enumVar.getCode(), enumVar);
                }
            }};

    private final int mCode;

    NativeAPIRequestJsResultCode(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public String getStringCode() {
        return String.valueOf(mCode);
    }

    /**
     * An integer with no matching constant returns false, as does every constant except UNKNOWN;
     * for example 2800 and 9999 both give false, and 2899 gives true.
     */
    public static boolean isFatalError(int code) {
        NativeAPIRequestJsResultCode result = codeToEnum.get(code);
        if (result != null) {
            return result.equals(UNKNOWN);
        }

        return false;
    }
}
