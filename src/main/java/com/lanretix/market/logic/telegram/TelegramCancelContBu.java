/*
 * Builds the POST telegram that stops automatic renewal of a continuing-charge item. The
 * constructor reads an internal premium flag from the parameter map. That flag chooses between two
 * cancel paths and is kept out of the body, while every other entry is sent as a string. The
 * nested parameter class sets each field, or removes it on null.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * 継続課金アイテム自動更新中止電文
 *
 *
 */
public class TelegramCancelContBu extends TelegramPostMethod {

    private static final String TAG_MODE = "mode";
    private static final String TAG_SELF = "TELEGRAM_CANCEL_CONT_BU";

    /**
     * False unless the map holds PARAM_IS_PREMIUM when the object is built; later changes to param
     * do not change the URL.
     */
    private boolean isPremium;

    private static final String PARAM_IS_PREMIUM = "PARAM_IS_PREMIUM";

    /**
     * @param context
     *		ApplicationContext
     * @param logicParameter
     *		電文パラメータファイル
     */
    public TelegramCancelContBu(Context context, LogicParameter logicParameter) {
        super(context, logicParameter);
        if (param != null) {
            if (param.containsKey(PARAM_IS_PREMIUM)) {
                // setIsPremium stores a Boolean only when it is true, so a present key here means
                // premium.
                isPremium = (Boolean) param.get(PARAM_IS_PREMIUM);
            }
        }
    }

    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> params) throws AppException {

        // An IllegalArgumentException while copying becomes a TelegramException; other exceptions
        // pass through unchanged.
        try {
            for (String key : param.keySet()) {
                if (isRequestParam(key)) {
                    String value = param.get(key).toString();
                    params.add(new SimpleEntry<String, String>(key, value));
                }
            }
        } catch (IllegalArgumentException e) {
            TelegramException ex = new TelegramException();
            throw ex;
        }
        KLog.funcOut(TAG_SELF, "putHttpRequestBodyParams");
    }

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        // For example, setIsPremium(true) selects the premium cancel path, and an unset flag
        // selects the standard one.
        if (isPremium) {
            sb.append(context.getString(R.string.net_cancelContPremium));
        } else {
        	sb.append(context.getString(R.string.net_cancelContBu));
        }
        return sb.toString();
    }

    @Override
    protected boolean isAuthRefreshRequest() {
        return true;
    }

    @Override
    protected boolean needDeviceInfo() {
        return true;
    }

    /**
     * リクエストパラメータか確認
     *
     * @param key
     *            入力文字列
     * @return true：リクエストパラメータである false：リクエストパラメータではない
     */
    private boolean isRequestParam(String key) {
        // Only the internal premium flag is filtered out; every other key goes into the body.
        if (PARAM_IS_PREMIUM.equals(key)) {
            return false; // 電文にパラメータを設定しない
        }
        return true;
    }

    /**
     * 継続課金アイテム自動更新中止リクエストパラメータクラス
     *
     *
     */
    public static class LogicParameterCancelContBu extends LogicParameter {

        public void setCarrierName(String carrier) {
            if (carrier == null) {
                this.remove("carrier");
            } else {
                this.put("carrier", carrier);
            }
        }

        public void setOsVersion(String osVersion) {
            if (osVersion == null) {
                this.remove("os_version");
            } else {
                this.put("os_version", osVersion);
            }
        }

        public void setAst(String ast) {
            if (ast == null) {
                this.remove("ast");
            } else {
                this.put("ast", ast);
            }
        }

        public void setApiLevel(String apiLevel) {
            if (apiLevel == null) {
                this.remove("api_level");
            } else {
                this.put("api_level", apiLevel);
            }
        }

        /**
         * Stored under the mode key; null removes it.
         */
        public void setMode(String mode) {
            if (mode == null) {
                this.remove(TAG_MODE);
            } else {
                this.put(TAG_MODE, mode);
            }
        }

        public void setIsPremium(boolean isPremium) {
            // False removes the key instead of storing false, which matches the constructor's
            // default of false.
            if (!isPremium) {
                this.remove(PARAM_IS_PREMIUM);
            } else {
                this.put(PARAM_IS_PREMIUM, isPremium);
            }
        }
        
    }
}
