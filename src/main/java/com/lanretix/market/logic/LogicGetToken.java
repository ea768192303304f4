/*
 * Obtains an AuthData through GetToken, using the id and password taken from the parameter, and
 * returns it in a new LogicParameter under KEY_AUTH_DATA, with KEY_MARKET_AUTH_RESPONSE put as
 * null. Device unique information is loaded first through DeviceUniqueInfoUtil, and its return
 * value is not used here.
 */
package com.lanretix.market.logic;

import com.lanretix.market.api.GetToken;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.login.AuthData;
import com.lanretix.market.login.IdPw;

/**
 * @トークン取得ロジック
 */
public class LogicGetToken extends LogicBase
{
	/* 【putする値のキー】 */
	/** トークン */
	public static final String KEY_AUTH_DATA = "auth_data";
	/** OS認証情報 */
	public static final String KEY_MARKET_AUTH_RESPONSE = "market_auth_resp";

	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		// 端末情報取得
		DeviceUniqueInfoUtil.getDeviceUniqueInfo(context);

		// IdPw
		String id = (String)param.get("x-auone-id");
		// Both values are cast to String, so any other type stored under these keys throws
		// ClassCastException.
		String pw = (String)param.get("x-auone-password");

		AuthData authData = new GetToken(new IdPw(id, pw)).getResponse(context);

		// レスポンス
		LogicParameter retObjs = new LogicParameter();
		retObjs.put(KEY_AUTH_DATA, authData);
		// The key is present in the result but always maps to null.
		retObjs.put(KEY_MARKET_AUTH_RESPONSE, null);

		return retObjs;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter retObjs)
		throws AppException
	{

		//タスク終了処理に返却値を設定
		callTaskEnd(retObjs);
	}

	@Override
	protected void onCancelledLogic()
	{
		// nop.
	}
}
