/*
 * Posts the request that lifts a pending account deletion. Every parameter entry is sent as a form
 * pair to the base URL plus the net_deleteAccountCompleteLock path. The request answers true to
 * the device-info hook, and chkResponse adds no check of its own on the reply.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * アカウント削除予約解除API
 */
public class TelegramDeleteAccountUnCompleteLock extends TelegramPostMethod {


    public TelegramDeleteAccountUnCompleteLock(Context context, LogicParameter logicParam) {
        super(context, logicParam);
    }

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_deleteAccountCompleteLock));
        return sb.toString();
    }

    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList) {
        // Each value goes through toString(), so a key mapped to null would throw here; the pairs
        // follow the map's iteration order.
        for (String key : param.keySet()) {
            String value = param.get(key).toString();

            dataList.add(new SimpleEntry<String, String>(key, value));
        }
    }

    @Override
    public void chkResponse(XRoot xml) throws AppException {

    }

    @Override
    protected boolean needDeviceInfo() {
        return true;
    }
}
