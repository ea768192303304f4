/*
 * Fetches an auOne token through the token wrapper, passing the stored CP key and secret. It
 * stores the token in DataManager and returns it as the only entry of a new map.
 */
package com.lanretix.market.common.auth;

import android.content.Context;

import com.lanretix.market.auth.AuOneTokenAccessWrapper;
import com.lanretix.market.auth.AuthTokenException;
import com.lanretix.market.data.DataAccessor;
import com.lanretix.market.data.DataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 認証情報取得処理クラス（新一次）
 */
public class NewAst extends Ast {
	/**
	 * コンストラクタ
	 *
	 * @param context 生成元アプリケーションのコンテキスト
	 */
	public NewAst(Context context) {
		super(context);
	}

	/**
	 * 認証情報取得
	 *
	 * @return auOneトークン
	 */
	@Override
	public Map<String, String> getAstAuth() {
		String auoneToken = "";
		// An AuthTokenException is swallowed. The token then stays empty, and that empty value is
		// still stored in DataManager and returned, so callers must check for an empty string
		// rather than an exception.
		try {
			auoneToken = AuOneTokenAccessWrapper.getAuOneToken(mContext,
					DataAccessor.getCpKey(mContext), DataAccessor.getCpSecret(mContext), true);
		}
		catch(final AuthTokenException e) {
			// 取得失敗時は空文字列のまま
		}

		DataManager.getInstance().setAuOneToken(auoneToken);

		Map<String, String> result = new HashMap<String, String>();
		result.put(KEY_AUONE_TOKEN, auoneToken);
		return result;
	}
}
