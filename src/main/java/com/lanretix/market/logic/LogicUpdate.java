/*
 * Runs the inherited search-and-update work unchanged and only wraps the lifecycle hooks in entry
 * and exit logging. The background step returns the inherited result field, not the base call's
 * return value, and the pre-execute and cancel hooks skip super, so the base versions of those two
 * never run.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;

public class LogicUpdate extends LogicUpdateBase {

	private static final String TAG = "LogicUpdate";

	public LogicUpdate() {
	}

	@Override
	protected void onPreExecuteLogic() {
		KLog.funcIn(TAG, "onPreExecute");
		
		KLog.funcOut(TAG, "onPreExecute");
	}

	@Override
	protected LogicParameter doInBackgroundLogic(LogicParameter lp) throws AppException {
		KLog.funcIn(TAG, "doInBackground", "LogicParameter", lp);
		
		// Any exception from the base run is printed and then passed on to the caller.
		try {
			// メインの処理
			super.doInBackgroundLogic(lp);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing the broad Exception compiles because Java narrows it to AppException or
			// unchecked types, and the exit log below is then skipped.
			throw e;
		}
		
		KLog.funcOut(TAG, "doInBackground");

		// 親クラスで作成したLogicParameterを返す
		return result;
	}

	@Override
	protected void onPostExecuteLogic(LogicParameter lp) throws AppException {
		KLog.funcIn(TAG, "onPostExecute");
		
		super.onPostExecuteLogic(lp);
		KLog.funcOut(TAG, "onPostExecute");
	}
	
	@Override
	protected void onCancelledLogic() {
		KLog.funcIn(TAG, "onCancelledLogic");

		KLog.funcOut(TAG, "onCancelledLogic");
	}

}
