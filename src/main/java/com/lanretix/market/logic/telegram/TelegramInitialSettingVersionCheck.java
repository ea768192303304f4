/*
 * Builds the GET request that checks the validity of the initial settings, sent to
 * net_baseurl_initial followed by net_getInitialSettingVersionCheck. The caller fills a
 * LogicParameterInitialSettingVersionCheck with the app version and the package name. The
 * constructor copies both into fields, and getHttpRequestParam adds each one only when it holds a
 * usable value.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicParameter;

import java.util.Map;

/**
 * 初期設定有効期限確認API
 */
public class TelegramInitialSettingVersionCheck extends TelegramGetMethod
{
    public static class LogicParameterInitialSettingVersionCheck extends LogicParameter {
        /**
         * Both setters store their value as given and never remove the key, so the constructor's
         * containsKey checks are true once a setter has been called.
         */
        public void setApplicationVersion(int apkVer){
            this.put(PARAM_APPLICATION_VERSION, apkVer);
        }

        public void setPackageName(String packageName){
            this.put(PARAM_PACKAGE_NAME, packageName);
        }
    }

    /** アプリケーションVersion */
    private static final String PARAM_APPLICATION_VERSION = "application_version";

    /** package名 */
    private static final String PARAM_PACKAGE_NAME = "package_name";

    /**
     * -1 marks an absent version, and any value of 0 or more is sent; for example, version 12
     * becomes "12".
     */
    private int application_version = -1;

    private String package_name;

    public TelegramInitialSettingVersionCheck(Context context,LogicParameter param)
    {
        super(context,param);
        if (param.containsKey(PARAM_APPLICATION_VERSION)){
            // setApplicationVersion stores a boxed int, so the Integer cast matches that value.
            this.application_version = (Integer) param.get(PARAM_APPLICATION_VERSION);
        }
        if (param.containsKey(PARAM_PACKAGE_NAME)){
            this.package_name = (String) param.get(PARAM_PACKAGE_NAME);
        }
    }

    @Override
    public String getHttpConnectUri(Context context)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getString(R.string.net_baseurl_initial));
        buffer.append(context.getString(R.string.net_getInitialSettingVersionCheck));
        return buffer.toString();
    }

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException
    {
        Map<String, String> params = super.getHttpRequestParam(context);
        if (this.application_version > -1){
            params.put(PARAM_APPLICATION_VERSION, String.valueOf(this.application_version));
        }
        // A null or empty package name is left out of the request.
        if (!TextUtils.isEmpty(this.package_name)){
            params.put(PARAM_PACKAGE_NAME, this.package_name);
        }
        return params;
    }
}
