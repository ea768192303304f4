/*
 * Reads a stored ID and password from a security data content provider, each from its own URI.
 * Each lookup takes the value column of the first row, and both must be present for a result.
 */
package com.lanretix.market.login;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * au ID やパスワードにアクセスするためのクラスです。
 */
public class OldAstAccessor {

    private static final String BASE_URI =
            "content://com.lanretix.android.providers.securitydata.SecurityDataProvider/";
    private static final String AU_ID = "auoneid";
    private static final String AU_PW = "auoneid_passwd";
    private static final String KEY_VALUE = "value";

    private static final Uri AUID_URI = Uri.parse(BASE_URI + AU_ID);
    private static final Uri AUPW_URI = Uri.parse(BASE_URI + AU_PW);

    private Context mContext = null;

    /**
     * コンストラクタ
     *
     * @param context アプリケーションコンテキスト
     */
    public OldAstAccessor(final Context context) {
        mContext = context;
    }

    /**
     * セキュリティデータプロバイダから、ユーザIDとパスワードを取得します。
     *
     * @return ID/PWを含んだオブジェクト。存在しない場合はnull
     */
    public IdPw getIdPw() {
        // Both lookups always run; a missing ID or password yields null rather than a half-filled
        // IdPw.
        String userId = query(AUID_URI);
        String password = query(AUPW_URI);

        if (userId == null || password == null) {
            return null;
        }

        return new IdPw(userId, password);
    }

    /**
     * 内容プロバイダへ問い合わせを行います。
     */
    private String query(final Uri uri) {
        // Returns null when the provider gives no cursor, has no value column or has no rows. The
        // finally block closes any cursor obtained, on every return path.
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null) {
                return null;
            }

            int index = cursor.getColumnIndex(KEY_VALUE);
            if (index < 0 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
