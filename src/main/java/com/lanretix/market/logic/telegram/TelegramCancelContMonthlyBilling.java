/*
 * Posts a cancellation request for a recurring monthly charge. The URI is the base URL resource
 * followed by the cancel endpoint path, and the body is every entry of the inherited param map
 * sent as one form pair each, in the map's iteration order. Callers fill that map through the
 * nested parameter class, whose two setters drop a key on null instead of storing null. The
 * request answers true to the auth-refresh and device-info hooks, and chkResponse adds no check of
 * its own on the reply.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicPaymentBase;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * 継続課金の解約APIのメソッド
 *
 */
public class TelegramCancelContMonthlyBilling extends TelegramPostMethod {
	/**
	 * アプリケーションID
	 */
	public final static String PARAM_APPLICATION_ID = "application_id";

	/**
	 * セキュリティーパス
	 */
	public final static String PARAM_SECURITY_PASS = "security_pass";

	/**
	 * 商品ID
	 */
	public final static String PARAM_PAC_ID = "pac_id";

	/**
	 * パッケージネーム
	 */
	public final static String PARAM_PACKAGE_NAME = "package_name";

	/**
	 * 認証ID
	 */
	public final static String PARAM_TRANSACTION_ID = "transaction_id";

	/**
	 * mode
	 */
	public static final String PARAM_MODE = "mode";

	/**
	 * referer
	 */
	public static final String PARAM_REFERER = "referer";

	/**
	 * 同意事項
	 */
	public static final String PARAM_AGREEMENT = "agreement";

	public TelegramCancelContMonthlyBilling(Context context, LogicParameter logicParam) {
		super(context, logicParam);
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramPostMethod#getHttpConnectUri(android.content.Context)
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_cancelContMonthlyBilling));
		return sb.toString();
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList) {
		// Each value is turned to text with toString(), so a key holding null would throw here;
		// the setters below keep their keys out of that case by removing them on null.
		for (String key : param.keySet()) {
			String value = param.get(key).toString();
			dataList.add(new SimpleEntry<String, String>(key, value));
		}
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	public void chkResponse(XRoot xml) throws AppException {

	}

	public static class LogicParameterForCancelContMonthlyBilling extends LogicPaymentBase.LogicParameterForPayment {
		@Override
		public void setApplicationId(String applicationId) {
			// Null removes application_id so the body carries no such pair; any other value,
			// including an empty string, is stored and sent.
			if (applicationId == null) {
				this.remove(PARAM_APPLICATION_ID);
			} else {
				this.put(PARAM_APPLICATION_ID, applicationId);
			}
		}

		@Override
		public void setPacId(String packageId) {
			// The value is stored under pac_id with the same rule as setApplicationId: null
			// removes pac_id from the body.
			if (packageId == null) {
				this.remove(PARAM_PAC_ID);
			} else {
				this.put(PARAM_PAC_ID, packageId);
			}
		}
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
