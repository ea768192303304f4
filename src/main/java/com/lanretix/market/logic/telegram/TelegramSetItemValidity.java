/*
 * Posts an item validity change for a package to the setItemValidity endpoint.
 * LogicPrameterForSetItemValidity names the five body fields. The body callback copies every
 * parameter key and the toString() of its value into the form. Auth refresh, device info and the
 * MAC address are all requested.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * このクラスは、setItemValidity電文を処理するクラスです。
 */
public class TelegramSetItemValidity extends
		TelegramPostMethod {

    /**
     * These public constants are also the wire names, because the body is built directly from the
     * parameter keys.
     */
    public static final String PARAM_PACKAGE_NAME 			= "package_name";
    public static final String PARAM_ITEM_ID 				= "item_id";
    public static final String PARAM_PAY_INFO_NO 			= "pay_info_no";
    public static final String PARAM_COMMODITY_ID 			= "commodity_id";
    public static final String PARAM_VALIDITY_FLG 			= "validity_flg";
    
// ====================================================================
// member function

    /**
     * コンストラクタです。<br>
     *
     * @param context アプリケーションのコンテキスト
     * @param param	電文に必要なパラメータ
     */
    public TelegramSetItemValidity(Context context, LogicParameter param) {
        super(context, param);
    }

// ====================================================================
// override method

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_setItemValidity));
        return sb.toString();
    }

    @Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries) {
		for (String key : param.keySet()) {
			// Values are sent through toString(), so any parameter type works, but every value
			// present must be non-null.
			String data = param.get(key).toString();
            SimpleEntry<String,String> entry = new SimpleEntry<String,String>(key,data);
            entries.add(entry);
        }

	}
    
    protected boolean isAuthRefreshRequest() {
        return true;
    }

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
	
	@Override
	protected boolean needMacAddres() {
		return true;
	}

	public static class LogicPrameterForSetItemValidity extends LogicParameter {

	    /**
	     * The package name, item ID and validity flag are stored as given even when null; only the
	     * pay info number and commodity ID remove their key on null.
	     */
	    public void setPackageName(String packageName){
			put(PARAM_PACKAGE_NAME, packageName);
		}
		
		public void setItemId(String itemId){
			put(PARAM_ITEM_ID, itemId);
		}
		
		public void setPayInfoNo(String payInfoNo){
			if(null == payInfoNo){
				remove(PARAM_PAY_INFO_NO);
			}else{
				put(PARAM_PAY_INFO_NO, payInfoNo);
			}
		}
		
		public void setCommodityId(String commodityId){
			if(null == commodityId){
				remove(PARAM_COMMODITY_ID);
			}else{
				put(PARAM_COMMODITY_ID, commodityId);
			}
		}
		
		public void setValidityFlg(String validityFlg){
			put(PARAM_VALIDITY_FLG, validityFlg);
		}
	}
    
}
