/*
 * Fetches the link list with TelegramGetAccessList and returns it in the caller's parameter under
 * KEY_ACCESS_LIST. onPostExecuteLogic then stores it in SaveData and writes SaveData to file
 * before ending the task.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetAccessList;
import com.lanretix.market.xml.XResult;
import com.lanretix.market.xml.XRoot;

import java.util.List;

/**
 * アクセスポイント取得
 * 
 */
public class LogicGetAccessList extends LogicBase
{
	/** 出力値-アクセスポイントキー */
	public static final String KEY_ACCESS_LIST = "KEY_ACCESS_LIST";
	/** 入力値-ajaxリクエストか */
	public static final String KEY_WITH_ACCESSLIST = "KEY_WITH_ACCESSLIST";

	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(final LogicParameter parameter) throws AppException	{
		/***** TELEGRAM *****/
		TelegramGetAccessList telegram = new TelegramGetAccessList(context, parameter);

		try
		{
		
			/***** NETWORK *****/
			XRoot xmlRoot = telegramService.getXMLOverConnection(context, telegram);
			parameter.put(KEY_ACCESS_LIST, xmlRoot.links.linklist);
	        
			String ajaxFlg = (String)parameter.get(KEY_WITH_ACCESSLIST);
			// A missing value becomes an empty string, so readers of the returned parameter get a
			// String here.
			parameter.put(KEY_WITH_ACCESSLIST, (ajaxFlg == null ? "" : ajaxFlg));
		}
		catch(TelegramException te)
        {
			// Server code 599 is rethrown as is, and any other code becomes
			// ContinuableException.
			if( XResult.RESULT_CODE_SERVER_MAINTENANCE == te.serverResultCode )
				throw te;
			else
				throw new ContinuableException();
        }
        
		return parameter;
	}
	
	@Override
	protected void onPostExecuteLogic(LogicParameter parameter) throws AppException
	{
		// The saved list is replaced, not merged, and the file is written before callTaskEnd, so
		// the task ends after the save.
		SaveData.getInstance().accessList = (List)parameter.get(KEY_ACCESS_LIST);
		SaveData.saveDatasToFile(context);
		callTaskEnd(parameter);
	}

	@Override
	protected void onCancelledLogic()
	{
	}
}
