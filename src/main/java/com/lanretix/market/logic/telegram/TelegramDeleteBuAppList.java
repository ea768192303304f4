/*
 * Removes apps from the purchased or downloaded list by POST. The body is built in three passes:
 * each package installed on the device as "package_name[]", each app ID read from the
 * "myapp_cache" file as "application_id[]", then each caller parameter as its own pair. The nested
 * parameter class stores values under those same bracketed keys, so a package name or app ID set
 * there is appended after the device and cache entries and does not replace them. The URI comes
 * from getBaseUrl() plus the net_deleteBuAppList path.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KPackageManager;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;

/**
 * 購入・DL済アプリ一覧からの削除
 *
 */
public class TelegramDeleteBuAppList extends TelegramPostMethod {

	/** app_id */
	public final static String PARAM_APP_ID = "application_id[]";
	/** package name */
	public final static String PARAM_PACKAGE_NAME = "package_name[]";
	/** 購入・DL済アプリキャッシュファイル名 */
	public final static String CACHE_FILE = "myapp_cache";

	/**
	 * コンストラクタ
	 * @param context
	 * @param logicParam
	 */
	public TelegramDeleteBuAppList(Context context, LogicParameter logicParam) {
		super(context, logicParam);
		this.param = logicParam;
		// The context is kept so putHttpRequestBodyParams can query the package manager and read
		// the cache file.
		this.context = context;
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramPostMethod#putHttpRequestBodyParams(java.util.List)
	 */
	@Override
	public void putHttpRequestBodyParams(List<SimpleEntry<String, String>> dataList)
			throws AppException {

		KPackageManager mgr = new KPackageManager(context);
		List<String> packageNameList = mgr.getInstalledPackageNameList();

		//端末内のパッケージ名をセット
		if (packageNameList != null) {
			for (String packageName : packageNameList) {
				dataList.add(new SimpleEntry<String, String>(
						PARAM_PACKAGE_NAME, packageName));
			}
		}
		//キャッシュ済みのアプリID
		List<String> applicationIdList = KFileUtil.loadCachedMyApplications(context, CACHE_FILE);

		// A null result from the cache load skips this pass; the caller parameters are still added
		// afterwards.
		if (applicationIdList != null) {
			for (String applicationId : applicationIdList) {
				dataList.add(new SimpleEntry<String, String>(
						PARAM_APP_ID, applicationId));
			}
		}

		// Example: installed packages p1 and p2, cached ID 10 and setAppId("20") give
		// package_name[]=p1, package_name[]=p2, application_id[]=10, application_id[]=20, in that
		// order.
		for (String key : param.keySet()) {
			String value = param.get(key).toString();

			dataList.add(new SimpleEntry<String, String>(key, value));
		}
	}

	/*
	 * (非 Javadoc)
	 * @see com.lanretix.market.logic.telegram.TelegramPostMethod#getHttpConnectUri(android.content.Context)
	 */
	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseUrl());
		sb.append(context.getString(R.string.net_deleteBuAppList));
		return sb.toString();
	}
	@Override
	protected boolean isAuthRefreshRequest() {
		return true;
	}

	/**
	 * 購入・DL済アプリ一覧からの削除のパラメーター値保持クラス
	 *
	 */
	public static class LogicPrameterForDeleteBuApp extends LogicParameter {

		/**
		 * パッケージ名を設定します。
		 *
		 * @param value
		 */
		public void setPackageName(String value) {
			if (value == null) {
				this.remove(PARAM_PACKAGE_NAME);
			} else {
				this.put(PARAM_PACKAGE_NAME, value);
			}
		}

		/**
		 * アプリIDを設定します。
		 *
		 * @param value
		 */
		public void setAppId(String value) {
			if (value == null) {
				this.remove(PARAM_APP_ID);
			} else {
				this.put(PARAM_APP_ID, value);
			}
		}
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
