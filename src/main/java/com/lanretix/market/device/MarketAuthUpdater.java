/*
 * Requests the latest market auth value through a LogicManager queue and reports the outcome to
 * one listener. requestGetLatestMarketAuth stores the listener, queues an UPDATE_MARKET_AUTH task
 * in silent mode with this object as its callback, and starts the queue. The manager then calls
 * taskEndCallback or taskCancelCallback. A non-empty string under KEY_MARKET becomes onSuccess
 * with the KEY_UPDATE_INTERVAL value; an empty or absent string, or a cancel, becomes onError.
 */
package com.lanretix.market.device;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;

/**
 * 最新のマーケット認証情報を取得するためのクラス。
 */
public class MarketAuthUpdater implements LogicCallback {
	
	private static final String TAG = "MarketAuthUpdater";
	/**
	 * Held between the request and the callback; each new request replaces it, so only the latest
	 * caller is notified.
	 */
	private MarketAuthUpdaterListener listener;
	
	public interface MarketAuthUpdaterListener {
		void onSuccess(String updatedMarketAuth , long updateInterval);
		void onError(LogicType type,int resultCode,LogicParameter result);
	}
	
	/**
	 * 最新のマーケット認証情報を取得する
	 * @param logicManager ロジックマネージャ
	 * @param listener リスナ
	 */
	public void requestGetLatestMarketAuth(LogicManager logicManager , MarketAuthUpdaterListener listener){
		this.listener = listener;
		LogicParameter param = new LogicParameter();
		param.isSilentMode = true;
		logicManager.setQueue(LogicType.UPDATE_MARKET_AUTH, this, param);
		logicManager.startQueue();
	}

	@Override
	public void taskEndCallback(LogicType type, LogicParameter result)
			throws AppException {
		KLog.funcIn(TAG, "taskEndCallback", "type" , type);
		
		if(LogicType.UPDATE_MARKET_AUTH == type){
			String updatedMarketAuth = (String) result.get("KEY_MARKET");
			if( (updatedMarketAuth != null) && (updatedMarketAuth.length() > 0 ) ){
				long updateInterval = (Long) result.get("KEY_UPDATE_INTERVAL");
				if(listener != null) listener.onSuccess(updatedMarketAuth ,updateInterval);
			}else{
				//認証情報が取得できなかった
				if(listener != null) listener.onError(type, 533,result);
			}
		}
		
		KLog.funcOut(TAG, "taskEndCallback");
	}

	@Override
	public void taskCancelCallback(LogicType type, LogicParameter result) {
		KLog.funcIn(TAG, "taskCancelCallback", "type" , type);
		//処理キャンセル時はエラーと見做す。
		int resultCode = result.getResultCode();
		
		if(LogicType.UPDATE_MARKET_AUTH == type){
			listener.onError(type,resultCode,result);
		}
		
		KLog.funcOut(TAG, "taskCancelCallback");
	}

}
