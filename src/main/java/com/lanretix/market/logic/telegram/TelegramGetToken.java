/*
 * Builds the GET request that obtains a token for a user or an app, sent to net_baseurl followed
 * by net_GetToken. attachAuone copies the ID, password and token from the logic parameter into
 * headers. The key constants serve as both parameter keys and header names, so a caller must store
 * each value under the exact header name. Auth refresh and the MAC address are requested from the
 * superclass.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * ユーザーまたは、アプリから「Kトークン」を取得する
 */
public class TelegramGetToken extends TelegramGetMethod {
	/** ACCESS TOKEN */
	public static final String	KEY_AUONE_TOKEN			= "x-auone-token";

	/** auone ID */
	public static final String	KEY_AUONE_ID			= "x-auone-id";

	/** auone パスワード(暗号化されていない) */
	public static final String	KEY_AUONE_PW			= "x-auone-password";

	public TelegramGetToken(Context context,LogicParameter param) {
		super(context,param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(context.getString(R.string.net_baseurl));
		buffer.append(context.getString(R.string.net_GetToken));

		return buffer.toString();
	}

	@Override
	protected Map<String, String> attachAuone(Map<String, String> headerMap) {

		// AuoneId
		String auoneId = (String) param.get(TelegramGetToken.KEY_AUONE_ID);
		// Each of the three headers is set only for a non-empty value, and absent keys add
		// nothing. This override does not call the superclass version.
		if (!TextUtils.isEmpty(auoneId)) {
			headerMap.put(TelegramGetToken.KEY_AUONE_ID, auoneId);
		}

		// AuonePassword
		String auonePassword = (String) param.get(TelegramGetToken.KEY_AUONE_PW);
		if (!TextUtils.isEmpty(auonePassword)) {

			headerMap.put(TelegramGetToken.KEY_AUONE_PW, auonePassword);
		}

		// Token
		String token = (String) param.get(TelegramGetToken.KEY_AUONE_TOKEN);
		if (!TextUtils.isEmpty(token)) {
			headerMap.put(TelegramGetToken.KEY_AUONE_TOKEN, token);
		}

		return headerMap;
	}

    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }

    @Override
    protected boolean needMacAddres() {
        return true;
    }
}
