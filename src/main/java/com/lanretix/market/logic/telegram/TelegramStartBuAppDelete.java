/*
 * Posts the IDs of the applications to delete to the startBuAplDelete endpoint, whose URL is built
 * on getBaseUrl(). The constructor reads the ID list from the parameters. The body callback
 * repeats the application_id[] field once per ID. Device info and the MAC address are requested.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * このクラスは、startBuAppDelete電文を処理するクラスです。
 */
public class TelegramStartBuAppDelete extends
		TelegramPostMethod {

    //***************************************************************
    // public変数
    //***************************************************************
	public static final String PARAM_APPLICATION_ID 	= "application_id";		//削除対象アプリID

    //***************************************************************
    // private変数
    //***************************************************************
	private List<String> mAppIdList 	= null;

    //***************************************************************
    // Constructor
    //***************************************************************
	/**
	 * コンストラクタです。<br>
	 * 
	 * @param context アプリケーションのコンテキスト
	 * @param param	電文に必要なパラメータ
	 */
	@SuppressWarnings("unchecked")
	public TelegramStartBuAppDelete(Context context, LogicParameter param) {
        super(context, param);
        // Unchecked cast; a missing key leaves the list null.
        mAppIdList = (List<String>)param.get("KEY_DELETE_APP_ID_LIST");
	}

    //***************************************************************
    // Override関数
    //***************************************************************
    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();

        sb.append(getBaseUrl());
        sb.append(context.getString(R.string.net_startBuAplDelete));
        return sb.toString();
    }
    
    @Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries) throws TelegramException,AppException {
    	// A null or empty list adds nothing and throws nothing, so the body holds only what the
    	// base class collected, or is null if that is empty too.
    	if ( (mAppIdList != null) && (mAppIdList.size() > 0) ){
    		//App_ID
   			String jsoId;
   			for(String appId : mAppIdList){
   				jsoId = appId;
        		// The "[]" suffix is appended here, so three IDs give three application_id[] pairs
        		// in list order.
        		SimpleEntry<String, String> entry = new SimpleEntry<String,String>(PARAM_APPLICATION_ID + "[]",jsoId);
        		entries.add(entry);
   			}
    	}
	}

    @Override
	protected boolean needDeviceInfo() {
		return true;
	}
    
	@Override
	protected boolean needMacAddres() {
		return true;
	}
}
