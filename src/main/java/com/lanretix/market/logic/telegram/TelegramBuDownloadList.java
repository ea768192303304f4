/*
 * Builds the POST telegram for a paged download list. The body first gets one application_id[]
 * entry for each id cached in a local file, then each String-valued entry of the LogicParameter.
 * It always uses the foreground base URL and asks for MAC-address and device-info headers.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KFileUtil;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramBuDownloadList extends TelegramPostMethod {
	
	/**
	 * File name handed to KFileUtil.loadCachedMyApplications to read the saved application ids.
	 */
	public final static String CACHE_FILE = "myapp_smartpass_cache";
	
	//　Bodyに設定するパラメータキー
	public final static String PARAM_PAGE				= "page";
	public final static String PARAM_NUM				= "num";
	/**
	 * Also the key TelegramBase checks when logging missing body and param items.
	 */
	public final static String PARAM_BU_FLG				= "bu_flg";
	// application_id[]:保存アプリ一覧から設定
	public final static String PARAM_APPLICATION_ID		= "application_id[]";

	public TelegramBuDownloadList(Context context, LogicParameter logicParameter) {
		super(context, logicParameter);
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> params) throws AppException {
		// application_id[]キーの設定を行う
		List<String> downloadList = KFileUtil.loadCachedMyApplications(context, CACHE_FILE);
		// A null cache adds no application_id[] entries, and the request goes on with the other
		// params.
		if (downloadList != null) {
			for (String id : downloadList) {
				params.add(new SimpleEntry<String, String>(PARAM_APPLICATION_ID, id));
			}
		}

		for (String key : param.keySet()){
		    Object value = param.get(key);

		    // Non-String values are skipped, so the List stored by setAppIdList is never sent. For
		    // example, setPage("2") and setNum(20) give page=2 and num=20 after the cached ids.
		    if (value instanceof String) {
		    	params.add(new SimpleEntry<String, String>(key, value.toString()));
		    }
		}
	}
	
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		// Fixed to the foreground base URL, so param.isBgDomain has no effect here.
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_buDownloadList));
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
	
    @Override
    protected boolean needMacAddres() {
        return true;
    }
	
	public static class LogicParameterBuDownloadList extends LogicParameter {
		public LogicParameterBuDownloadList() {
			super();
		}
		
		public void setPage(String page) {
			if (TextUtils.isEmpty(page)) {
				this.remove(PARAM_PAGE);
				return;
			}
			this.put(PARAM_PAGE, page);
		}
		
		public void setNum(int num) {
			// A zero or negative count removes the key, so setNum(0) sends no num field.
			if (num <= 0) {
				this.remove(PARAM_NUM);
				return;
			}
			this.put(PARAM_NUM, String.valueOf(num));
		}
		
		public void setBuFlg(String buFlg) {
			if (TextUtils.isEmpty(buFlg)) {
				this.remove(PARAM_BU_FLG);
				return;
			}
			this.put(PARAM_BU_FLG, buFlg);
		}
		
		/**
		 * Stored as a List under its own key; putHttpRequestBodyParams skips it because it is not
		 * a String.
		 */
		public void setAppIdList(List <String> list) {
			if (list == null) {
				this.remove("KEY_APPLICATION_ID_LIST");
				return;
			}
			this.put("KEY_APPLICATION_ID_LIST", list);
		}

	}
}
