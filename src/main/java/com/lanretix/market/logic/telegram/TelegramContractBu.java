/*
 * Confirms a paid app purchase by POST. Callers fill the nested parameter class, whose setters
 * each write one wire key: transaction_id, security_pass, carrier, os_version, ast, api_level,
 * mode, bu_entry_id, agreement or password_kbn. putHttpRequestBodyParams then sends every entry of
 * the map as a form pair to the base URL plus the net_contractPremium path. The request answers
 * true to the auth-refresh and device-info hooks.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * 有料アプリ購入確定API
 *
 */
public class TelegramContractBu extends TelegramPostMethod {

	private static final String TAG_SELF = "TELEGRAM_CONTRACT_BU";

	public TelegramContractBu(Context context, LogicParameter logicParam) {
		super(context, logicParam);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.lanretix.market.logic.telegram.TelegramPostMethod#putHttpRequestBodyParams
	 * (java.util.List)
	 */
	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList)
			throws AppException {
		// An IllegalArgumentException raised while the pairs are built is rethrown as
		// TelegramException; the funcOut log below runs only when the loop finishes without an
		// exception.
		try {

			// パラメータのセット
			// 課金ＩＤ（transaction_id）
			// セキュリティＩＤ（security_pass）
			for (String key : param.keySet()) {
				// toString() is called on each value, so every stored value must be non-null; the
				// setters here remove keys on null rather than storing null.
				String value = param.get(key).toString();

				dataList.add(new SimpleEntry<String, String>(key, value));
			}
		} catch (IllegalArgumentException e) {
			throw new TelegramException();
		}
		KLog.funcOut(TAG_SELF, "putHttpRequestBodyParams");
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.lanretix.market.logic.telegram.TelegramPostMethod#getHttpConnectUri(android
	 * .content.Context)
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(context.getString(R.string.net_baseurl));
		sb.append(context.getString(R.string.net_contractPremium));
		return sb.toString();
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	/**
	 * 有料アプリ購入確定APIのパラメータクラス
	 *
	 */
	public static class LogicParameterContractBu extends LogicParameter {
		/**
		 * 課金IDを設定します。
		 *
		 * @param transactionId
		 */
		public void setTransactionId(String transactionId) {
			if (transactionId == null) {
				remove("transaction_id");
			} else {
				put("transaction_id", transactionId);
			}
		}

		/**
		 * セキュリティIDを設定します。
		 *
		 * @param securityPass
		 */
		public void setSecurityPass(String securityPass) {
			if (securityPass == null) {
				remove("security_pass");
			} else {
				put("security_pass", securityPass);
			}
		}

		/**
		 * キャリア名称を設定します。
		 *
		 * @param carrierName
		 */
		public void setCarrierName(String carrierName) {
			if (carrierName == null) {
				remove("carrier");
			} else {
				put("carrier", carrierName);
			}
		}

		/**
		 * OSバージョンを設定します。
		 *
		 * @param osVersion
		 */
		public void setOsVersion(String osVersion) {
			if (osVersion == null) {
				remove("os_version");
			} else {
				put("os_version", osVersion);
			}
		}

		/**
		 * ASTを設定します。
		 *
		 * @param ast
		 */
		public void setAst(String ast) {
			if (ast == null) {
				remove("ast");
			} else {
				put("ast", ast);
			}
		}

		/**
		 * API Levelを設定します。
		 *
		 * @param apiLevel
		 */
		public void setApiLevel(String apiLevel) {
			if (apiLevel == null) {
				remove("api_level");
			} else {
				put("api_level", apiLevel);
			}
		}

		public void setMode(String mode) {
			if (mode == null) {
				remove("mode");
			} else {
				put("mode", mode);
			}
		}

		/**
		 * 販売装置IDを設定します。空文字の場合は何もしません。
		 *
		 * @param buEntryId
		 */
		public void setBuEntryId(String buEntryId) {
			// There are three cases: null removes the key, "" leaves any earlier value in place,
			// and anything else is stored. Example: setBuEntryId("E1") followed by
			// setBuEntryId("") still sends bu_entry_id=E1.
			if (buEntryId == null) {
				remove("bu_entry_id");
			} else if (buEntryId.length() > 0) {
				put("bu_entry_id", buEntryId);
			}
		}

		public void setAgreement(String agreement) {
			if (agreement == null) {
				remove("agreement");
			} else {
				put("agreement", agreement);
			}
		}

		/**
		 * 購入画面で選択した認証パスワード区分を設定する。
		 */
		public void setPasswordKbn(String passwordKbn) {
			// Unlike the other setters here, an empty string also removes the key, since
			// TextUtils.isEmpty is true for both null and "".
			if (TextUtils.isEmpty(passwordKbn)) {
				remove("password_kbn");
			} else {
				put("password_kbn", passwordKbn);
			}
		}
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
}
