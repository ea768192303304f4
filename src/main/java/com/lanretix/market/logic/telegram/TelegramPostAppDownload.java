/*
 * Builds the POST request for an application download. Callers fill a
 * LogicPrameterForPostAppDownload through its setters; the constructor reads three internal KEY_*
 * entries back into fields, and isRequestParam keeps those entries out of the body while the
 * PARAM_* entries become form fields. Signatures live outside the map and become repeated
 * "signature[]" fields. Line info and, when enabled, the size of a partially saved APK are
 * appended so the server can resume an interrupted download. After the call, getCopyProtection
 * reads the "copy-protection" response header.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicWalletParameter;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XApplication;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostAppDownload extends TelegramPostMethod {

	/**
	 * Setters either put the value or remove the key when it is null, so a cleared field is absent
	 * from the body rather than sent as text. Boolean setters for agreement and warning store "1"
	 * when true and remove the key when false.
	 */
	public static class LogicPrameterForPostAppDownload extends
			LogicWalletParameter {

		/**
		 * Kept in a field instead of the map, so the key loop in putHttpRequestBodyParams never
		 * sends the array's toString; it is expanded separately into repeated fields.
		 */
		private String[] signature = null;

		public void setApplicationId(String applicationId) {
			if (applicationId == null) {
				remove(PARAM_APPLICATION_ID);
			} else {
				put(PARAM_APPLICATION_ID, applicationId);
			}
		}

		public void setMode(String mode) {
			if (mode == null) {
				remove(PARAM_MODE);
			} else {
				put(PARAM_MODE, mode);
			}
		}

		public void setTransactionId(String transactionId) {
			if (transactionId == null) {
				remove(PARAM_TRANSACTION_ID);
			} else {
				put(PARAM_TRANSACTION_ID, transactionId);
			}
		}

		public void setAgreement(boolean flg) {
			if (flg) {
				put(PARAM_AGREEMENT, "1");
			} else {
				remove(PARAM_AGREEMENT);
			}
		}

		public void setSecurityPass(String pass) {
			if (pass == null) {
				remove(PARAM_SECURITY_PASS);
			} else {
				put(PARAM_SECURITY_PASS, pass);
			}
		}

		public void setApplicationName(String applicationName) {
			if (applicationName == null) {
				remove(PARAM_APPLICATION_NAME);
			} else {
				put(PARAM_APPLICATION_NAME, applicationName);
			}
		}

		public void setPackageName(String packageName) {
			if (packageName == null) {
				remove(PARAM_PACKAGE_NAME);
			} else {
				put(PARAM_PACKAGE_NAME, packageName);
			}
		}

		public void setApplicationVersion(String applicationVersion) {
			if (applicationVersion == null) {
				remove(PARAM_APPLICATION_VERSION);
			} else {
				put(PARAM_APPLICATION_VERSION, applicationVersion);
			}
		}

		public void setSignature(String[] signature) {
			this.signature = signature;
		}

		public String[] getSignature() {
			return signature;
		}

		public void setWarnningFlag(boolean flag) {
			if (flag) {
				put(PARAM_WARNNING_FLAG, "1");
			} else {
				remove(PARAM_WARNNING_FLAG);
			}
		}

		@Override
		public void setReferer(String referer) {
			if (referer == null) {
				remove(PARAM_REFERER);
			} else {
				put(PARAM_REFERER, referer);
			}
		}

		public void setMarketVersion(String marketVersion) {
			put(PARAM_MARKET_VERSION, marketVersion);
		}

		/**
		 * A null application leaves existing entries untouched; otherwise each of the four fields
		 * is copied, and a null field removes its key.
		 */
		public void setXApplication(XApplication application) {
			if (application == null) {
				return;
			}
			setApplicationId(application.application_id);
			setApplicationName(application.application_name);
			setApplicationVersion(application.application_version);
			setPackageName(application.package_name);
		}

		/**
		 * provide_target.
		 * 
		 * @param provideTarget
		 */
		public void setProvideTarget(String provideTarget) {
			if (provideTarget == null) {
				remove(PARAM_PROVIDE_TARGET);
			} else {
				put(PARAM_PROVIDE_TARGET, provideTarget);
			}
		}

		/**
		 * セキュリティパスワード認証区分.
		 * 
		 * @param passwordKbn
		 *            有効無効
		 */
		public void setPasswordKbn(String passwordKbn) {
			if (passwordKbn == null) {
				remove(PARAM_PASSWORD_KBN);
			} else {
				put(PARAM_PASSWORD_KBN, passwordKbn);
			}
		}

		/**
		 * Stored as a Boolean under an internal key; the constructor casts it back and
		 * isRequestParam keeps it out of the request body.
		 */
		public void setBackground(boolean isBackground) {
			put(KEY_IS_BACKGROUND, isBackground);
		}

		public void setRequestApkSize(boolean isRequestApkSize) {
			put(KEY_IS_REQUEST_APK_SIZE, isRequestApkSize);
		}

		/**
		 * Names the package whose partial APK file putApkSize measures; without it no apk_size
		 * field is sent.
		 */
		public void setDownloadAppPackageName(String packagename) {
			put(KEY_DOWNLOAD_APP_PACKAGE_NAME, packagename);
		}
	}

	public static final String HEADER_COPY_PROTECTION = "copy-protection";

	public static final String PARAM_APPLICATION_ID = "application_id";
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_TRANSACTION_ID = "transaction_id";
	public static final String PARAM_AGREEMENT = "agreement";
	public static final String PARAM_SECURITY_PASS = "security_pass";
	public static final String PARAM_APPLICATION_NAME = "application_name";
	public static final String PARAM_PACKAGE_NAME = "package_name";
	public static final String PARAM_APPLICATION_VERSION = "application_version";
	public static final String PARAM_SIGUNATURE = "signature";
	public static final String PARAM_WARNNING_FLAG = "warning_flg";
	public static final String PARAM_REFERER = "referer";
	public static final String PARAM_MARKET_VERSION = "market_version";
	public static final String PARAM_APK_SIZE = "apk_size";
	public static final String PARAM_PROVIDE_TARGET = "provide_target";
	public static final String PARAM_PASSWORD_KBN = "password_kbn";

	private static final String KEY_IS_BACKGROUND = "KEY_IS_BACKGROUND";
	private static final String KEY_IS_REQUEST_APK_SIZE = "KEY_IS_REQUEST_APK_SIZE";

	private static final String KEY_DOWNLOAD_APP_PACKAGE_NAME = "KEY_DOWNLOAD_APP_PACKAGE_NAME";

	/**
	 * Defaults apply when the parameter lacks the keys: foreground path, APK size requested, and
	 * no package name, which makes putApkSize add nothing.
	 */
	private boolean mIsBackground = false;
	private boolean mIsRequestApkSize = true;
	private String mDownloadAppPackageName = null;

	public TelegramPostAppDownload(Context context,
			LogicParameter logicParameter) {
		super(context, logicParameter);
		// The value under this key must be a Boolean, or the cast throws ClassCastException; a
		// null parameter keeps all three defaults.
		if (logicParameter != null && logicParameter.containsKey(KEY_IS_BACKGROUND)) {
			mIsBackground = (Boolean) logicParameter.get(KEY_IS_BACKGROUND);
		}

		if (logicParameter != null && logicParameter.containsKey(KEY_IS_REQUEST_APK_SIZE)) {
			mIsRequestApkSize = (Boolean) logicParameter
					.get(KEY_IS_REQUEST_APK_SIZE);
		}

		if (logicParameter != null && logicParameter.containsKey(KEY_DOWNLOAD_APP_PACKAGE_NAME)) {
			mDownloadAppPackageName = (String) logicParameter
					.get(KEY_DOWNLOAD_APP_PACKAGE_NAME);
		}

	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(getBaseUrl());
		// The background flag chooses between two resource paths appended to the same base URL.
		if (mIsBackground) {
			uri.append(context.getString(R.string.net_postAppDownloadBg));
		} else {
			uri.append(context.getString(R.string.net_postAppDownloadFg));
		}
		return uri.toString();
	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) {
		// Every map entry except the three internal keys is sent, using its value's toString.
		for (String key : param.keySet()) {
			if (!isRequestParam(key)) {
				continue;
			}
			final String value = param.get(key).toString();
			results.add(new SimpleEntry<String, String>(key, value));
		}

		// 署名はパラメーターと区別する.
		if (param instanceof LogicPrameterForPostAppDownload) {
			String[] signatureArray = ((LogicPrameterForPostAppDownload) param)
					.getSignature();
			if (signatureArray != null && signatureArray.length > 0) {
				for (String signature : signatureArray) {
					// 署名は同キーを複数パラメータとして持つ.
					results.add(new SimpleEntry<String, String>("signature[]",
							signature));
				}
			}
		}

		// line_info
		putLineInfoForPost(results, context);

		// When size reporting is off, only a debug log line is written and no apk_size field is
		// added.
		if( mIsRequestApkSize) {
			putApkSize(results);
		} else {
			KLog.d("DL中断再開", "付与するapkのサイズ=>なし");	
		}
	}

	/**
	 * Returns null when no response headers are available or the header is absent; the header
	 * value is cast to String.
	 */
	public String getCopyProtection() {
		LogicParameter headers = getResponseHeaders();
		if (headers != null) {
			return (String) headers.get(HEADER_COPY_PROTECTION);
		}
		return null;
	}

	/**
	 * 自動中断再開ファイルのサイズ
	 * 
	 * @param results
	 */
	private void putApkSize(List<SimpleEntry<String, String>> results) {
		// apk_size is added only when all checks pass: abort data exists for this application id,
		// the package name is non-empty, the file exists, and its length is above zero. For
		// example, a 1048576-byte partial file adds "apk_size"="1048576".
		String applicationId = (String) param.get(PARAM_APPLICATION_ID);
		DownloadAbortManager manager = new DownloadAbortManager(context);
		if (!manager.checkAvailableAbortData(applicationId)) {
			return;
		}
		if( TextUtils.isEmpty(mDownloadAppPackageName)){
			return;
		}
		File file = getAbortBinary();
		if (!file.exists()) {
			return;
		}
		long size = file.length();
		if (size > 0) {
			results.add(new SimpleEntry<String, String>(PARAM_APK_SIZE, String
					.valueOf(size)));
			KLog.d("DL中断再開", "付与するapkのサイズ=>(" + size + ")");

		}
	}

	/**
	 * The file name is the decimal hashCode of the package name plus ".apk" under the
	 * DownloadHelper save path, so one package name always maps to the same file; a negative hash
	 * gives a name starting with "-".
	 */
	private File getAbortBinary() {
		DownloadHelper helper = new DownloadHelper(context);
		return new File(helper.getSavePath(),
				String.valueOf(mDownloadAppPackageName.hashCode()) + ".apk");
	}
	
	/**
	 * リクエストのパラメータとしてキーを利用するかどうかの判定.<br />
	 * 内部的にしか利用しないキーを除外する
	 * 
	 * @param key
	 * @return true:利用する.
	 */
	private boolean isRequestParam(String key) {
		// These keys only carry constructor flags and must not reach the server.
		if (KEY_IS_BACKGROUND.equals(key)) {
			return false;
		}

		if (KEY_IS_REQUEST_APK_SIZE.equals(key)) {
			return false;
		}

		if (KEY_DOWNLOAD_APP_PACKAGE_NAME.equals(key)) {
			return false;
		}
		return true;
	}

	/**
	 * This and the next two hooks all return true, requesting device info, the MAC address and
	 * auth refresh handling.
	 */
	@Override
	protected boolean needDeviceInfo() {
		return true;
	}
	
	@Override
	protected boolean needMacAddres() {
		return true;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}
}
