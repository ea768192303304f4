/*
 * Posts a list of application IDs to the shortcutAppDownloadList endpoint. The constructor takes
 * the ID list from the parameters. The body callback emits one application_id[] field per ID and
 * fails with TelegramException when no list was given. Query parameters come unchanged from
 * TelegramPostMethod, and device info is requested.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;

/**
 * このクラスは、shortcutAppDownloadList電文を処理するクラスです
 */
public class TelegramShortcutAppDownloadList extends TelegramPostMethod {
    //***************************************************************
    // public field
    //***************************************************************
	public static final String PARAM_APPLICATION_ID = "application_id[]";

	List<String> mApplicationIdList;

    //***************************************************************
    // Constructor
    //***************************************************************
	public TelegramShortcutAppDownloadList(Context context,
			LogicParameter param) {
		super(context, param);
		// Unchecked cast; a missing key leaves the field null, which the body callback rejects.
		mApplicationIdList = (List<String>)param.get("KEY_APPLICATION_LIST");
	}

    //***************************************************************
    // Override function
    //***************************************************************

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append(context.getString(R.string.net_baseurl));
        sb.append(context.getString(R.string.net_shortcutAppDownloadList));
        return sb.toString();
    }

    @Override
    public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {
        // Delegates unchanged, so the query holds only the base telegram info and the device
        // model.
        return super.getHttpRequestParam(context);
    }
    
    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries)
            throws AppException {
    	// Only null fails here; an empty list adds no fields and the request still proceeds.
    	if(mApplicationIdList == null){
    		throw new TelegramException();
    	}
    	for(String applicationId : mApplicationIdList){
    		// The same key repeats for each ID; for example ["a","b"] gives
    		// application_id[]=a&application_id[]=b.
    		entries.add(new SimpleEntry<String, String>(PARAM_APPLICATION_ID,applicationId));
    	}
    }
    
	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
