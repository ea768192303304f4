/*
 * Fetches the backup application list by POST, sending one "application_id[]" entry for each id
 * read from the parameters. A Boolean flag read in the constructor selects the endpoint: when it
 * is true, both the base URL and the path switch to the min-version pair. The base-class hooks for
 * token refresh, device info and MAC address are all turned on.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;

import java.util.AbstractMap;
import java.util.List;

/**
 * バックアップアプリリスト取得テレグラム
 */
public class TelegramBackupAppList extends TelegramPostMethod {
    public static final String KEY_IS_MIN_VERSION = "KEY_IS_MIN_VERSION";

    /**
     * アプリ配列
     */
    public static final String PARAM_APPLICATION_ID = "application_id[]";

    private static final String TAG = "TelegramBackupAppList";

    /**
     * Stays false unless the parameters carry KEY_IS_MIN_VERSION, so the normal endpoint is the
     * default.
     */
    private boolean mIsMinVersion = false;

    List<String> mAppIdList = null;

    public TelegramBackupAppList(Context context, LogicParameter param) {
        super(context, param);

        if(param.containsKey(KEY_IS_MIN_VERSION)){
            mIsMinVersion = (Boolean) param.get(KEY_IS_MIN_VERSION);
        }

        // This key, "KEY_APPLICATION_ID_LIST", is not the one TelegramAppRestoreDownloadList
        // reads. If it is absent the field is null, and the request is rejected when the body is
        // built.
        mAppIdList = (List<String>) param.get("KEY_APPLICATION_ID_LIST");
    }

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();

        // 最小バージョンは初期用のベースURL
        // 通常バージョンは通常のベースURL
        KLog.funcIn(TAG, "getHttpConnectUri: mIsMinVersion = " + mIsMinVersion);
        // The flag switches both parts of the URL together. When it is true the URL is
        // net_baseurl_initial plus net_backupAppListMinVersion. When it is false it is net_baseurl
        // plus net_backupAppList.
        if(mIsMinVersion){
            sb.append(context.getString(R.string.net_baseurl_initial));
            sb.append(context.getString(R.string.net_backupAppListMinVersion));
        }else{
            sb.append(context.getString(R.string.net_baseurl));
            sb.append(context.getString(R.string.net_backupAppList));
        }

        return sb.toString();
    }

    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> entries) throws AppException {

        // A missing list raises TelegramException. An empty list is allowed and adds nothing to
        // the body.
        if(mAppIdList == null){
            throw new TelegramException();
        }

        for(String appid : mAppIdList){
            // Adds one repeated-key entry per id, in list order and keeping duplicates.
            entries.add(new AbstractMap.SimpleEntry<String, String>(PARAM_APPLICATION_ID, appid));
        }

    }

    @Override
    protected boolean isAuthRefreshRequest(){
        // Returning true turns on the base class's token-refresh handling for this request.
        return true;
    }

    @Override
    protected boolean needDeviceInfo() {
        return true;
    }

    // MACアドレスをパラメータに含める設定にする。
    @Override
    protected boolean needMacAddres() {
        // Together with needDeviceInfo, this asks the base class to add the MAC address to the
        // request parameters.
        return true;
    }
}
