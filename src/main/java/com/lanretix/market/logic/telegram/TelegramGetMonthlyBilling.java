/*
 * Builds the GET request for the monthly fee currently offered for one package and validates the
 * reply. The package name set through LogicPrameterForGetMonthlyBilling is added to the parent's
 * query map. The URI is the base URL resource plus the monthly-billing path. chkResponse demands
 * <monthly_billing> with billing and first_account, and adds PAC checks only when an application
 * is returned with price type 6.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.xml.XRoot;

import java.util.Map;

/**
 * 
 * 現在配信されている月額を取得電文
 */
public class TelegramGetMonthlyBilling extends TelegramGetMethod {
	/** パッケージ名 */
	public static final String PARAM_PACKAGE_NAME = "package_name";

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param in_param
	 */
	public TelegramGetMonthlyBilling(Context context, LogicParameter in_param) {
		super(context, in_param);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		String uri = new StringBuffer()
				.append(context.getString(R.string.net_baseurl))
				.append(context.getString(R.string.net_getMonthlyBilling))
				.toString();
		return uri;
	}

	@Override
	public void chkResponse(XRoot out_param) throws AppException {
		if (out_param.monthly_billing == null) {
			// <monthly_billing>が存在しない
			throw new TelegramException();
		}
		if (out_param.monthly_billing.billing == null
				|| out_param.monthly_billing.first_account == null) {
			// <monthly_billing>内の必須項目がない
			throw new TelegramException();
		}
		// When no <application> comes back, the PAC checks are skipped entirely.
		if (out_param.application != null) {
			// Only price type 6 requires a <pac> element, which must also pass hasMustResponce;
			// for example, price_type "1" skips both checks.
			if ("6".equals(out_param.application.price_type)) {
				if (out_param.pac == null) {
					throw new TelegramException();
				}
				if (!out_param.pac.hasMustResponce()) {
					// 必須項目がない
					throw new TelegramException();
				}
			}
		}
	}

	@Override
	public Map<String, String> getHttpRequestParam(Context context)
			throws CriticalException {
		Map<String, String> params = super.getHttpRequestParam(context);
		// The package name must be set, since the parent's ConcurrentHashMap rejects a null value.
		params.put(PARAM_PACKAGE_NAME, (String) param.get(PARAM_PACKAGE_NAME));

		return params;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	/**
	 * 現在配信されている月額を取得電文の各パラメータ
	 */
	@SuppressWarnings("serial")
	public static class LogicPrameterForGetMonthlyBilling extends
			LogicParameter {
		/**
		 * コンストラクタ
		 */
		public LogicPrameterForGetMonthlyBilling() {
			super();
		}

		/**
		 * パッケージ名のセット
		 *
		 * @param value
		 */
		public void setPackageName(String value) {
			put(PARAM_PACKAGE_NAME, value);
		}
	}
}
