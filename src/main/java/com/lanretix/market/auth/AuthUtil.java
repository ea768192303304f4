/*
 * Builds the user-data key names for the token, token secret and id of one consumer id and key
 * pair. Each name is a prefix, an underscore, cpid, an underscore and key; for cpid "a" and key
 * "b", getTokenKey gives "accesstoken_a_b". A null argument is appended as the text "null".
 */
package com.lanretix.market.auth;

/**
 * accesstokenとaccesstoken_secretを保存するキーを生成するユーティリティ
 */
public class AuthUtil {

	/**
     * IDを保持するKeyのプレフィックス
     */
	private final static String KEY_ID = "KEY_ID";

	/*package*/static String getTokenKey(String cpid, String key) {
		final StringBuilder sb = new StringBuilder();
		sb.append("accesstoken");
		sb.append("_");
		sb.append(cpid);
		sb.append("_");
		sb.append(key);

		return sb.toString();
	}

	/*package*/static String getTokenSecretKey(String cpid, String key) {
		final StringBuilder sb = new StringBuilder();
		sb.append("accesstoken_secret");
		sb.append("_");
		sb.append(cpid);
		sb.append("_");
		sb.append(key);

		return sb.toString();
	}

	/*package*/static String getIdKey(String cpid, String key) {
		final StringBuilder sb = new StringBuilder();
		sb.append(KEY_ID);
		sb.append("_");
		sb.append(cpid);
		sb.append("_");
		sb.append(key);

		return sb.toString();
	}
}
