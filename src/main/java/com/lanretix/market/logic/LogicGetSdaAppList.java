/*
 * Fetches the SDA app list through TelegramGetSdaAppList and turns each non-null XApplication into
 * an ApplicationInfo with createFromXApplication. Every entry is marked silent and given the
 * version code currently installed for its package. The list is put into the incoming parameter
 * under KEY_APPLICATION_LIST, and onPostExecuteLogic passes that parameter to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetSdaAppList;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * SDAからの引継ぎ情報を取得
 */
public class LogicGetSdaAppList extends LogicBase
{
	/** アプリケーションリストのキー */
	public static final String KEY_APPLICATION_LIST = "application_list";

	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
			throws AppException
	{
		// アプリリスト取得
		List<XApplication> applications;
		List<ApplicationInfo> vLogicAplications = new Vector<ApplicationInfo>();

		TelegramBase telegram = new TelegramGetSdaAppList(context, param);
		XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);
		applications = xRoot.applications.applications;

		// APLアプリケーションXMLをパースしたデータからロジックアプリケーションデータへ変換
		KPackageManager packageManager = new KPackageManager(context);
		for (int i=0; i<applications.size(); i++)
		{
			XApplication aplApplication = applications.get(i);
			if (aplApplication != null)
			{
				ApplicationInfo appInfo = ApplicationInfo.createFromXApplication(aplApplication);
				appInfo.setIsSilent(true);
				// The installed version code lets consumers compare it with the server version;
				// LogicGetSilentAppList in this document treats -1 as not installed.
				int versionCode = packageManager.getVersionCode(appInfo.getPackageName());
				appInfo.setLocalVersionCode(versionCode);
				vLogicAplications.add(appInfo);
			}
		}

		param.put(KEY_APPLICATION_LIST, vLogicAplications);
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param) throws AppException
	{
		//タスク終了処理に返却値を設定
		callTaskEnd(param);
	}

	@Override
	protected void onCancelledLogic()
	{
		// nop.
	}
}
