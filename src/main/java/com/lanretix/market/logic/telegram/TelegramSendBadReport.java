/*
 * Posts a bad-app report to the sendBadReport endpoint. The body callback sends the application
 * ID, report ID, report detail and provide form from fixed parameter keys, plus the issue date
 * when that key is present. These fields are added after the device pairs that the base class
 * collects first. The telegram also asks for device info and returns true for
 * isAuthRefreshRequest.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * このクラスは、sendBadReport電文を処理するクラスです。
 */
public class TelegramSendBadReport extends TelegramPostMethod {

    //***************************************************************
    // Constructor
    //***************************************************************

    /**
     * コンストラクタ
     * @param context アプリケーションのコンテキスト
     * @param param 電文に必要なパラメータ
     */
    public TelegramSendBadReport(Context context, LogicParameter param) {
        super(context, param);
    }

    //***************************************************************
    // public関数
    //***************************************************************

    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries) {

        // These four fields are added whether or not their keys exist, so a missing key yields a
        // pair with a null value.
        entries.add(new SimpleEntry<String, String>(
                "application_id",
                (String)param.get("KEY_LOGIC_APPLICATION_ID")));
        
        entries.add(new SimpleEntry<String, String>(
                "report_id",
                (String)param.get("KEY_LOGIC_REPORT_ID")));

        // Only issue_date is conditional; because containsKey is used, a key stored with null
        // still adds a null-valued pair.
        if (param.containsKey("KEY_LOGIC_ISSUE_DATE") ) {
            entries.add(new SimpleEntry<String, String>(
                    "issue_date",
                    (String)param.get("KEY_LOGIC_ISSUE_DATE")));
        }
        
        entries.add(new SimpleEntry<String, String>(
	    		"report_detail",
	    		(String)param.get("KEY_LOGIC_REPORT_DETAIL")));
        
        entries.add(new SimpleEntry<String, String>(
	    		"provide_form",
            (String)param.get("KEY_LOGIC_PROVIDE_FORM")));
                   
    }

    //***************************************************************
    // Override関数
    //***************************************************************

    /**
     * 認証再取得が必要かどうかを返します。<br>
     * @return 認証再取得が必要の場合 true、不要の場合 false
     */
    protected boolean isAuthRefreshRequest() {
        // Has no @Override annotation but matches the signature that TelegramSetAppHidden
        // overrides, so it still overrides the inherited method.
        return true;
    }
    
    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();

        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_sendBadReport));
        return sb.toString();
    }
    

    private static final boolean isRespDebug = false;

	@Override
    protected boolean needDeviceInfo() {
		return true;
	}

}
