/*
 * Completes the security master password confirmation by POST. The provisional code set through
 * the nested parameter class, along with any other entries in the map, is sent as form pairs to
 * the base URL plus the net_endSecPwConfirm path. The request answers true to the auth-refresh and
 * device-info hooks.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * セキュリティマスタパスワード認証完了APIのメソッド</br>
 */
public class TelegramEndSecPwConfirm extends TelegramPostMethod {

    public TelegramEndSecPwConfirm(Context context, LogicParameter logicParam) {
        super(context, logicParam);
    }

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_endSecPwConfirm));
        return sb.toString();
    }
    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList) throws AppException {
        // toString() is called on each value; setCode removes the key on null, so the code entry
        // never reaches this call as null.
        for (String key : param.keySet()) {
            String value = param.get(key).toString();
            dataList.add(new SimpleEntry<String, String>(key, value));
        }
    }

    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }

    /**
     * セキュリティマスタパスワード認証完了 パラメータクラス
     *
     *
     */
    public static class LogicParameterForEndSecPwConfirm extends LogicParameter {
        /**
         * 仮コードを設定
         * @param value
         */
        public void setCode(String value) {
            // Null removes "code" so no code pair is sent; an empty string is stored and sent as
            // an empty code value.
            if (value == null) {
                this.remove(KEY_CODE);
            } else {
                this.put(KEY_CODE, value);
            }
        }
    }
    /** 仮コード */
	public static final String KEY_CODE = "code";


    @Override
	protected boolean needDeviceInfo() {
		return true;
	}

}
