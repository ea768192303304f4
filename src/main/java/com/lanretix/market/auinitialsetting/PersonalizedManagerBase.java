/*
 * Base class for the personalized API managers. It defines the result codes that subclasses report
 * and declares sendError for them to implement. It also holds shared helpers that drop empty
 * keywords, turn null entries in response arrays into empty strings, and check a keyword against
 * the 64-character limit.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * マーケットアプリ パーソナライズAPI処理のベースクラス
 */
public abstract class PersonalizedManagerBase extends AuInitialSettingManagerBase {
    protected static final int KEYWORD_MAX_COUNT = 10;
    /**
     * checkLength uses this as an inclusive upper bound, so a 64-character string passes and a
     * 65-character one fails.
     */
    protected static final int KEYWORD_MAX_LENGTH = 64;

    /**
     * The numeric codes skip 6 to 8, so ERROR_UNKNOWN and ERROR_PERMISSION have ordinals that
     * differ from their codes; always send getResult(), not ordinal().
     */
    protected enum Result {
        SUCCESS(0),             // 成功
        ERROR_VERSIONUP(1),     // バージョンアップが必要
        ERROR_PARAM(2),         // 引数不正
        ERROR_NETWORK(3),       // ネットワークエラー
        ERROR_SERVER(4),        // サーバーエラー
        ERROR_AUTH(5),          // 端末が未認証のためエラー
        ERROR_UNKNOWN(9),       // その他のエラー
        ERROR_PERMISSION(10),   // パーミッションエラー
        ;

        private int result;

        private Result(int result) {
            this.result = result;
        }

        protected int getResult() {
            return result;
        }
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public PersonalizedManagerBase(Context context) {
        super(context);
    }

    /**
     * エラー結果を送信する。
     * @param result エラーコード
     */
    protected abstract void sendError(Result result);

    /**
     * 空のキーワードを取り除く。
     * @param keyword キーワード配列
     * @return 空のキーワードを除いた配列（引数がnullまたは空の場合はnull）
     */
    protected String[] clearingKeyWord(String[] keyword) {
        // A null or zero-length input returns null, but an input whose entries are all empty
        // returns an empty array, so callers must handle both.
        if ((keyword == null) || (keyword.length == 0)) {
            return null;
        }
        // Keeps the non-empty entries in their original order, e.g. {"a", "", null, "b"} gives
        // {"a", "b"}.
        ArrayList<String> keyWordList = new ArrayList<String>();
        for (String keyWord : keyword) {
            if (!TextUtils.isEmpty(keyWord)) {
                keyWordList.add(keyWord);
            }
        }
        return keyWordList.toArray(new String[keyWordList.size()]);
    }

    /**
     * レスポンス値空文字設定（配列）
     * @param src 配列値
     * @return 変換後の配列値
     */
    protected String[] getResponseArrayValue(String[] src) {
        // The array passed in is changed in place and the same reference is returned; null or
        // empty input comes back as it was.
        if ((src == null) || (src.length == 0)) {
            return src;
        }

        for (int i = 0; i < src.length; i++) {
            if (TextUtils.isEmpty(src[i])) {
                src[i] = "";
            }
        }
        return src;
    }

    /**
     * 文字列チェック
     * @param param チェック対象
     * @return true:制限文字数内 / false:エラー
     */
    protected boolean checkLength(String param) {
        // Null and "" count as invalid, so only lengths 1 to KEYWORD_MAX_LENGTH return true.
        if (TextUtils.isEmpty(param)) {
            return false;
        }
        return param.length() <= KEYWORD_MAX_LENGTH;
    }
}
