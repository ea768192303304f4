/*
 * Builds the GET request for the video content list, sent to net_baseurl_initial followed by
 * net_getVideoContents. unlimited_flg, which is "1" or "0", goes through the single-value
 * parameter map. keyword goes through the array parameter map as a String[], so several keywords
 * can be sent under one name.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * 映像コンテンツ一覧取得コマンド
 */
public class TelegramGetVideoContents extends TelegramGetMethod {

    public static final String UNLIMITED_FLG_TRUE = "1";
    public static final String UNLIMITED_FLG_FALSE = "0";

    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_UNLIMITED_FLG = "unlimited_flg";

	public TelegramGetVideoContents(Context context,LogicParameter param) {
		super(context,param);
	}

    @Override
    public Map<String, String> getHttpRequestParam(
            Context context) throws CriticalException {
        Map<String, String> params = super.getHttpRequestParam(context);
        if(params!=null && param.containsKey(KEY_UNLIMITED_FLG)){
            params.put(KEY_UNLIMITED_FLG, (String)param.get(KEY_UNLIMITED_FLG));
        }
        return params;
    }

	@Override
	public Map<String, String[]> getHttpRequestParamArray(Context context) {
		Map<String, String[]> params = super.getHttpRequestParamArray(context);
		// キーワード
		if(params!=null && param.containsKey(KEY_KEYWORD)){
		    // Because of the String[] cast, a keyword stored as a plain String throws
		    // ClassCastException here, so callers must store an array.
		    params.put(KEY_KEYWORD, (String[]) param.get(KEY_KEYWORD)) ;
		}
		return params;
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(context.getString(R.string.net_baseurl_initial));
		buffer.append(context.getString(R.string.net_getVideoContents));
		return buffer.toString();
	}
}
