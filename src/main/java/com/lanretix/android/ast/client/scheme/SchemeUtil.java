/*
 * Helpers for scheme launches: they split a query string into a map, accept only the two control
 * scheme spellings, check the required parameters for each host, and tell whether a login state
 * counts as logged in.
 */
package com.lanretix.android.ast.client.scheme;

import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.client.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * スキーマに関するユーティリティクラス.
 */
class SchemeUtil {

	/**
     * URLパラメータからMapを生成.
     * 
     * @param parameter URLパラメータ
     * @return URLパラメータから解析したMap
     */
	static Map<String, String> getParameter(String parameter) {
		// Null input gives null rather than an empty map.
		if(parameter == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		String[] parameters = parameter.split("&");
		
		for(String para : parameters) {
			// Pieces that do not split into exactly two parts are dropped, e.g. "a=1&b&c=x=y"
			// gives only {a=1}. Values are not URL-decoded, and a repeated key keeps its last
			// value.
			String[] param = para.split("=");
			if(param.length == 2) {
				map.put(param[0], param[1]);
			}
		}
		return map;
	}

	/**
     * スキーマの有効性を判断.
     * 
     * @param schema スキーマの種類
     * @return 検証結果 (true: 有効 / false: 無効)
     */
	static boolean isSchemeValid(String schema) {
		if(schema == null) {
			return false;
		}
		switch (schema) {
			case SchemeConstants.SchemeUri.CONTROL_AUONEIDSETTING_CAPITAL:
			case SchemeConstants.SchemeUri.CONTROL_AUONEIDSETTING_SMALL:
				return true;
			default:
				return false;
		}
	}
	
	/**
     * 必須パラメータの存在チェック.
     * 
     * @param schema スキーマID
     * @param host   ホストURI
     * @param paraViaControlAuoneidsetting パラメータマップ
     * @return true か false
     */
	static boolean isMandatoryParametersSet(String schema, String host, Map<String, String> paraViaControlAuoneidsetting) {
		// A scheme or host that fails Util.isStringValid, or a null map, fails the check; beyond
		// that, the scheme is not compared here.
		if(!Util.isStringValid(schema) || !Util.isStringValid(host) || paraViaControlAuoneidsetting == null) {
			return false;
		}
		String[] mandatoryList = SchemeConstants.MANDATORY_PARAMETERS_CONTROL_AUONEIDSETTING.get(host);
		// A host with no entry in the table has nothing to check, so it passes.
		if(mandatoryList == null) {
			return true;
		}
		
		for(String item : mandatoryList) {
			// Only whether a key is present is checked, not its value.
			if(paraViaControlAuoneidsetting.get(item) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 指定したLoginStateの値がログイン済みを表すかのチェック.
	 * 
	 * @param loginState LoginState
	 * @return ログイン済みならtrue、そうでないならfalse
	 */
	static boolean isLogin(int loginState){

		//ログイン済み
		boolean login = (loginState == aSTLoginInfo.ID_LOGIN ||
				loginState == aSTLoginInfo.FULL_LOGIN ||
				loginState == 4);

		// Three values count as logged in: the two named constants and the literal 4.
		return login;
	}
}
