/*
 * Runs one GET_BU_CONTRACT_STATUS logic request and passes its result to a
 * BuContractStatusCallBack. requestContractStatus builds a LogicParameterForBUContract from the
 * alarm flag, the silent option and mIsBgDomain. It hands the request to LogicManager with
 * interruptStart and then calls startQueue. When the task ends or is cancelled, LogicManager calls
 * back here, and both paths give the parameter to the registered callback. The flags are read when
 * the request is built, so they must be set before it; the callback is read when the task ends, so
 * it must be set before then.
 */
package com.lanretix.market.ui;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetBuContractStatus;
import com.lanretix.market.util.KLog;

/**
 * BU契約状況取得を管理するクラスです
 */
public class BuContractStatusManager implements LogicCallback {

	/** Logic制御管理 */
	private LogicManager logicManager = null;
	/** callBack */
	private BuContractStatusCallBack callBack = null;
	/** ドメイン指定取得フラグ */
	private boolean mIsBgDomain = false;
	/** 警告表示フラグ */
	private boolean needSettingAlarmForLog = true;
	
	/**
	 * コンストラクタ<br>
	 * @param logicManager Logic制御管理
	 */
	public BuContractStatusManager(LogicManager logicManager){
		// When this is null, requestContractStatus returns without sending anything.
		this.logicManager = logicManager;
	}

    /**
     * 警告表示フラグを設定する
     * @param b 警告表示フラグ
     */
    public void settingAlarmForLog(boolean b) {
    	// Copied into the request parameter when the request is built, so it affects only later
    	// requests.
    	needSettingAlarmForLog = b;
    }

    public void setIsBgDomain(boolean isBgDomain) {
    	// Read when the request is built and copied to the parameter's isBgDomain.
    	mIsBgDomain = isBgDomain;
    }

	/**
	 * 契約状況取得リクエスト
	 */
	public void requestContractStatus() {
		// Leaves the progress dialog on, because isSilentMode is not set.
		requestContractStatus(false);
	}

	public void requestContractStatus(boolean disableProgressDialog) {
		// Paired with the endProcess log in taskEndCallback, and logged before the null check.
		KLog.beginProcess("GetBuContractStatus", null);
		if (logicManager == null) {
			return;
		}
		TelegramGetBuContractStatus.LogicParameterForBUContract parameter =
			new TelegramGetBuContractStatus.LogicParameterForBUContract();
		parameter.settingAlarmForLog(needSettingAlarmForLog);
		// Sets isSilentMode only when asked; otherwise the parameter's own default stays.
		if (disableProgressDialog) {
			parameter.isSilentMode = true;
		}

		parameter.isBgDomain = mIsBgDomain;

		// startQueue follows interruptStart so that LogicManager processes the queued contract
		// status request.
		logicManager.interruptStart(LogicType.GET_BU_CONTRACT_STATUS, this, parameter);
		logicManager.startQueue();
	}
	
	/**
	 * Logicから呼び出されるコールバックメソッド
	 * 
	 * @param logicType
	 *            Logic種別
	 * @param parameter
	 *            Logic処理結果
	 */
	@Override
	public void taskEndCallback(LogicType logicType, LogicParameter parameter) throws AppException {
		KLog.endProcess("GetBuContractStatus", null);
		// Other logic types reaching this callback are ignored.
		if (logicType == LogicType.GET_BU_CONTRACT_STATUS) {
			if (callBack != null) {
				callBack.buContractStatusCallback(parameter);
			}
		}
	}

	/**
	 * Logic処理がキャンセルされた場合に呼び出されるコールバックメソッド
	 * 
	 * @param logicType
	 *            Logic種別
	 * @param parameter
	 *            Logic処理結果
	 */
	@Override
	public void taskCancelCallback(LogicType logicType, LogicParameter parameter) {
		// A cancellation reaches the same callback method as a completion, so the receiver must
		// tell them apart from the parameter.
		if (logicType == LogicType.GET_BU_CONTRACT_STATUS) {
			if (callBack != null) {
				callBack.buContractStatusCallback(parameter);
			}
		}
	}

	/**
	 * コールバックメソッドの設定
	 * @param buContractStatusCallBack BUコールバック 
	 */
	public void setCallBackListener(
			BuContractStatusCallBack buContractStatusCallBack) {
		// Replaces any earlier callback; with null, completions and cancels are dropped.
		this.callBack = buContractStatusCallBack;
	}
}
