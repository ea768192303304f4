/*
 * Reads the current alias au ID and the password from ProtectedDataManager and turns a null value
 * into an empty string. It stores both in DataManager and returns them as a new two-entry map.
 */
package com.lanretix.market.common.auth;

import android.content.Context;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ProtectedDataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 認証情報取得処理クラス（旧一次）
 */
public class OldAst extends Ast {
	/**
	 * コンストラクタ
	 *
	 * @param context 生成元アプリケーションのコンテキスト
	 */
	public OldAst(Context context) {
		super(context);
	}

	/**
	 * 認証情報取得
	 * @return auOneId,パスワードのMap
	 */
	@Override
	public Map<String, String> getAstAuth() {
		ProtectedDataManager dataManager = ProtectedDataManager.getInstance();
		String auOneId = dataManager.getCurrentAliasAuOneId(mContext);
		String password = dataManager.getAuOnePassword();

		// nullチェック
		if(auOneId == null) {
			auOneId = "";
		}
		if(password == null) {
			password = "";
		}

		// Both values are stored even when empty, so DataManager always holds whatever the latest
		// call read.
		DataManager.getInstance().setAliasAuoneId(auOneId);
		DataManager.getInstance().setAuOnePassword(password);

		Map<String, String> result = new HashMap<String, String>();
		result.put(KEY_AU_ID, auOneId);
		result.put(KEY_AU_PASSWORD, password);

		return result;
	}
}
