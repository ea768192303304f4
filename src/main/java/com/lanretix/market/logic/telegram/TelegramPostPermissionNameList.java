/*
 * Sends the application IDs and provide targets of uncertified apps in a POST body to the
 * permission-name-list endpoint. The constructor takes the app list from the parameters. The body
 * callback walks the list, skips apps whose certified flag is "true", and emits the two values as
 * parallel array fields. If no app qualifies, the request is aborted with NoParameterException,
 * and the socket timeout is raised to 60 seconds.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.NoParameterException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * このクラスは、postPermissionNameList電文を処理するクラスです。
 */
public class TelegramPostPermissionNameList extends TelegramPostMethod {

    //送信アプリID
    private static final String PARAM_APPLICATION_ID     = "application_id";
  //アプリ提供元情報
    private static final String PARAM_PROVIDE_TARGET     = "provide_target";
  //送信アプリ情報
    private List<ApplicationInfo> mAppInfoList = null;

    protected String mNewMarketAuth = null;
    protected String mNewSystemAuOneId = null;

    //***************************************************************
    // Constructor
    //***************************************************************

    public TelegramPostPermissionNameList(Context context, LogicParameter param) {
        super(context, param);
        
        // Unchecked cast; a missing key leaves the list null, which the body callback treats the
        // same as an empty list.
        mAppInfoList = (List<ApplicationInfo>)param.get("KEY_APP_INFO_LIST");

    }

    //***************************************************************
    // Override関数
    //***************************************************************

    @Override
    public String getHttpConnectUri(Context context) {
        StringBuffer sb = new StringBuffer();

        // The base URL comes from getBaseUrl() rather than the net_baseurl string resource used by
        // several sibling telegrams.
        sb.append(getBaseUrl());
        sb.append(context.getString(R.string.net_postPermissionNameList));
        return sb.toString();
    }

    @Override
    public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> entries)
            throws TelegramException {
        
        boolean haveParams = false;
        
        if ( mAppInfoList != null ){
        	for ( ApplicationInfo item : mAppInfoList ){
        		// The comparison is case-insensitive and null-safe on the item side, so "TRUE" is
        		// excluded while null or "false" is included.
        		if ( !"true".equalsIgnoreCase(item.getCertified()) ){//認証済みは除外
        			// Both fields are added for each item with a "[]" suffix, so two apps give
        			// application_id[] twice and provide_target[] twice, paired by position.
        			entries.add(new SimpleEntry<String, String>(PARAM_APPLICATION_ID + "[]",item.getApplicationId() ) );
        			entries.add(new SimpleEntry<String, String>(PARAM_PROVIDE_TARGET + "[]",item.getProvideTarget()) );
        			haveParams = true;
        		}
        	}
        }

        // A null list, an empty list and a list in which every app is certified all end here.
        if ( !haveParams ){
            throw new NoParameterException();
        }
        
    }

    @Override
    public int getSocketTimeout() {
        // 60000 ms, i.e. 60 seconds.
        return 60000;
    }

}
