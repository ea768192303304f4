/*
 * Requests the list of linked payment services and returns them as PayServiceInfo objects under
 * KEY_SERVICES. Some server error codes become a message under KEY_ERROR instead of an exception,
 * so callers check both keys.
 */
package com.lanretix.market.logic;

import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.PayServiceInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetLinkAppList;
import com.lanretix.market.xml.XPayService;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

public class LogicGetLinkAppList extends LogicBase {

	public static final String KEY_SERVICES		= "KEY_SERVICES";
	public static final String KEY_ERROR		= "KEY_ERROR";

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {

		LogicParameter retVal = new LogicParameter();
		TelegramGetLinkAppList telegram = new TelegramGetLinkAppList(this.context, param);
		XRoot root;
		// The three auth error codes are rethrown wrapped; link and parameter errors return the
		// server message, or a default string when it is empty; other server codes return the
		// default string; any other Throwable is wrapped and thrown.
		try {
			root = this.telegramService.getXMLOverConnection(this.context, telegram);
		} catch (Throwable th) {
			if (th instanceof TelegramException) {
				TelegramException te = (TelegramException)th;
				switch(te.serverResultCode){
				case XResult.RESULT_CODE_COCOA_AUTH_ERROR:
				case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
				case XResult.RESULT_CODE_COCOA_CANNOT_AUTH_ERROR:
					throw new TelegramException(th);
				case XResult.RESULT_CODE_SERVICES_LNK_ERROR:
				case XResult.RESULT_CODE_PARAMETER_ERROR:
					String message = te.messageStr;
					retVal.put(KEY_ERROR, TextUtils.isEmpty(message) ? this.context.getString(R.string.services_app_connect_error) : message);
					return retVal;
				default:
					retVal.put(KEY_ERROR, this.context.getString(R.string.services_app_connect_error));
					return retVal;
				}
			}
			throw new TelegramException(th);
		}

		// When the response or its pay_services section is null, neither key is set and an empty
		// result is returned.
		if (root != null && root.pay_services != null) {
			List<PayServiceInfo> list = new ArrayList<PayServiceInfo>();
			// A null service list still yields KEY_SERVICES, holding an empty list.
			if (root.pay_services.payservice_list != null) {
				for (XPayService service : root.pay_services.payservice_list) {
					PayServiceInfo info = new PayServiceInfo();
					info.setCreator(service.creator);
					info.setServiceName(service.service_name);
					info.setUrl(service.url);
					list.add(info);
				}
			}
			retVal.put(KEY_SERVICES, list);
		}
		return retVal;
	}


	/**
	 * 処理のキャンセル時にコールバック
	 */
	@Override
	protected void onCancelledLogic() {
	}


	/**
	 * 処理の終了時にコールバック
	 */
	@Override
	protected void onPostExecuteLogic(LogicParameter result)throws AppException {
		callTaskEnd(result);
	}


	/**
	 * 処理の実行前にコールバック
	 */
	@Override
	protected void onPreExecuteLogic() {
	}

}
