/*
 * Reports an application download as a GET request. Its query carries device info, the saved
 * application ID, time, referer and provide target, the current bu_flg and line info.
 * getHttpRequestParam builds a fresh map instead of extending the superclass one. attachAuone
 * replaces the inherited header logic with the saved ID and password from the parameters and sends
 * them only as a pair.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * このクラスは、アプリダウンロードカウント電文を処理するクラスです。
 */
public class TelegramSendDownloadCount extends TelegramGetMethod {

// ====================================================================
// member function

    /**
     * コンストラクタです。
     * @param context アプリケーションのコンテキスト
     * @param param	電文に必要なパラメータ
     */
    public TelegramSendDownloadCount(Context context, LogicParameter param) {
        super(context, param);
    }

// ====================================================================
// override method

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();

        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_sendDownloadCount));
        return sb.toString();
    }

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        // A new ConcurrentHashMap is used instead of super.getHttpRequestParam, so only the
        // entries added here are sent; since this map rejects nulls, every KEY_SAVE_* parameter
        // must be present and non-null.
        Map<String, String> map = new ConcurrentHashMap<String, String>();

        putDeviceInfo(map);

        map.put("application_id", (String)param.get("KEY_SAVE_APPID"));
  
        map.put("date", (String)param.get("KEY_SAVE_TIME"));
        
        map.put("referer", (String)param.get("KEY_SAVE_REFERERID"));
        
        map.put("provide_target", (String)param.get("KEY_SAVE_PROVIDE_TARGET"));
        
        String buFlag = DataManager.getInstance().getBuFlag();
        // A stored "99" is sent as "9", and any other value, for example "1", passes through
        // unchanged.
        map.put("bu_flg", buFlag.equals("99") ? "9" : buFlag);
        
        putLineInfoForGet(map, context);

        return map;
    }

    //***************************************************************
    // Override関数
    //***************************************************************

    /**
     * 保存済みのauone IDとパスワードがあればヘッダに設定します。<br>
     * @param headers ヘッダの<key, value>
     * @return ヘッダの<key, value>
     */
    protected Map<String, String> attachAuone(Map<String, String> headers) {
        String saveId = (String) param.get("KEY_SAVE_AUONEID");
        String saveAuPw = (String) param.get("KEY_SAVE_AUONEPW");
        // Both values are required; if either is missing, no x-auone header is added at all and
        // the superclass behaviour is not used as a fallback.
        if( saveId == null || saveAuPw == null ){
            return headers;
        }
        headers.put("x-auone-id", saveId);
        headers.put("x-auone-password", saveAuPw);

        return headers;
    }

}
