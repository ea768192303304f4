/*
 * Fetches account cancellation info through the POST base class with device info and auth-refresh
 * enabled. The URI is the base URL plus the cancel-account endpoint. No body fields of its own are
 * added, and a response passes only if the superclass check succeeds and cancel_account with its
 * flag is present.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap;
import java.util.List;

/**
 * 契約解約情報取得のテレグラム処理
 */
public class TelegramGetCancelAccount extends TelegramPostMethod {

	/**
	 * キャリア
	 */
	public static final String  KEY_CARRIER  = null;

	/**
	 * モデル種別
	 */
	public static final String  KEY_MODEL  = null;

	/**
	 * OSバージョン
	 */
	public static final String  KEY_OS_VERSION  = null;

	/**
	 * APIレベル
	 */
	public static final String  KEY_API_LEVEL  = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public TelegramGetCancelAccount( Context context, LogicParameter param) {
		super( context, param );
	}

	@Override
	public String getHttpConnectUri( final Context context ) {
		final StringBuffer buf = new StringBuffer();
		buf.append( context.getString( R.string.net_baseurl ) );
		buf.append( context.getString( R.string.net_getCancelAccount ) );
		return buf.toString();
	}

	@Override
	public void putHttpRequestBodyParams( final List<AbstractMap.SimpleEntry<String, String>> params ) throws AppException {
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	@Override
	public void chkResponse(XRoot xmlRoot) throws AppException {
		super.chkResponse(xmlRoot);
		// A missing cancel_account node or cancel_account_flg raises TelegramException.
		if (xmlRoot.cancel_account == null ||
			xmlRoot.cancel_account.cancel_account_flg == null) {
			throw new TelegramException();
		}
	}

}
