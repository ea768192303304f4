/*
 * Holds the shared POST behaviour for telegrams: it fixes the HTTP method to POST and assembles
 * the request body as a URL-encoded form string. getHttpRequestBody first collects device info
 * through putDeviceInfo, then lets the subclass append its own pairs through
 * putHttpRequestBodyParams, logs the combined list and encodes it with Uri.Builder. URL query
 * parameters are built separately by getHttpRequestParam, which adds telegram info and the device
 * model. Subclasses supply the connect URI and the body callback.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * このクラスは、HTTPのPOSTメソッドの共通実装部分を持つ抽象クラスです。
 * <p>
 * 具象クラスとなるサブクラスは、POSTの追加パラメータ、接続URIを処理する責を負います。
 * @attention
 * 本クラスは、下位サブクラス実装部からの以下のメソッド・コールバックを要求します (詳細は参照してください)<br>
 * @see TelegramPostMethod#putHttpRequestBodyParams
 */
public abstract class TelegramPostMethod extends TelegramBaseWithDeviceInfo {

// ====================================================================
// member function

    /**
     * コンストラクタです。<br>
     * @param context アプリケーションのコンテキスト
     * @param param	電文に必要なパラメータ
     */
	public TelegramPostMethod(Context context, LogicParameter param) {
        super(context, param);
	}

// ====================================================================
// override method

    @Override
    final public TelegramCore.HTTP_METHOD getHttpMethod() {
        return TelegramCore.HTTP_METHOD.POST;
    }

    @Override
    final public String getHttpRequestBody(Context context) throws AppException {
        ArrayList<SimpleEntry<String, String>> params = new ArrayList<SimpleEntry<String,String>>();
        Uri.Builder builder = new Uri.Builder();
        
        Map<String, String> devInfoMap = new HashMap<String, String>();
        // Device info is collected first, so its pairs come before the subclass pairs in the
        // encoded body; the HashMap gives no defined order among the device keys themselves.
        putDeviceInfo(devInfoMap);
        for ( String key : devInfoMap.keySet() ){
            String value = devInfoMap.get(key);
            params.add(new SimpleEntry<String, String>(key, value));
        }
        
        // An AppException thrown by the subclass here propagates out of getHttpRequestBody before
        // anything is logged or encoded.
        putHttpRequestBodyParams(params);
        setLogParamBody(params);
        
        // An empty list returns null rather than "", which happens only when neither device info
        // nor the subclass added a pair.
        if ( params.isEmpty() ){
            return null;
        }
        
        // Duplicate keys stay as separate pairs, which lets subclasses send array-style fields
        // such as "application_id[]" several times.
        for ( SimpleEntry<String, String> param : params) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }

        // getEncodedQuery joins the percent-encoded pairs with '&'; for example [(a,1),(b,"x y")]
        // becomes "a=1&b=x%20y".
        return builder.build().getEncodedQuery();
    }

    /**
     * HTTP POSTリクエストのボディにパラメータを設定するためのコールバックです。<br>
     * パラメータがない場合は、リストを設定しないでください。<br>
     * <br>
     * @param params ボディを構成する具体的な<key,value>ペア
     */
    abstract public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> params) throws AppException;

	@Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        // ConcurrentHashMap rejects null keys and values, so every value put into this map, here
        // or by a subclass extending it, must be non-null.
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        putTelegramInfo(map, context);
        map.put("model", Build.MODEL);
        return map;
    }

	@Override
    public Map<String, String[]> getHttpRequestParamArray(Context context) {
        // POST telegrams send no array-valued query parameters.
        return null;
    }

	@Override
    public Map<String, String> getHttpRequestHeader(Context context) {
    	return null;
    }
}
