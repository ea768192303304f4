/*
 * Runs the automatic app update by passing the background and post-execute steps to
 * LogicUpdateBase, and logs entry and exit around each step.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.KLog;

/**
 * アプリの自動アップデートを実行するロジック<br>
 * 
 */
public class LogicUpdateService extends LogicUpdateBase {

	private static final String TAG = "LogicUpdateService";

	@Override
	protected void onPreExecuteLogic() {
	}

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param) throws AppException {
    	KLog.funcIn(TAG, "doInBackground", "LogicParameter", param);
    	super.doInBackgroundLogic(param);
    	KLog.funcOut(TAG, "doInBackground");
    	// Returns the inherited result field, not the value returned by the superclass call.
    	return result;
    }

	@Override
	protected void onPostExecuteLogic(LogicParameter result) throws AppException {
		KLog.funcIn(TAG, "onPostExecute");
		super.onPostExecuteLogic(result);
		KLog.funcOut(TAG, "onPostExecute");
	}

	@Override
	protected void onCancelledLogic() {
	}
}
