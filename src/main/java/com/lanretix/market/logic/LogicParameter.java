package com.lanretix.market.logic;

import java.util.HashMap;

/**
 * A class for the argument used when the logic was started.
 */
@SuppressWarnings("serial")
public class LogicParameter extends HashMap<String, Object> {
	/**
	 * -1 is both the initial value and the value setRetryQueue resets to.
	 */
	private int mResultCode = -1;
	public boolean isSilentMode = false;
	public boolean isCancelMode = true;
	public boolean isForceViewErrorMode = false;
	public boolean isForceViewOnlyContinuableErrorMode = false;
	// BGダウンロードモードか
	public boolean isBgDomain = false;

	/**
	 * Get the result code.
	 * @return resultCode.
	 */
	public int getResultCode() {
		return mResultCode;
	}

	/**
	 * Set the result code.
	 * @param resultCode: Value to be set.
	 */
	public void setResultCode(int resultCode) {
		this.mResultCode = resultCode;
	}
	
	/**
	 * Null values are skipped, so an existing entry for the key keeps its old value.
	 */
	public void safePut(String key,Object value){
		if(value != null){
			this.put(key,value);		
		}
	}
}
