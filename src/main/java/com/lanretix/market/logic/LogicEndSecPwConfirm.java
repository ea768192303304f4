/*
 * Sends TelegramEndSecPwConfirm built from the input parameter while a SEND_PROGRESS dialog is
 * shown, ignores the reply and passes the input parameter unchanged to callTaskEnd. The dialog
 * goes through DialogALMLManager when it has an activity, otherwise through DialogManager.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramEndSecPwConfirm;

public class LogicEndSecPwConfirm extends LogicBase
{

	
	/** イベントコード */
	public static final String KEY_CODE = "KEY_CODE";
	
	@Override
	protected void onPreExecuteLogic()
	{
		DialogALMLManager manager = DialogALMLManager.getInstance();
		if (manager.hasActivity())
		{
			manager.showDialog(DialogType.SEND_PROGRESS, null, null);
		}
		else
		{
			DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
		}
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter parameter) throws AppException
	{
		/***** TELEGRAM *****/
		TelegramEndSecPwConfirm telegram = new TelegramEndSecPwConfirm(context, parameter);
		telegramService.getXMLOverConnection(context, telegram);
		
		return parameter;
	}
	
	@Override
	protected void onPostExecuteLogic(LogicParameter param) throws AppException
	{
		DialogALMLManager manager = DialogALMLManager.getInstance();
		// hasActivity is checked again here, so the close goes to whichever manager has an
		// activity at this point.
		if (manager.hasActivity())
		{
			manager.finished(DialogType.SEND_PROGRESS);
		}
		else
		{
			DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
		}
		
		callTaskEnd(param);
	}
	
	@Override
	protected void onCancelledLogic()
	{
		
	}

}
