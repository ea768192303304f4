/*
 * Shared base for download app list requests by GET. It copies the optional referer and APES flag
 * from the logic parameter into the query, and leaves the URI to subclasses.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

public class TelegramGetDownloadAppListBase extends TelegramGetMethod {

	public TelegramGetDownloadAppListBase( Context context, LogicParameter param ) {
		super( context, param );
	}

	/**
	 * リファラー
	 */
	public static final String KEY_REFERER = "referer";

	/**
	 * APESフラグ
	 */
	public static final String KEY_APES_FLG = "apes_flg";

	/**
	 * [APES_FLAG]ON
	 */
	public static final String APES_FLG_ON = "1";

	/**
	 * [APES_FLAG]OFF
	 */
	public static final String APES_FLG_OFF = "2";

	@Override
	public Map<String, String> getHttpRequestParam( Context context ) throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);
		// Each key is copied only when the superclass map is non-null and the key is present; a
		// present key holding null is copied as null. Note that APES_FLG_OFF is "2", not "0".
		if(params != null) {
			if(this.param.containsKey( KEY_REFERER )) {
				params.put(KEY_REFERER, (String) this.param.get( KEY_REFERER));
			}
		}
		if(params != null) {
			if(this.param.containsKey( KEY_APES_FLG )) {
				params.put(KEY_APES_FLG, (String) this.param.get( KEY_APES_FLG));
			}
		}
		return params;
	}

	@Override
	public String getHttpConnectUri( Context context ) {
		// This base returns null. The force-list and contract-divide subclasses override it with
		// real endpoints.
		return null;
	}


}
