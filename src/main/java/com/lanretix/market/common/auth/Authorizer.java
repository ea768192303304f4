/*
 * Chooses one credential source when constructed, based on the device auth type from
 * ProtectedDataManager. Later getAstAuth calls are forwarded to that source, so callers get a
 * credential map without knowing which kind applies.
 */
package com.lanretix.market.common.auth;

import android.content.Context;

import com.lanretix.market.device.ProtectedDataManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 認証処理クラス
 */
public class Authorizer {
	/** 認証情報取得処理 */
	private Ast mAst = null;

	/**
	 * コンストラクタ
	 *
	 * @param context 生成元アプリケーションのコンテキスト
	 */
	public Authorizer(Context context) {
		// 端末認証種別を取得
		int type = ProtectedDataManager.getInstance().getDeviceAuthType(context);

		switch (type) {
		case ProtectedDataManager.DEV_TYPE_OLD_AST:
			// 旧一次（au ID / au パスワード）
			mAst = new OldAst(context);
			break;

		case ProtectedDataManager.DEV_TYPE_NEW_AST:
			// 新一次（auOneトークン）
			mAst = new NewAst(context);
			break;

		// Any other type leaves mAst null, so getAstAuth then returns an empty map instead of
		// throwing.
		default:
			// それ以外の認証種別では処理を行わない
			break;
		}
	}

	/**
	 * 認証情報取得
	 *
	 * @return 認証情報
	 */
	public Map<String, String> getAstAuth() {
		if (mAst == null) {
			// 認証情報取得処理がない場合は空のMapを返す
			return new HashMap<String, String>();
		}
		// Each call asks the source again; nothing is cached here.
		return mAst.getAstAuth();
	}
}
