/*
 * Requests a recurring monthly charge for a product by POST. The constants name the wire keys, and
 * the nested parameter class writes the application ID, name, version, signature and billing
 * entries. Every entry in the map is then sent as a form pair to the base URL plus the
 * net_contractMonthlyBilling path. The request answers true to the auth-refresh and device-info
 * hooks, and chkResponse adds no check of its own on the reply.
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
 * 継続課金の商品取得及び課金APIのメソッド
 *
 */
public class TelegramContractMonthlyBilling extends TelegramPostMethod {

	/**
	 * アプリケーションバージョン
	 */
	public final static String PARAM_APPLICATION_VERSION = "application_version";

	/**
	 * マーケットシグネチャー
	 */
	public final static String PARAM_SIGNATURE = "signature";

	/**
	 * バンドリングID
	 */
	public static final String PARAM_BILLING = "billing";

	/**
	 * アプリケーションID
	 */
	public final static String PARAM_APPLICATION_ID = "application_id";

	/**
	 * アプリケーション名
	 */
	public final static String PARAM_APPLICATION_NAME = "application_name";

	/**
	 * セキュリティーパス
	 */
	public final static String PARAM_SECURITY_PASS = "security_pass";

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
	 * 警告フラグ
	 */
	public static final String PARAM_WARNING_FLG = "warning_flg";

	/**
	 * 同意事項
	 */
	public static final String PARAM_AGREEMENT = "agreement";

	public TelegramContractMonthlyBilling(Context context, LogicParameter logicParam) {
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
		sb.append(context.getString(R.string.net_contractMonthlyBilling));
		return sb.toString();
	}

	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList) {

		// Pairs follow the map's iteration order, and each value goes through toString(), so every
		// stored value must be non-null when the body is built.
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

	public static class LogicParameterForContractMonthlyBilling extends LogicPaymentBase.LogicParameterForPayment {
		@Override
		public void setApplicationId(String applicationId) {
			this.put(PARAM_APPLICATION_ID, applicationId);
		}

		public void setApplicationName(String applicationName) {
			// Null removes application_name so it is left out of the body; any other value,
			// including "", is sent as given.
			if (applicationName == null) {
				this.remove(PARAM_APPLICATION_NAME);
			} else {
				this.put(PARAM_APPLICATION_NAME, applicationName);
			}
		}

		public void setApplicationVersion(String applicationVersion) {
			// Same null rule: application_version is dropped on null and otherwise overwritten
			// with the new value.
			if (applicationVersion == null) {
				this.remove(PARAM_APPLICATION_VERSION);
			} else {
				this.put(PARAM_APPLICATION_VERSION, applicationVersion);
			}
		}

		public void setSignature(String signature) {
			// Null drops signature from the body; any non-null value replaces the earlier one.
			if (signature == null) {
				this.remove(PARAM_SIGNATURE);
			} else {
				this.put(PARAM_SIGNATURE, signature);
			}
		}

		public void setBilling(String billing) {
			// Null removes billing from the body; any other value is stored and sent under the
			// "billing" key.
			if (billing == null) {
				this.remove(PARAM_BILLING);
			} else {
				this.put(PARAM_BILLING, billing);
			}
		}
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
