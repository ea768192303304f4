/*
 * Fetches one application's detail with TelegramGetApplicationDetail and returns it in a new
 * parameter, with the check element and the parent category from categorySetting. For price types
 * 5 and 6 it makes a second request, TelegramGetPacAppList, keyed by the application ID. It adds
 * the pack's ID, name, price, price type and its applications converted to ApplicationInfo.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramGetApplicationDetail;
import com.lanretix.market.logic.telegram.TelegramGetPacAppList;
import com.lanretix.market.util.KStringUtil;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.List;
import java.util.Vector;

public class LogicGetApplicationDetail extends LogicHaveCategory
{ 
	/** アプリケーション */
	public final static String KEY_APPLICATION = "KEY_APPLICATION";
	/** リファラ */
	public final static String KEY_REFERER_ID = "KEY_REFERER_ID";
	/** check */
	public final static String KEY_Check = "KEY_Check";
	/** パックID */
	public final static String KEY_PAC_ID = "KEY_PAC_ID";

	/** パック名 */
	public final static String KEY_PAC_NAME = "KEY_PAC_NAME";

	/** パック値段 */
	public final static String KEY_PRICE = "KEY_PRICE";

	/** 遷移元アプリ詳細情報（課金種別） */
	public final static String KEY_PRICE_TYPE = "KEY_PRICE_TYPE";

	/** 親カテゴリID（まとめ買い遷移用） */
	public final static String KEY_PARENT_CATEGORY_ID = "KEY_PARENT_CATEGORY_ID";

	/** 遷移元アプリID（まとめ買い遷移用） */
	public final static String KEY_BEFORE_APPLICATION_ID = "KEY_BEFORE_APPLICATION_ID";

	/** ApplicationID */
	public final static String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";

	//まとめ買い時　ApplicationInfoListを取得
	public final static String KEY_APPLICATIONS = "KEY_APPLICATIONS";
	
	@Override
	protected void onPreExecuteLogic() {
	}

	@Override
	protected LogicParameter doInBackgroundLogic(final LogicParameter parameter) throws AppException	{
        
        LogicParameter param = new LogicParameter();
        
		/***** TELEGRAM *****/
        TelegramGetApplicationDetail telegram =
        		new TelegramGetApplicationDetail(context, parameter);
        
		/***** NETWORK *****/
        XRoot xmlRoot = telegramService.getXMLOverConnection(context, telegram);
        
        param.put(KEY_APPLICATION, xmlRoot.application);
        param.put(KEY_Check, xmlRoot.check);

		// categorySetting comes from LogicHaveCategory; the key is added only when it returns
		// non-null.
		String category = categorySetting(xmlRoot, null);
		if (category != null) {
			param.put(KEY_PARENT_CATEGORY_ID, category);
		}
        
        // Parsed with 0 as the default; "5" gives 5 and leads to the pack request.
        int priceType = KStringUtil.parseInt(xmlRoot.application.price_type, 0);

		// パック情報取得（課金種別 5, 6）
		if( priceType == 5 || priceType == 6 )
		{
			LogicParameter pacParam = new LogicParameter();
			// The pack request gets its own parameter holding only the application ID, not the
			// caller's parameter.
			pacParam.put(KEY_APPLICATION_ID, xmlRoot.application.application_id);
			/***** TELEGRAM *****/
			TelegramGetPacAppList pacTelegram = new TelegramGetPacAppList(context, pacParam);
			
			/***** NETWORK *****/
			XRoot pacXmlRoot;
			try
			{
				pacXmlRoot = telegramService.getXMLOverConnection(context, pacTelegram);
			}
			catch(TelegramException e1)
			{
				// A failed pack request is not an error here: the detail already in param is
				// returned without any pack keys.
				return param;
			}
			param.put(KEY_PAC_ID, pacXmlRoot.pac.pac_id);
			param.put(KEY_PAC_NAME, pacXmlRoot.pac.pac_name);
			param.put(KEY_PRICE, pacXmlRoot.pac.price);
			param.put(KEY_PRICE_TYPE, pacXmlRoot.pac.price_type);

			List<XApplication> applications = pacXmlRoot.applications.applications;
			List<ApplicationInfo> list = new Vector<ApplicationInfo>();
			// Null entries in the pack's list are skipped.
			for (XApplication application: applications) {
				if (application != null) {
					ApplicationInfo item = ApplicationInfo.createFromXApplication(application);
					list.add(item);
				}
			}
			param.put(KEY_APPLICATIONS, list);
		}
		
	    return param;
	}
	
	@Override
	protected void onPostExecuteLogic(LogicParameter parameter) throws AppException
	{
		callTaskEnd(parameter);
	}

	@Override
	protected void onCancelledLogic()
	{
	}
		
}
