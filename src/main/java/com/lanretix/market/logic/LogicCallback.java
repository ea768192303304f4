package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;

/**
 * タスクの実行結果を呼び出し元に返すコールバック
 */
public interface LogicCallback {

	/**
	 * 処理が正常終了した場合に呼び出し元に通知する.<br>
	 * @param type
	 * @param resultParam
	 * @throws AppException 
	 */
	public abstract void taskEndCallback(LogicType type, LogicParameter resultParam) throws AppException;
	
	/**
	 * 処理がキャンセルされた場合に呼び出し元に通知する.<br>
	 * @param type
	 * @param resultParam
	 */
	public abstract void taskCancelCallback(LogicType type, LogicParameter resultParam);
}
