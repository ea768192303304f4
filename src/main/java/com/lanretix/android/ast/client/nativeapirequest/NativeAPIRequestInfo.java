/*
 * Holds the named parameters of a native API request as a map from key to an entry that keeps both
 * a current value and a default. The constructor seeds a fixed set of keys, storing boolean flags
 * as the strings "true" or "false" and taking a few values from the device or the app. Callers
 * then read and write by key through getInfo, getInfoArray and the setInfo overloads. clear and
 * clearAll put values back to their defaults, while addInfo and removeInfo change which keys
 * exist; every accessor calls through the result of get, so a key must be present before it is
 * read or set.
 */
package com.lanretix.android.ast.client.nativeapirequest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.lanretix.android.ast.client.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAPIRequestInfo {
    /**
     * Keys are unique, so putting an existing key replaces its whole entry; iteration follows
     * HashMap order, not the order of insertion.
     */
    private final Map<String, RequestInfo> mRequestInfo = new HashMap<>();

    public NativeAPIRequestInfo(Context context) {
        init(context);
    }

    /**
     * Each entry's constructor argument becomes both its value and its default, so clear later
     * returns to exactly these seeds; for example "isLogin" starts and resets to "true", and
     * entries built with no argument reset to the empty string.
     */
    private void init(Context context) {
        mRequestInfo.put("action", new RequestInfo());
        mRequestInfo.put("via", new RequestInfo());
        mRequestInfo.put("app", new RequestInfo());
        mRequestInfo.put("id", new RequestInfo());
        mRequestInfo.put("mdn", new RequestInfo());
        mRequestInfo.put("loginProcess", new RequestInfo());
        mRequestInfo.put("isInstantLogin", new RequestInfo(false));
        mRequestInfo.put("isWifi", new RequestInfo(false));
        mRequestInfo.put("errorcode", new RequestInfo());
        mRequestInfo.put("captchaURL", new RequestInfo());
        mRequestInfo.put("URL", new RequestInfo());
        mRequestInfo.put("secretQuestions", new RequestInfo());
        mRequestInfo.put("settingType", new RequestInfo());
        mRequestInfo.put("isLogin", new RequestInfo(true));
        mRequestInfo.put("isSetAuID", new RequestInfo(false));
        mRequestInfo.put("libver", new RequestInfo());
        mRequestInfo.put("device", new RequestInfo("Android"));
        mRequestInfo.put("viaparam", new RequestInfo());
        mRequestInfo.put("appid", new RequestInfo());
        // Read once at construction; the entry keeps this OS release string until it is set again.
        mRequestInfo.put("osver", new RequestInfo(Build.VERSION.RELEASE));
        mRequestInfo.put("isDualSim", new RequestInfo(false));
        mRequestInfo.put("isAgreement", new RequestInfo(false));
        // Resolved once from the context here; a null context gives an empty label.
        mRequestInfo.put("appLabel", new RequestInfo(getAppLabel(context)));
        mRequestInfo.put("isFromChild", new RequestInfo(false));
        mRequestInfo.put("packageName", new RequestInfo());
        mRequestInfo.put("customerEmail", new RequestInfo());
        mRequestInfo.put("pageID", new RequestInfo());
        mRequestInfo.put("code", new RequestInfo());
        mRequestInfo.put("message", new RequestInfo());
        mRequestInfo.put("referer", new RequestInfo());
        mRequestInfo.put("cntrctKbn", new RequestInfo());
        mRequestInfo.put("loginableaddr", new RequestInfo());
        mRequestInfo.put("hasSMSPermission", new RequestInfo(false));
        mRequestInfo.put("sendSmsType", new RequestInfo("byUser"));
        mRequestInfo.put("isRegistrationID", new RequestInfo(true));
        mRequestInfo.put("nickname", new RequestInfo());
        mRequestInfo.put("birthday", new RequestInfo());
        mRequestInfo.put("mdnMain", new RequestInfo());
        mRequestInfo.put("ezmailaddr", new RequestInfo());
        mRequestInfo.put("mdnNormal", new RequestInfo());
        mRequestInfo.put("emailaddr", new RequestInfo());
    }

    /**
     * すべてのキー項目を配列で取得
     *
     * @return キー項目(配列)
     */
    public String[] getKeyAll() {
        // Copies the keys into a new array whose order follows HashMap iteration, not the order
        // init used.
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, RequestInfo> entry : mRequestInfo.entrySet()) {
            keys.add(entry.getKey());
        }
        return keys.toArray(new String[0]);
    }

    /**
     * A null key is ignored, but a key missing from the map makes get return null and the call to
     * clear throws NullPointerException.
     */
    void clear(final String key) {
        if (key == null) {
            return;
        }

        RequestInfo request = mRequestInfo.get(key);
        request.clear();
    }

    void clearAll() {
        for (RequestInfo request : mRequestInfo.values()) {
            request.clear();
        }
    }

    /**
     * Replaces any existing entry rather than updating it, so the new value also becomes the
     * default that clear restores and any array value on the old entry is dropped; a null key or
     * value leaves the map unchanged.
     */
    void addInfo(final String key, final String value) {
        if (key == null || value == null) {
            return;
        }

        mRequestInfo.put(key, new RequestInfo(value));
    }

    /**
     * After removal, getInfo, setInfo and clear on that key throw NullPointerException until
     * addInfo puts it back.
     */
    void removeInfo(final String key) {
        if (key == null) {
            return;
        }

        mRequestInfo.remove(key);
    }

    private String getAppLabel(Context context) {
        if (context == null) {
            return "";
        }

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    // ------------------------------------------------------------
    // private class
    // ------------------------------------------------------------

    /**
     * aSIC外部情報の管理クラス.
     */
    private class RequestInfo {
        /**
         * Each constructor fills either the single-value pair or the array pair and sets the other
         * pair to null.
         */
        private String mDefault; // デフォルトの値
        private String mValue;   // 値（単数）
        private String[] mDefaults;   // デフォルトの値（複数）
        private String[] mValues;   // 値（複数）

        // 空のデータを設定
        RequestInfo() {
            mDefault = "";
            mValue = "";
            mDefaults = null;
            mValues = null;
        }

        /**
         * The flag is stored in its string form, so true becomes "true" for both value and
         * default.
         */
        RequestInfo(final boolean isError) {
            mDefault = String.valueOf(isError);
            mValue = String.valueOf(isError);
            mDefaults = null;
            mValues = null;
        }

        // initalValueを設定し、初期値にも保存
        RequestInfo(final String initalValue) {
            mDefault = initalValue;
            mValue = initalValue;
            mDefaults = null;
            mValues = null;
        }

        // initalValuesを設定し、初期値にも保存
        RequestInfo(final String[] initalValues) {
            // Value and default refer to the same array object, so changing its elements through
            // getValues also changes what clear restores.
            mDefault = null;
            mValue = null;
            mDefaults = initalValues;
            mValues = initalValues;
        }

        // 内容を初期化
        void clear() {
            mValue = mDefault;
            mValues = mDefaults;
        }

        // 値取得
        public String getValue() {
            return mValue;
        }

        // 値設定
        public void setValue(String mValue) {
            this.mValue = mValue;
        }

        // 値取得
        public String[] getValues() {
            return mValues;
        }

        // 値設定
        public void setValues(String[] mValues) {
            this.mValues = mValues;
        }
    }

    // パラメータセット
    public void setInfo(final String key, final boolean value) {
        // Stores "true" or "false" without touching the default, so clear undoes it; an absent key
        // throws NullPointerException.
        mRequestInfo.get(key).setValue(String.valueOf(value));
    }

    // パラメータセット
    public void setInfo(final String key, final String value) {
        mRequestInfo.get(key).setValue(value);
    }

    // パラメータ取得
    public String getInfo(final String key) {
        return mRequestInfo.get(key).getValue();
    }

    // パラメータセット
    public void setInfo(final String key, final String[] values) {
        // For an entry created with a single value the array default is null, so clear sets the
        // array back to null.
        mRequestInfo.get(key).setValues(values);
    }

    // パラメータ取得
    public String[] getInfoArray(final String key) {
        return mRequestInfo.get(key).getValues();
    }

    /**
     * Logs every key's single value first, then, after a separator line, each non-empty array
     * value element by element as key[0], key[1] and so on.
     */
    void printParams() {
        for (Map.Entry<String, RequestInfo> entry : mRequestInfo.entrySet()) {
            LogUtil.d("#debug#", "NativeAPIRequestInfo.printMember()     #-- " + entry.getKey() + " = " + entry.getValue().mValue);
        }

        LogUtil.d("#debug#", "NativeAPIRequestInfo.printMember() ---------------------------");
        for (Map.Entry<String, RequestInfo> entry : mRequestInfo.entrySet()) {
            if (entry.getValue().getValues() != null && entry.getValue().getValues().length > 0) {
                LogUtil.d("#debug#", "NativeAPIRequestInfo.printMember()     #-- " + entry.getKey());
                int iVal = 0;
                for (String str : entry.getValue().getValues()) {

                    LogUtil.d("#debug#", "NativeAPIRequestInfo.printMember()        #-- " + entry.getKey() + "[" + iVal + "] = " + str);
                    iVal++;
                }
            }
        }

    }
}
