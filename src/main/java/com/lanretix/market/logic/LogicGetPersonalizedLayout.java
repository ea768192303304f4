/*
 * Requests the personalized layout through TelegramGetPersonalizedLayout and, when the reply
 * carries a layout string, stores that string in the incoming parameter under KEY_LAYOUT. The same
 * parameter is returned and then handed to callTaskEnd by onPostExecuteLogic. In a debuggable
 * build with DEBUG_RESPONSE switched on, createDebugResponse replaces the parsed layout_info with
 * a fixed sample before the layout is read.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetPersonalizedLayout;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XLayoutInfo;
import com.lanretix.market.xml.XRoot;

public class LogicGetPersonalizedLayout extends LogicBase
{
	/* 【putする値のキー】 */
	/** レイアウト情報のキー */
	public static final String KEY_LAYOUT = "KEY_LAYOUT";

	/** デバッグレスポンス作成フラグ（trueにするとデバッグレスポンスを作成する。） */
	private static final boolean DEBUG_RESPONSE = false;

	@Override
	protected void onPreExecuteLogic()
	{
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter param)
		throws AppException
	{
		TelegramBase telegram = new TelegramGetPersonalizedLayout(context, param);
		XRoot result = telegramService.getXMLOverConnection(context, telegram);

		if(KStaticInfo.isDebuggable() && DEBUG_RESPONSE) {
			createDebugResponse(result);
		}

		// Both levels are checked because either layout_info or its layout may be absent; in that
		// case KEY_LAYOUT is not put at all, so callers must handle a missing key.
		if (result.layout_info != null && result.layout_info.layout != null) {
			param.put(KEY_LAYOUT, result.layout_info.layout);
		}

		return param;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter param)
		throws AppException
	{
		callTaskEnd(param);
	}

	@Override
	protected void onCancelledLogic()
	{
	}

	/**
	 * Overwrites layout_info on the already parsed response, so it has to run before the
	 * KEY_LAYOUT extraction.
	 */
	private void createDebugResponse(XRoot result)
	{
		XLayoutInfo layoutInfo = new XLayoutInfo();
		layoutInfo.layout = "<?xml version=\"1.0\" encoding=\"Shift_JIS\"?><?xml-stylesheet type=\"text/xsl\" href=\"testxsl.xsl\"?><root><test>111111</test></root>";
		layoutInfo.type = "test";
		result.layout_info = layoutInfo;
	}
}
