/*
 * Runs the version check as a GET request and rejects incomplete replies. The query starts from
 * the parent's parameter map, gains the market version through putMarketVersion, and gains "pn"
 * when the caller set a package name through the nested parameter class. chkResponse then requires
 * the version-up, top URL, help URL, agreement and settings data with each listed field present,
 * and throws TelegramException at the first one it finds missing.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * バージョンチェックAPIのメソッド
 *
 */
public class TelegramCheckVersion extends TelegramGetMethod {
	/** PACKAGE NAME */
	private static final String PARAM_PACKAGE_NAME = "pn";

	/** PACKAGE NAME KEY */
	public static final String KEY_ALML_PACKAGE_NAME = "KEY_ALML_PACKAGE_NAME";


    public TelegramCheckVersion(Context context, LogicParameter logicParam) {
        super(context, logicParam);
    }

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getBaseUrl());
        sb.append(context.getString(R.string.net_checkVersion));
        return sb.toString();
    }

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        Map<String, String> param = super.getHttpRequestParam(context);
        this.putMarketVersion(param);
        // The caller's parameters may be null, in which case only the common and market-version
        // entries are sent; the internal key KEY_ALML_PACKAGE_NAME goes out under the wire name
        // "pn".
        if (this.param != null) {
        	if (this.param.containsKey(KEY_ALML_PACKAGE_NAME)) {
        		param.put(PARAM_PACKAGE_NAME, (String)this.param.get(KEY_ALML_PACKAGE_NAME));
        	}
        }
        return param;
    }

    /*
     * (非 Javadoc)
     * @see com.lanretix.market.logic.telegram.TelegramBase#chkResponse(com.lanretix.market.xml.XRoot)
     */
	@Override
	public void chkResponse(XRoot xml) throws AppException {
        // The checks run in order and stop at the first gap. Example: a reply with a complete
        // versionup block but no helpUrl passes the first two checks and fails at the helpUrl
        // test.
        if (xml.versionup == null || xml.versionup.must == null || xml.versionup.need == null
        		|| xml.versionup.license == null || xml.versionup.version == null) {
            throw new TelegramException();
        }
        if(xml.topUrl == null){
        	throw new TelegramException();
        }
        if(xml.helpUrl == null){
        	throw new TelegramException();
        }
        if(xml.agreement == null || xml.agreement.url == null || xml.agreement.update_date == null){
        	throw new TelegramException();
        }
        if(xml.setting == null || xml.setting.update_interval_info == null
        		|| xml.setting.control_request_interval == null || xml.setting.control_request_count == null
        		|| xml.setting.au_one_id_link == null
        		|| xml.setting.captcha_auth_url == null) {
        	throw new TelegramException();
        }
	}

	public static class LogicParameterForCheckVersion extends LogicParameter {

		public void setPackageName(String value) {
			// TextUtils.isEmpty treats null and "" alike, so either one removes the key and the
			// query then carries no "pn".
			if (TextUtils.isEmpty(value)) {
				this.remove(KEY_ALML_PACKAGE_NAME);
			} else {
				this.put(KEY_ALML_PACKAGE_NAME, value);
			}
		}

	}

}
