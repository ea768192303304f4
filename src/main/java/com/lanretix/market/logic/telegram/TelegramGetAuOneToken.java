/*
 * Requests an auth token by GET, flagged as an auth-refresh request. The URI is the base URL plus
 * the token endpoint, and the superclass parameters are extended with cp_id and cp_key read from
 * the logic parameter kept at construction.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * 認証トークン(auトークン)取得のテレグラム処理クラス
 */
public class TelegramGetAuOneToken extends TelegramGetMethod {

	/**
	 * ロジックパラメータ
	 */
	private LogicParameter logicParam = null;


	public  TelegramGetAuOneToken(Context context, LogicParameter param) {
		super(context, param);
		// This reference to the same parameter object lets getHttpRequestParam read the CP values.
		logicParam = param;

	}

	@Override
	public String getHttpConnectUri(Context context) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl ) );
		buf.append( context.getString( R.string.net_getAuOneToken ) );
		return buf.toString();
	}


	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}


	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {

		Map<String, String> params = super.getHttpRequestParam( context );

		// cp_id is filled from the "PARAM_CPSECRET" entry and cp_key from "PARAM_CPKEY". A missing
		// entry yields a null value.
		params.put("cp_id", (String)logicParam.get("PARAM_CPSECRET") );
		params.put("cp_key", (String)logicParam.get("PARAM_CPKEY") );

		return params;
	}

}
