/*
 * Sends a license authentication request. The URL picks between two resource paths using the
 * KEY_IS_OPEN_ALML flag, which the constructor reads from the parameter. That flag is kept out of
 * the body and every other entry is sent. chkResponse rejects a reply that lacks a license
 * element, its seed or its create_time.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostLicenseAuth extends TelegramPostMethod {
	private final String TAG = TelegramPostLicenseAuth.class.getSimpleName();
	public static final String PARAM_PACKAGE_NAME = "package_name";
	public static final String PARAM_OS_VERSION = "os_version";
	public static final String PARAM_PRODUCT = "product";
	public static final String PARAM_CARRIER = "carrier";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_AST = "ast";
	public static final String PARAM_SEED = "seed";
	public static final String PARAM_CACHE_FLG = "cache_flg";
	public static final String PARAM_CACHE_TIME = "cache_time";
	public static final String KEY_IS_OPEN_ALML = "KEY_IS_OPEN_ALML";
	/**
	 * Defaults to false, which selects the net_postLicenseAuth path.
	 */
	private boolean mIsOpenAlml = false;

	public TelegramPostLicenseAuth(Context context, LogicParameter parameter) {
		super(context, parameter);

		// The value under this key must be a Boolean or the cast throws ClassCastException.
		if (parameter != null && parameter.containsKey(KEY_IS_OPEN_ALML)) {
			mIsOpenAlml = (Boolean) parameter.get(KEY_IS_OPEN_ALML);
		}
	}

	/**
	 * Package name and seed are removed only when null; cache flag and cache time are also removed
	 * when empty, so an empty string is never sent for them.
	 */
	public static class LogicPrameterForPostLicenseAuth extends LogicParameter {
		/**
		 * パッケージネーム.
		 * 
		 * @param packageName
		 */
		public void setPackageName(String packageName) {
			if (packageName == null) {
				remove(PARAM_PACKAGE_NAME);
			} else {
				put(PARAM_PACKAGE_NAME, packageName);
			}
		}

		/**
		 * シード値.
		 * 
		 * @param seed
		 */
		public void setSeed(String seed) {
			if (seed == null) {
				remove(PARAM_SEED);
			} else {
				put(PARAM_SEED, seed);
			}
		}

		/**
		 * キャッシュフラグ.
		 * 
		 * @param flg
		 */
		public void setCacheFlg(String flg) {
			if (TextUtils.isEmpty(flg)) {
				remove(PARAM_CACHE_FLG);
			} else {
				put(PARAM_CACHE_FLG, flg);
			}
		}

		/**
		 * キャッシュ時間.
		 * 
		 * @param cache_time
		 */
		public void setCacheTime(String cache_time) {
			if (TextUtils.isEmpty(cache_time)) {
				remove(PARAM_CACHE_TIME);
			} else {
				put(PARAM_CACHE_TIME, cache_time);
			}
		}

		/**
		 * Stored as a Boolean under an internal key that is read in the constructor and skipped
		 * when the body is built.
		 */
		public void setIsOpenAlml(boolean isOpenAlml) {
			put(KEY_IS_OPEN_ALML, isOpenAlml);
		}
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(context.getString(R.string.net_baseurl));
		// Logs the flag so the chosen path can be seen in debug output.
		KLog.d(TAG, "IS OPEN ALML:" + mIsOpenAlml);

		if (mIsOpenAlml) {
			uri.append(context.getString(R.string.net_postLicenseAuthOpen));
		} else {
			uri.append(context.getString(R.string.net_postLicenseAuth));
		}
		return uri.toString();
	}

	@Override
	protected boolean needDeviceInfo() {
		return true;
	}

	private boolean isRequestParam(String key) {
		return !KEY_IS_OPEN_ALML.equals(key);
	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) {
		// Every entry except the internal flag is sent through its value's toString.
		for (String key : param.keySet()) {
			if (!isRequestParam(key)) {
				continue;
			}
			final String value = param.get(key).toString();
			results.add(new SimpleEntry<String, String>(key, value));
		}
	}

	@Override
	public void chkResponse(XRoot root) throws AppException {
		// Any of these missing throws TelegramException, so callers can rely on the license, its
		// seed and its create_time all being non-null after a successful check.
		if (root.license == null || root.license.seed == null
				|| root.license.create_time == null) {
			throw new TelegramException();
		}
	}
}
