/*
 * Asks the server, by GET, to check an auOne token at the base URL plus the auth-token path. It
 * overrides the header hook so that a token supplied in the parameters under "x-auone-token" is
 * sent in that header. It also turns on token refresh and the MAC-address parameter through
 * base-class hooks.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

// トークンチェック要求。
public class TelegramAuthToken extends TelegramGetMethod {
    

    //ヘッダのキー
    public static final String KEY_AUONE_TOKEN = "x-auone-token";

    public TelegramAuthToken(Context context, LogicParameter param) {
        super(context, param);
    }

    // HTTPのコネクト先のURLを取得します。
    @Override
    public String getHttpConnectUri(Context context) {

        String ret = context.getString(R.string.net_baseurl) + context.getString(R.string.net_AuthToken);

        return ret;
    }

    @Override
    protected Map<String,String> attachAuOneToken(Map<String,String>header){
        // The base headers are attached first, so the token put afterwards replaces any value the
        // base call left under the same key.
        super.attachAuOneToken(header);

        // 提示されたトークンで検証を行うため。
        String token = (String)param.get(KEY_AUONE_TOKEN);
        // A null or empty token leaves the header map exactly as the base call built it.
        if (!TextUtils.isEmpty(token)){
        	header.put(KEY_AUONE_TOKEN,token);
        }

        // Returns the same map it received, now changed, not a copy.
        return header;
    }
    
    // auoneトークン不正、期限切れの場合にリフレッシュトークンする
    @Override
    protected boolean isAuthRefreshRequest(){ return true; }

    // MACアドレスをパラメータに含める設定にする。
    @Override
    protected boolean needMacAddres() { return true; }

}
