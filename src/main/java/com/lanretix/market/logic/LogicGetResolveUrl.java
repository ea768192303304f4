/*
 * Requests an authentication URL through TelegramGetResolveUrl and writes three values from the
 * reply back into the incoming parameter: the result code through setResultCode, the result's
 * cca_code under KEY_COCOA_CODE and auth.resolve_url under KEY_RESOLVE_URL. A null parameter, a
 * null parsed reply or a reply without an auth element each end the run with a logged
 * TelegramException.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetResolveUrl;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

/**
 * 認証用URL取得ロジック
 */
public class LogicGetResolveUrl extends LogicBase
{
	//************************************************************
	//Const
	//************************************************************
	/* 【putする値のキー】 */
	/** Cocoaで取得した結果コード */
	public static final String KEY_COCOA_CODE = "key_cocoa_code";
	/** 認証用URL */
	public static final String KEY_RESOLVE_URL = "resolve_url";

	/* タグ用クラス名 */
	protected static final String TAG_CLASS = "LogicGetResolveUrl";

	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		// Checked first because the telegram is built from param and the results are written back
		// into it.
		if (param == null)
		{
			KLog.d(TAG_CLASS, "パラメータが設定されていません。");
			throw new TelegramException();
		}

		// URL取得電文の作成
		TelegramBase telegram = new TelegramGetResolveUrl(context, param);

		// サーバ接続
		XRoot xRoot = null;
		xRoot = telegramService.getXMLOverConnection(context, telegram);
		if (null == xRoot)
		{
			KLog.e(TAG_CLASS, "xmlがnullです。");
			throw new TelegramException();
		}
		// auth is required because resolve_url is read from it below.
		if (null == xRoot.auth)
		{
			KLog.e(TAG_CLASS, "authタグが未取得です。");
			throw new TelegramException();
		}

		// 受信したxmlの解析
		param.setResultCode(xRoot.result.code);
		param.put(KEY_COCOA_CODE, xRoot.result.cca_code);
		param.put(KEY_RESOLVE_URL, xRoot.auth.resolve_url);

		// The logs read the stored values back, so they show exactly what the caller will receive.
		KLog.d(TAG_CLASS, "結果コード(" + param.getResultCode() + ")");
		KLog.d(TAG_CLASS, "Cocoa結果コード(" + param.get(KEY_COCOA_CODE) + ")");
		KLog.d(TAG_CLASS, "認証用URL(" + xRoot.auth.resolve_url + ")");

		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param)
		throws AppException
	{
		//タスク終了処理に返却値を設定
		callTaskEnd(param);
	}

	@Override
	protected void onCancelledLogic()
	{
		// nop.
	}
}
