/*
 * Adds helpers that write device, version, ordering and network-line values into request params
 * built by subclasses, and gives chkResponse an empty body so these telegrams do no response
 * checking of their own. Each helper writes into a container the caller passes in. Line info goes
 * into a list for POST bodies or a map for GET params.
 */
package com.lanretix.market.logic.telegram;

import android.content.Context;
import android.text.TextUtils;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.log.LogService;
import com.lanretix.market.log.LogUtils;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.service.MarketUpdateService;
import com.lanretix.market.service.SilentUpdateAppService;
import com.lanretix.market.service.UninstallationService;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NetworkUtil;
import com.lanretix.market.xml.XRoot;

import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class TelegramBaseWithDeviceInfo extends TelegramBase {

	public TelegramBaseWithDeviceInfo(Context context,
			LogicParameter logicParameter) {
		super(context, logicParameter);
	}
	
    /**
     * Hands the whole map to KStaticInfo, which decides which device keys to add.
     */
    protected void putDeviceInfo(Map<String,String> requestParam) {
        // 通信デバイス情報の付与
    	KStaticInfo.putDeviceInfo(requestParam);
    }

    /**
     * マーケットのバージョン情報をパラメータに付与する。
     * 
     * @param requestParam リクエストパラメータ
     */
    protected void putMarketVersion(Map<String,String> requestParam) throws CriticalException {
    	KStaticInfo.putMarketVersion(context, requestParam);
    }
    
    protected void putTelegramInfo(Map<String,String> requestParam, Context context) {

		// Null input adds nothing. Otherwise seq takes the next value of a shared KStaticInfo
		// counter, pct the current time, cls the hash of the context's simple class name rather
		// than the name itself, and pid the current process id.
		if(requestParam == null || context == null) {
			return;
		}

		// 電文順
		requestParam.put(
				"seq",
				String.valueOf(KStaticInfo
						.getIncrementalAtomicLong()));

		// 電文作成日
		requestParam.put(
				"pct",
				LogUtils.getTimeString(new Date())
				);

		// 発行クラス
		requestParam.put(
				"cls",
				String.valueOf(context
						.getClass().getSimpleName().hashCode()));

		// マーケットプロセスID
		requestParam.put(
				"pid",
				String.valueOf(android.os.Process
						.myPid()));
		
		// fromBg is added only when true, so its absence means a foreground sender.
		if(this.isFromBg(context)) {
			requestParam.put(
					"fromBg",
					"true"
			);
		}
	}
	
	protected void putLineInfoForPost(List<SimpleEntry<String,String>> requestParam, Context context) {
		// logParamParam is passed so a missing line value can be recorded for debug output; an
		// empty result adds no line entry.
		String lineStr = (new NetworkUtil().getTelegramLine(context, logParamParam));
		if(requestParam == null || context == null) {
			return;
		}

		if(TextUtils.isEmpty(lineStr)) {
			return;
		}

		requestParam.add(
				new SimpleEntry<String,String>(
						"line",
						lineStr
				)	
		);
	}
	
	protected void putLineInfoForGet(Map<String, String> requestParam, Context context) {
		// Same as the POST form, but writes into a map, so an existing line value is replaced.
		String lineStr = (new NetworkUtil().getTelegramLine(context, logParamParam));
		if(requestParam == null || context == null) {
			return;
		}

		if(TextUtils.isEmpty(lineStr)) {
			return;
		}

		requestParam.put(
				"line",
				lineStr 
		);
	}
	
	/**
	 * Only these four service types count as background senders; any other context, such as an
	 * activity, gives false.
	 */
	protected boolean isFromBg(Context context) {
		
		if(context instanceof LogService) {
			return true;
		}else if(context instanceof SilentUpdateAppService){
			return true;
		}else if(context instanceof MarketUpdateService){
			return true;
		}else if(context instanceof UninstallationService){
			return true;
		}else{
			return false;
		}
	}

    @Override
    public void chkResponse(XRoot xml) throws AppException {

    }

}
