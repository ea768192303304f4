/*
 * Builds the POST request that searches for updates to a list of packages. The constructor reads
 * the KEY_IS_MIN_VERSION flag, which picks net_baseurl_initial with net_packageInfoListMinVersion
 * instead of net_baseurl with net_packageInfoList. It also reads the package list stored under
 * KEY_PACKAGE_NAME_LIST. Each package name is sent as a repeated package_name[] body field, and
 * auth refresh and device info are requested from the superclass.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.List;

/**
 * アップデート検索通信コマンド
 *
 */
public class TelegramPackageInfoList extends TelegramPostMethod
{

    public final static String KEY_IS_MIN_VERSION = "KEY_IS_MIN_VERSION";

    /**
     * Stays false when the caller sets no flag, which selects the regular endpoint.
     */
    private boolean mIsMinVersion = false;

	/**
	 * リクエストパラメター(PARAM_PACKAGE_NAME) アップデート対象packageリスト<br>
	 */
	public static final String PARAM_PACKAGE_NAME = "package_name[]";

    List<String> mPackageNameList;

	public TelegramPackageInfoList(Context context,LogicParameter param) {
		super(context,param);
        if(param.containsKey(KEY_IS_MIN_VERSION)){
            this.mIsMinVersion = (Boolean)param.get(KEY_IS_MIN_VERSION);
        }
        mPackageNameList = (List<String>)param.get("KEY_PACKAGE_NAME_LIST");
	}

	@Override
	public String getHttpConnectUri(Context context) {
		StringBuffer buffer = new StringBuffer();
        if( mIsMinVersion ){
            buffer.append(context.getString(R.string.net_baseurl_initial));
            buffer.append(context.getString(R.string.net_packageInfoListMinVersion));
        }else{
            buffer.append(context.getString(R.string.net_baseurl));
		    buffer.append(context.getString(R.string.net_packageInfoList));
        }
		return buffer.toString();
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
	public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> params) throws AppException {
		// A missing list fails as a communication error. An empty list is allowed and sends no
		// package fields, while two names send two package_name[] entries.
		if (mPackageNameList == null) {
			throw new TelegramException(); // 通信エラー
		}
        for (String pkg : mPackageNameList) {
            params.add(new AbstractMap.SimpleEntry<String, String>(TelegramPackageInfoList.PARAM_PACKAGE_NAME, pkg));
        }

	}

}
