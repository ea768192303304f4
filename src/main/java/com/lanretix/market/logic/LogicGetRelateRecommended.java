/*
 * Requests related recommendations through TelegramGetRelateRecommended and turns each parsed
 * XApplication into an ApplicationInfo by copying ten fields one by one, skipping null entries.
 * The resulting Vector keeps the order of the reply and is put into the incoming parameter under
 * KEY_APPLICATIONS. onPostExecuteLogic then passes that parameter to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetRelateRecommended;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * ここからのおすすめアプリロジック
 */
public class LogicGetRelateRecommended extends LogicBase
{
	/* 【putする値のキー】 */
	/** アプリ情報のリスト */
	public static final String KEY_APPLICATIONS = "KEY_APPLICATIONS";
	/** アプリケーションのID */
	public static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";

	//	保持するデータ
	public LogicParameter result;


	@Override
	protected void onPreExecuteLogic()
	{
		// nop.
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		TelegramBase telegram = new TelegramGetRelateRecommended(context, param);
		XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);

		// アプリリスト解析
		// APLアプリケーションXMLをパースしたデータからロジックアプリケーションデータへ変換
		Vector<ApplicationInfo> vLogicAplications = new Vector<ApplicationInfo>();
		// An empty list in the reply produces an empty Vector, which is still put under
		// KEY_APPLICATIONS, so callers always find the key after a successful request.
		List<XApplication> applications = xRoot.applications.applications;
		for (int i=0; i<applications.size(); i++)
		{
			XApplication aplApplication = applications.get(i);
			if (aplApplication != null)
			{
				// The fields are copied explicitly here instead of through
				// ApplicationInfo.createFromXApplication, so only these ten values are set; a new
				// XApplication field reaches ApplicationInfo only if a setter call is added here.
				ApplicationInfo appInfo = new ApplicationInfo();
				appInfo.setApplicationId(aplApplication.application_id);
				appInfo.setCertified(aplApplication.kddiCertified);
				appInfo.setApplicationName(aplApplication.application_name);
				appInfo.setPrice(aplApplication.price);
				appInfo.setPriceType(aplApplication.price_type);
				appInfo.setCreator(aplApplication.creator);
				appInfo.setShoulder(aplApplication.shoulder);
				appInfo.setPackageName(aplApplication.package_name);
				appInfo.setIcon_url(aplApplication.icon_url);
				appInfo.setProvideForm(aplApplication.provide_form);
				vLogicAplications.add(appInfo);
			}
		}
		// The Vector replaces any earlier value under this key in the same parameter.
		param.put(LogicGetRelateRecommended.KEY_APPLICATIONS, vLogicAplications);
		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param)
		throws AppException
	{
		//タスク終了処理に返却値を設定
		callTaskEnd(param);
	}

	@Override
	protected void onCancelledLogic()
	{
	}
}
