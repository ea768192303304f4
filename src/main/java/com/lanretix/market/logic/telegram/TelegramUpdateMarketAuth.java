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
 * 最新MA移送用電文
 */
public class TelegramUpdateMarketAuth extends TelegramGetMethod {

	/**
	 * コンストラクタ。
	 * @param context コンテキスト。
	 * @param param 電文で送信するパラメータ。
	 */
	public TelegramUpdateMarketAuth(Context context, LogicParameter param) {
		super(context, param);
	}
	
	/**
	 * 接続するURIを取得します。
	 * @param context コンテキスト
	 * @return 通信時の接続先URI
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buff = new StringBuffer();
		// The base comes from getBaseUrl() rather than the net_baseurl resource used by the other
		// telegrams.
		buff.append(getBaseUrl());
		buff.append(context.getString(R.string.net_getLatestMarketAuth));
		return buff.toString();
	}

	/**
	 * HTTP リクエスト時、ヘッダ部に追加するパラメータを設定して返却します。
	 * HTTP Method Type: GET
	 * @param context コンテキスト
	 * @return ヘッダー部に追加するパラメータ
	 */
	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException{
		// The superclass header parameters are returned unchanged. Headers specific to this
		// request would go here.
		Map<String, String> param = super.getHttpRequestParam(context);
		
		return param;
	}
	
	/**
	 * レスポンスのチェック
	 * @param root Tree構造化XMLの参照
	 * @throws AppException アプリ内例外の共通スーパークラス
	 * @see com.lanretix.market.logic.telegram.TelegramBase#chkResponse(com.lanretix.market.xml.XRoot)
	 */
	@Override
	public void chkResponse(XRoot root) throws AppException {

		//レスポンスチェック
		if (root.auth == null
		 || root.auth.market == null
		 || root.auth.update_interval == null) {
			throw new TelegramException();
		}
		
	}
	
	/**
	 * 電文の種別判定
	 * @return true：認証リフレッシュ要求電文 / false：認証リフレッシュ要求電文以外
	 */
	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	/**
	 * 端末情報要/否
	 * @return true:端末情報付与 / false:端末情報付与しない。
	 */
	@Override
	protected boolean needDeviceInfo() {
		return true;
	}		
	
	/**
	 * MACアドレス付与要/否
	 * @return true:MACアドレス付与 / false:MACアドレス付与しない。
	 */
	@Override
	protected boolean needMacAddres() {
		return true;
	}
	
}
