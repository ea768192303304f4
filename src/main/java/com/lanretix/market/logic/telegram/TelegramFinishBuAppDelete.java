/*
 * Reports that apps were removed from the purchased or downloaded list. Only the ArrayList stored
 * under "KEY_APPLICATION_ID_LIST" is read, and each ID goes out as "application_id[]" to
 * getBaseUrl() plus the net_finishBuAplDelete path. Other parameter entries are not put in the
 * body. The request answers true to the auth-refresh, device-info and MAC-address hooks.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

/**
 * 購入・DL済アプリ一覧からの削除完了
 *
 */
public class TelegramFinishBuAppDelete extends TelegramPostMethod {

    /** セットパラメータ名:アプリケーションID */
    public static final String PARAM_APPLICATION_ID = "application_id";

	/**
	 * コンストラクタ
	 * @param context
	 * @param logicParam
	 */
	public TelegramFinishBuAppDelete(Context context, LogicParameter logicParam) {
		super(context, logicParam);
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramPostMethod#getHttpConnectUri(android.content.Context)
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseUrl());
		sb.append(context.getString(R.string.net_finishBuAplDelete));
		return sb.toString();
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList) throws TelegramException, AppException {
		// The entry must be an ArrayList or absent, since any other type makes the cast throw. A
		// null or empty list adds no pair; ["7","9"] gives application_id[]=7 and
		// application_id[]=9.
		ArrayList<String> app_id_list = (ArrayList<String>) param.get("KEY_APPLICATION_ID_LIST");

		if(app_id_list != null && app_id_list.size() > 0){
			for(String appId : app_id_list){
				dataList.add(new SimpleEntry<String, String>(PARAM_APPLICATION_ID + "[]", appId));
			}
		}
	}


	@Override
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
}
