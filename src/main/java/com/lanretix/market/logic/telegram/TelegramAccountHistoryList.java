/*
 * Requests the account history list by POST to the base URL plus the path, both read from string
 * resources. It adds no body entries of its own. A response is accepted only if the base check
 * passes, a pacs element is present and every pac reports its required responses. It turns on the
 * base-class hooks for token refresh and device info.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XPac;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap;
import java.util.List;

public class TelegramAccountHistoryList extends TelegramPostMethod {

    public TelegramAccountHistoryList(Context context, LogicParameter param) {
        super(context, param);
        // Stores the given parameter in the inherited param field right after the super call.
        this.param = param;
    }

    /**
     * 取得した HTTP responce のチェック
     * @param xml 取得後の結果情報のxmlクラス
     * @throws AppException pac が無い、または必須レスポンスが欠けている場合
     */
    @Override
    public void chkResponse(XRoot xml) throws AppException {

        // The base-class check runs first, so its failures are reported before any pac is
        // inspected.
        super.chkResponse(xml);
        // A response without a pacs element fails at once with TelegramException.
        if(xml.pacs == null)
            throw new TelegramException();

        // 各pacのチェックをする
        for(XPac pac : xml.pacs.pacs){
            // One pac without its required responses rejects the whole response. An empty pac list
            // passes, because the loop never runs.
            if(!pac.hasMustResponce())
                throw new TelegramException();
        }
    }

    @Override
    public String getHttpConnectUri(Context context) {
        return new StringBuffer()
                .append(context.getString(R.string.net_baseurl))
                .append(context.getString(R.string.net_accountHistoryList))
                .toString();
    }

    /**
     * Left empty, so this telegram adds no body entries of its own.
     */
    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> entries)	throws AppException {
    }

    //auoneトークン不正、期限切れの場合にリフレッシュトークンする ON true:リフレッシュする false:リフレッシュなし
    @Override
    protected boolean isAuthRefreshRequest(){ return true; }

    // デバイス情報をパラメータに含める設定にする
    @Override
    protected boolean needDeviceInfo() { return true; }
}
