package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

/**
 * アップデート可能リスト取得電文
 *
 */
public class TelegramUpdateInfo extends TelegramMyDownloadListBase {

	/*
	 * コンストラクタ。
	 * @param context コンテキスト。
	 * @param request 電文で送信するパラメータ。
	 */
	public TelegramUpdateInfo(Context context, LogicParameter request) {
		super(context, request);
		// The request is stored again after the superclass constructor has run.
		param = request;
	}

	/**
	 * URLの取得
	 * @return URL
	 */
	@Override
	String getScriptName() {
		// Only the script name comes from resources here; no base URL is added in this method.
		return this.context.getString(R.string.net_updateInfo);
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
	 * MACアドレス付与要/否
	 * @return true:MACアドレス付与 / false:MACアドレス付与しない。
	 */
	@Override
	protected boolean needMacAddres() {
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
}
