/*
 * Sends the list of application ids to the restore-download-list endpoint by POST. The constructor
 * takes the id list from the parameter map, and putHttpRequestBodyParams then writes one
 * "application_id[]" entry per id. The URL is the base URL plus the restore path from string
 * resources, and device info is requested through the base-class hook.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicParameter;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * アプリ復旧ダウンロードリスト取得のテレグラムです。
 * 対象のアプリID一覧を送信します。
 */
public class TelegramAppRestoreDownloadList extends TelegramPostMethod
{

	//-----送信パラメータ---------------------------------------------------
	List<String> mApplicationIdList;
	/**
	 * The trailing [] lets the same key repeat, once for each application id.
	 */
	public static final String PARAM_APPLICATION_ID = "application_id[]";
	//-----送信パラメータ---------------------------------------------------


	public TelegramAppRestoreDownloadList(Context context, LogicParameter param) {
		super(context, param);

		// Unchecked cast of the value stored under "KEY_APPLICATION_LIST". If the key is absent
		// the field stays null, and that case is rejected only when the body is built.
		mApplicationIdList = (List<String>) param.get("KEY_APPLICATION_LIST");

	}

	/**
	 * HTTPのコネクト先のURLを取得します。
	 */
	@Override
	public String getHttpConnectUri(Context context) {

		return new StringBuffer()
				.append(context.getString(R.string.net_baseurl))
				.append(context.getString(R.string.net_appRestoreDownloadList))
				.toString();

	}

	/**
	 * Returns the base-class parameter map unchanged, adding no query parameters of its own.
	 */
	@Override
	public Map<String, String> getHttpRequestParam(Context context) throws CriticalException {

		Map<String, String> param = super.getHttpRequestParam(context);

		return param;

	}

	/**
	 * HTTP のbody の入力データを追加します。.
	 * @param entries HTTP引数のリスト
	 */
	@Override
	public void putHttpRequestBodyParams(List<AbstractMap.SimpleEntry<String, String>> entries) throws AppException {

		// A null list fails with TelegramException. An empty list passes and adds no entries.
		if(mApplicationIdList == null)
			throw new TelegramException();

		for(String applicationId : mApplicationIdList){
			// Entries follow list order and duplicates are kept: ids A, B, A give three entries,
			// application_id[]=A, application_id[]=B and application_id[]=A.
			entries.add(new AbstractMap.SimpleEntry<String, String>(PARAM_APPLICATION_ID, applicationId));
		}

	}


	// デバイス情報をパラメータに含める設定にする
	@Override
	protected boolean needDeviceInfo() { return true; }
}
