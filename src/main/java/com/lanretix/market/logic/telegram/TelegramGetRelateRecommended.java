/*
 * Builds the GET request for recommended apps related to one application. The caller's
 * KEY_APPLICATION_ID value is sent as application_id alongside the parent's device and telegram
 * fields. The URI is the base URL resource plus the related-recommend path, and the reply only
 * needs an <applications> element.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 
 * 関連おすすめアプリ一覧取得電文
 */
public class TelegramGetRelateRecommended extends TelegramGetMethod {
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param in_param
	 */
	public TelegramGetRelateRecommended(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException {
		// <applications>が存在しない場合はエラー
		if (xml.applications == null) {
			throw new TelegramException();
		}
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(context.getString(R.string.net_baseurl))
				.append(context.getString(R.string.net_getRelateRecommend))
				.toString();

		return uri;
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		Map<String, String> httpRequestParam = super
				.getHttpRequestParam(context);
		// The application ID is required, because a null value makes the parent's
		// ConcurrentHashMap throw NullPointerException.
		httpRequestParam.put(
				"application_id",
				(String) param
						.get("KEY_APPLICATION_ID"));
		return httpRequestParam;
	}


}
