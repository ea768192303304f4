/*
 * Builds the POST for an app download during initial setting, addressed under the
 * net_baseurl_initial resource. Every parameter entry is sent, then an "imei" field derived from
 * the device identifier, then the size of a partially saved APK. Unlike TelegramPostAppDownload,
 * the package name of the partial file comes from DownloadAbortManager's stored abort data.
 * Neither device info nor the MAC address is requested. A RuntimePermissionException while reading
 * the identifier is rethrown as CriticalException.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.DownloadAbortManager;
import com.lanretix.market.device.uniqueinfo.AndroidId;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoFactory;
import com.lanretix.market.device.uniqueinfo.Imei;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.RuntimePermissionException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.service.DownloadHelper;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.math.BigInteger;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;

public class TelegramPostInitialSettingAppDownload extends TelegramPostMethod {

	/**
	 * Each setter puts the value or removes its key when the value is null, so a cleared field is
	 * not sent.
	 */
	public static class LogicParameterForPostInitialSettingAppDownload extends
			LogicParameter {

		public void setApplicationId(String applicationId) {
			if (applicationId == null) {
				remove(PARAM_APPLICATION_ID);
			} else {
				put(PARAM_APPLICATION_ID, applicationId);
			}
		}

		public void setReferer(String referer) {
			if (referer == null) {
				remove(PARAM_REFERER);
			} else {
				put(PARAM_REFERER, referer);
			}
		}

		public void setGa(String ga) {
			if (ga == null) {
				remove(PARAM_GA);
			} else {
				put(PARAM_GA, ga);
			}
		}

		public void setStatusId(String statusId) {
			if (statusId == null) {
				remove(PARAM_STATUS_ID);
			} else {
				put(PARAM_STATUS_ID, statusId);
			}
		}

		public void setDeliveryType(String deliveryType) {
			if (deliveryType == null) {
				remove(PARAM_DELIVERY_TYPE);
			} else {
				put(PARAM_DELIVERY_TYPE, deliveryType);
			}
		}
	}

	public static final String HEADER_COPY_PROTECTION = "copy-protection";

	public static final String PARAM_APPLICATION_ID = "application_id";
	public static final String PARAM_REFERER = "referer";

	public static final String PARAM_APK_SIZE = "apk_size";

	public static final String PARAM_GA = "ga";
	public static final String PARAM_DELIVERY_TYPE = "delivery_type";
	public static final String PARAM_STATUS_ID = "status_id";
	public static final String PARAM_IMEI = "imei";
	/**
	 * Length of the value sent as imei when it is derived from the Android ID: longer values are
	 * cut and shorter ones zero-padded to this many digits.
	 */
	private static final int MAX_IMEI_LENGTH = 15;

	public TelegramPostInitialSettingAppDownload(Context context,
			LogicParameter logicParameter) {
		super(context, logicParameter);
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer uri = new StringBuffer();
		uri.append(context.getString(R.string.net_baseurl_initial));
		uri.append(context
				.getString(R.string.net_postInitialSettingAppDownload));
		return uri.toString();
	}

	@Override
	public void putHttpRequestBodyParams(
			List<SimpleEntry<String, String>> results) throws CriticalException {
		// isRequestParam always returns true here, so every entry is sent through its value's
		// toString.
		for (String key : param.keySet()) {
			if (!isRequestParam(key)) {
				continue;
			}
			final String value = param.get(key).toString();
			results.add(new SimpleEntry<String, String>(key, value));
		}
		// imei仕様
		try {
			// A permission failure aborts building the body, so apk_size is not added in that
			// case.
			putImei(results);
		} catch (RuntimePermissionException e) {
			throw new CriticalException(e);
		}
		putApkSize(results);

	}

	/**
	 * 自動中断再開ファイルのサイズ
	 * 
	 * @param results
	 */
	private void putApkSize(List<SimpleEntry<String, String>> results) {
		// apk_size is added only when abort data exists for this application id, that data names a
		// package, the file exists and its length is above zero.
		String applicationId = (String) param.get(PARAM_APPLICATION_ID);
		DownloadAbortManager manager = new DownloadAbortManager(context);
		if (!manager.checkAvailableAbortData(applicationId)) {
			return;
		}
		// The package name is taken from the stored abort data, not from the request parameters.
		String packageName = manager.getAbortData().getPkgName();
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		File file = getAbortBinary(packageName);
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
	 * Same naming as the partial file: decimal hashCode of the package name plus ".apk" in the
	 * DownloadHelper save path.
	 */
	private File getAbortBinary(String packageName) {
		DownloadHelper helper = new DownloadHelper(context);
		return new File(helper.getSavePath(),
				String.valueOf(packageName.hashCode()) + ".apk");
	}

	protected void putImei(List<SimpleEntry<String, String>> results)
			throws RuntimePermissionException {
		String imei = null;
		// The identifier source is chosen by the static factory type; any other type leaves imei
		// null, so no field is added.
		switch (DeviceUniqueInfoFactory.sType) {
		case IMEI:
			Imei iduique = new Imei(context);
			imei = iduique.getIMEI();
			break;
		case ANDROID_ID:
			AndroidId aid = new AndroidId(context);
			String androidId = aid.getAndroidId();
			BigInteger bi;
			try {
				// The Android ID is read as hexadecimal; a value that does not parse returns
				// without adding an imei field.
				bi = new BigInteger(androidId, 16);
			} catch (NumberFormatException e) {
				return;
			}
			// The number is rendered in decimal. For hex "ff", bi is 255, which has 3 digits and
			// is formatted with "%015d" to "000000000000255". A value with more than 15 decimal
			// digits keeps only its first 15.
			final String intAndroidId = bi.toString();
			if (intAndroidId.length() > MAX_IMEI_LENGTH) {
				imei = intAndroidId.substring(0, MAX_IMEI_LENGTH);
			} else {
				imei = String.format("%0" + String.valueOf(MAX_IMEI_LENGTH)
						+ "d", bi);
			}
			break;
		}

		// The field is added only when results and context are non-null and imei is non-empty.
		if (results != null && context != null
				&& !TextUtils.isEmpty(imei)) {
			results.add(new SimpleEntry<String, String>(PARAM_IMEI, imei));
		}
	}

	/**
	 * リクエストのパラメータとしてキーを利用するかどうかの判定.<br />
	 * 
	 * @param key
	 * @return true:利用する.
	 */
	private boolean isRequestParam(String key) {
		return true;
	}

	/**
	 * This and the next hook turn off device info and the MAC address; auth refresh handling stays
	 * on.
	 */
	@Override
	protected boolean needDeviceInfo() {
		return false;
	}

	@Override
	protected boolean needMacAddres() {
		return false;
	}

	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}
}
