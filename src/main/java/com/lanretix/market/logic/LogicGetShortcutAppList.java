/*
 * Fetches the shortcut app list through TelegramGetShortcutAppList and converts each non-null
 * parsed XApplication with ApplicationInfo.createFromXApplication. The list is put under
 * KEY_APPLICATION_LIST, together with the server's list total under KEY_LOGIC_TOTAL. The incoming
 * parameter is returned and passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetShortcutAppList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

/**
 * ショートカットアプリ一覧取得ロジック
 */
public class LogicGetShortcutAppList extends LogicBase
{
	/* 【putする値のキー】 */
	/** アプリケーションの一覧のキー */
	public static final String KEY_APPLICATION_LIST = "KEY_APPLICATION_LIST";
	/** 総件数のキー */
	public static final String KEY_LOGIC_TOTAL = "KEY_LOGIC_TOTAL";
	/** リファラ */
	public static final String KEY_REFERER = "KEY_REFERER";

	@Override
	protected void onPreExecuteLogic()
	{
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		// アプリリスト取得
		XRoot xRoot;
		List<ApplicationInfo> vLogicAplications = new Vector<ApplicationInfo>();

		TelegramBase telegram = new TelegramGetShortcutAppList(context, param);
		xRoot = telegramService.getXMLOverConnection(context, telegram);

		// APLアプリケーションXMLをパースしたデータからロジックアプリケーションデータへ変換
		List<XApplication> applications = xRoot.applications.applications;
		for (int i=0; i<applications.size(); i++)
		{
			XApplication aplApplication = applications.get(i);
			if (aplApplication != null)
			{
				ApplicationInfo info = ApplicationInfo.createFromXApplication(aplApplication);
				vLogicAplications.add(info);
			}
		}

		// The total comes from the list element of the reply, not from the size of the converted
		// list, so the two can differ: three entries with one null give a list of two while the
		// total stays as sent.
		param.put(KEY_LOGIC_TOTAL, xRoot.list.total);
		param.put(KEY_APPLICATION_LIST, vLogicAplications);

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
