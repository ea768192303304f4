/*
 * Base class for GET telegrams. It fixes the method to GET and sends no body or extra headers.
 * Each call builds a fresh query map from device info followed by telegram info, and subclasses
 * extend it by overriding putTelegramInfo or adding to the returned map.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GETメソッドを用いる連絡に用いられる電文の基本クラス。<br>
 * POSTを用いる連絡はこのクラスを継承しないこと。
 */
public abstract class TelegramGetMethod extends TelegramBaseWithDeviceInfo
{
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param in_param
	 */
	public TelegramGetMethod(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public final HTTP_METHOD getHttpMethod() {
		return HTTP_METHOD.GET;
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		// A new ConcurrentHashMap is created per call, so additions never leak between requests;
		// it rejects null keys and values.
		Map<String, String> params = new ConcurrentHashMap<String, String>();
		putDeviceInfo(params);
		putTelegramInfo(params, context);
		return params;
	}

	@Override
	public String getHttpRequestBody(Context context) throws AppException {
		return null;
	}

	@Override
	public Map<String, String> getHttpRequestHeader(Context context) {
		return null;
	}

	@Override
	public Map<String, String[]> getHttpRequestParamArray(Context context) {
		return new ConcurrentHashMap<String, String[]>();
	}
}
