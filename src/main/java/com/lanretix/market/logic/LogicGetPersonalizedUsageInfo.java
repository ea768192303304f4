/*
 * Fetches usage information through TelegramGetUsageInfo and copies two sections of the parsed
 * reply into the incoming parameter: the electricity usage object under KEY_ELECTRICITY_USAGE and
 * the point info object under KEY_POINT_INFO, each only when present. The same parameter is
 * returned and passed to callTaskEnd by onPostExecuteLogic. In a debuggable build with
 * DEBUG_RESPONSE set to true, createDebugResponse replaces both sections with fixed sample data
 * before they are copied.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramBase;
import com.lanretix.market.logic.telegram.TelegramGetUsageInfo;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XDailyList;
import com.lanretix.market.xml.XElectricityUsage;
import com.lanretix.market.xml.XPointInfo;
import com.lanretix.market.xml.XRoot;
import com.lanretix.market.xml.XSupplyPointList;

public class LogicGetPersonalizedUsageInfo extends LogicBase
{
	/* 【putする値のキー】 */
	/** 電気使用料金のキー */
	public static final String KEY_ELECTRICITY_USAGE = "KEY_ELECTRICITY_USAGE";
	/** ポイント情報のキー */
	public static final String KEY_POINT_INFO = "KEY_POINT_INFO";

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
		TelegramBase telegram = new TelegramGetUsageInfo(context, param);
		XRoot result = telegramService.getXMLOverConnection(context, telegram);

		// DEBUG_RESPONSE is a compile-time false, so this branch runs only if that constant is
		// changed and the build is also debuggable.
		if(KStaticInfo.isDebuggable() && DEBUG_RESPONSE) {
			createDebugResponse(result);
		}

		// 電気使用情報
		if (result.electricity_usage != null && result.electricity_usage != null) {
			// The object from the response is stored as it is, without conversion; a missing
			// section leaves the key unset.
			param.put(KEY_ELECTRICITY_USAGE, result.electricity_usage);
		}

		// ポイント情報
		if (result.point_info != null && result.point_info != null) {
			// Same rule as above: no point_info element means no KEY_POINT_INFO entry.
			param.put(KEY_POINT_INFO, result.point_info);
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

	//
	// レスポンスをハードコーディング
	//
	private void createDebugResponse(XRoot result)
	{
		// Builds two supply points, each holding two daily entries of date and cost strings, and
		// one point info record, then assigns both to the response; add is called directly on
		// supply_point_list and daily_list, so it relies on the X classes creating those lists in
		// their constructors.
		XElectricityUsage xElectricityUsage = new XElectricityUsage();

		XSupplyPointList xSupplyPointList1 = new XSupplyPointList();
		xSupplyPointList1.supply_point_number = "1111";

		XDailyList xDailyList1 = new XDailyList();
		xDailyList1.consignment_date = "20180831";
		xDailyList1.daily_cost = "122";
		xSupplyPointList1.daily_list.add(xDailyList1);

		XDailyList xDailyList2 = new XDailyList();
		xDailyList2.consignment_date = "20180830";
		xDailyList2.daily_cost = "222";
		xSupplyPointList1.daily_list.add(xDailyList2);

		xElectricityUsage.supply_point_list.add(xSupplyPointList1);

		XSupplyPointList xSupplyPointList2 = new XSupplyPointList();
		xSupplyPointList2.supply_point_number = "2111";
		XDailyList xDailyList3 = new XDailyList();
		xDailyList3.consignment_date = "20180829";
		xDailyList3.daily_cost = "322";
		xSupplyPointList2.daily_list.add(xDailyList3);

		XDailyList xDailyList4 = new XDailyList();
		xDailyList4.consignment_date = "20180828";
		xDailyList4.daily_cost = "422";
		xSupplyPointList2.daily_list.add(xDailyList4);

		xElectricityUsage.supply_point_list.add(xSupplyPointList2);

		XPointInfo xPonitInfo = new XPointInfo();
		xPonitInfo.useable_cmn_point = "11111";
		xPonitInfo.useable_au_id_point = "22222";
		xPonitInfo.useable_ltd_point01 = "33333";
		xPonitInfo.useable_ltd_point02 = "44444";
		xPonitInfo.useable_ltd_point03 = "55555";
		xPonitInfo.point_useable = "0";

		result.electricity_usage = xElectricityUsage;
		result.point_info = xPonitInfo;
	}
}
