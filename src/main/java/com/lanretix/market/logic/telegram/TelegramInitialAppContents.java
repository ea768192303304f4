/*
 * Builds the POST request for the initial recommended app information, sent to net_baseurl_initial
 * followed by net_initialAppContents. Every entry of the logic parameter becomes a body field,
 * with its value turned into text by toString(). Any IllegalArgumentException raised while
 * building the fields is rethrown as TelegramException.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * おすすめアプリ情報取得（初期）
 */
public class TelegramInitialAppContents extends TelegramPostMethod
{
    public static final String KEY_APPLICATION_ID = "application_id";

    public TelegramInitialAppContents(Context context,LogicParameter param)
    {
        super(context,param);
    }

    @Override
    public String getHttpConnectUri(Context context)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getString(R.string.net_baseurl_initial));
        buffer.append(context.getString(R.string.net_initialAppContents));
        return buffer.toString();
    }

    @Override
    public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> params) throws AppException
    {
        try {
            // パラメータを全てリクエストに設定する
            Set<String> set = this.param.keySet();
            Iterator<String> iterator = set.iterator();
            String key;
            String values;
            while (iterator.hasNext()){
                key = iterator.next();
                values = this.param.get(key).toString();
                params.add(new AbstractMap.SimpleEntry<String, String>(key, values));
            }
        } catch (IllegalArgumentException e) {
            throw new TelegramException();
        }
    }

}
