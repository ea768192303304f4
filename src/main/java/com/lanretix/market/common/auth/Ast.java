/*
 * Base for credential sources. Each subclass uses the context given to the constructor to build a
 * map of credential strings keyed by the constants below.
 */
package com.lanretix.market.common.auth;

import android.content.Context;

import java.util.Map;

/**
 * 認証情報取得処理抽象クラス
 */
public abstract class Ast {
	/**
	 * These keys name the map entries. NewAst fills only KEY_AUONE_TOKEN, and OldAst fills
	 * KEY_AU_ID and KEY_AU_PASSWORD.
	 */
	public static final String KEY_AUONE_TOKEN = "KEY_AUONE_TOKEN";
	public static final String KEY_AU_ID = "KEY_AU_ID";
	public static final String KEY_AU_PASSWORD = "KEY_AU_PASSWORD";

	/** 生成元アプリケーションのコンテキスト */
	protected Context mContext = null;

	/**
	 * 認証情報取得処理インターフェース
	 *
	 * @return 認証情報
	 */
	public abstract Map<String, String> getAstAuth();

	/**
	 * コンストラクタ
	 *
	 * @param context 生成元アプリケーションのコンテキスト
	 */
	public Ast(Context context) {
		mContext = context;
	}
}
