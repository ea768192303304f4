/*
 * Keeps the alias ID in the DataManager singleton and fetches it when absent. The constructor
 * clears any stored ID. setAliasAuoneId(callback) reports success at once if an ID is stored;
 * otherwise it starts GET_ALIAS_AUONE_ID as an interrupt with this object as the LogicCallback and
 * runs the queue. The end callback stores the fetched ID and reports success, and the cancel
 * callback reports the task's result code as an error.
 */
package com.lanretix.market.ui;

import android.text.TextUtils;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;

public class AliasAuoneIDManager implements LogicCallback {

	private LogicManager mLogicManager = null;
	private AliasAuoneIdCallback mCallback = null;
	private boolean mFromLibrary = false;
	
	public interface AliasAuoneIdCallback {
		/**
		 * 擬似エーワン取得処理成功時の処理
		 */
		void onIdSuccess();
		/**
		 * 擬似エーワン ID取得処理失敗の処理
		 * @param errorCode errorCode
		 */
		void onIdError(int errorCode);
	}

	/**
	 * AliasAuoneIDManager
	 * 
	 * コンストラクタ
	 * 
	 * @param logicManager LogicManager
	 */
	public AliasAuoneIDManager(LogicManager logicManager){
		mLogicManager = logicManager;
		removeAliasAuoneId();
	}
	
	/**
	 * 擬似エーワンを設定します
	 * 
	 * @param aliasId alias
	 */
	public void setAliasAuoneId(String aliasId){
		DataManager.getInstance().setAliasAuoneId(aliasId);
	}
	
	/**
	 * 擬似エーワンを破棄します
	 */
	public void removeAliasAuoneId(){
		DataManager.getInstance().setAliasAuoneId(null);
	}
	
	/**
	 * 擬似エーワンを設定します。<br>
	 * <br>
	 * 既に擬似エーワンが存在する場合は、再設定しません。
	 * 
	 * @param callback 
	 */
	public void setAliasAuoneId(AliasAuoneIdCallback callback){
		
		mCallback = callback;
		
		if(!TextUtils.isEmpty(DataManager.getInstance().getAliasAuoneId())){
			// 既に存在する
			mCallback.onIdSuccess();
			
		}else{
			// 新規に取得
			LogicParameter param = new LogicParameter();
			// setFromLibrary must be called before this for the fetch to run in silent mode; the
			// flag is never reset.
			param.isSilentMode = mFromLibrary;
			mLogicManager.interruptStart(LogicType.GET_ALIAS_AUONE_ID, this, param);
			mLogicManager.startQueue();
			
		}
	}

	@Override
	public void taskEndCallback(LogicType type, LogicParameter param)
			throws AppException {
		if(type == LogicType.GET_ALIAS_AUONE_ID){
			// The value under "alias" is stored before success is reported, so the callback can
			// read it from DataManager.
			setAliasAuoneId((String)param.get("alias"));
			mCallback.onIdSuccess();
		}
		
	}

	@Override
	public void taskCancelCallback(LogicType type, LogicParameter param) {
		if(type == LogicType.GET_ALIAS_AUONE_ID){
			mCallback.onIdError(param.getResultCode());
		}
	}
	
	public void setFromLibrary(){
		mFromLibrary = true;
	}
}
