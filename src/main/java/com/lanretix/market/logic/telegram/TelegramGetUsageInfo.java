/*
 * Builds the GET request for usage info, sent to net_baseurl_initial followed by net_getUsageInfo.
 * The electric_apes_flg and star_apes_flg values are forwarded from the logic parameter when the
 * caller has put them. The constants name the values these flags and the point-usable state take:
 * ON is "1", OFF is "2" for both flags, and the point-usable OFF value is "0".
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

public class TelegramGetUsageInfo extends TelegramGetMethod {
    public static final String KEY_ELECTRIC_APES_FLG = "electric_apes_flg";

    public static final String KEY_STAR_APES_FLG = "star_apes_flg";

    /** 電子書籍フラグ：ON */
    public final static String ELECTRIC_APES_FLG_ON = "1";

    /** 電子書籍フラグ：OFF */
    public final static String ELECTRIC_APES_FLG_OFF = "2";

    /** star使用状態：ON(ポイント利用可能) */
    public static final String POINT_USEABLE_ENABLE = "1";

    /** star使用状態：OFF(ポイント利用不可) */
    public static final String POINT_USEABLE_DISABLE = "0";

    /** STAR使用フラグ：ON */
    public static final String STAR_APES_FLG_ON = "1";

    /** STAR使用フラグ：OFF */
    public static final String STAR_APES_FLG_OFF = "2";

	public TelegramGetUsageInfo(Context context,LogicParameter param) {
		super(context,param);
	}
	
    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        Map<String, String> params = super.getHttpRequestParam(context);
        // Keys are tested with containsKey, so a key stored with a null value is still put, while
        // a null map from the superclass is returned unchanged.
        if(params!=null && param.containsKey(KEY_ELECTRIC_APES_FLG)){
            params.put(KEY_ELECTRIC_APES_FLG, (String)param.get(KEY_ELECTRIC_APES_FLG));
        }
        if(params!=null && param.containsKey(KEY_STAR_APES_FLG)){
            params.put(KEY_STAR_APES_FLG, (String)param.get(KEY_STAR_APES_FLG));
        }
        return params;
    }

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(context.getString(R.string.net_baseurl_initial));
		buffer.append(context.getString(R.string.net_getUsageInfo));
		return buffer.toString();
	}

}
