/*
 * Handles an incoming broadcast by first running the parent receiver's onReceive, then setting up
 * static info and the log level, then checking permissions in the background. When the check
 * passes, it starts the backup app list service in mode 1. When the check fails, it sends a result
 * broadcast that carries an error state instead.
 */
package com.lanretix.market.auinitialsetting.backupapp.getlist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.backupapp.getlist.BackupAppGetListManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

public class BackupAppGetListReceiver extends OutSideCooperationReceiver {
	/**
	 * Bound to the looper of the thread that creates the receiver; it is used only to post the
	 * permission error 100 ms later.
	 */
	private Handler mHandler = new Handler(Looper.myLooper());

	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		KStaticInfo.initialize(context);
		KLog.isLoggable = KStaticInfo.isDebuggable();

		// 権限チェック
		new SelfPermissionChecker();
		if (!SelfPermissionChecker.backgroundCheck(context, true, false, false)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendPermissionError(context);
				}
			}, 100);
			return;
		}

		// BackupAppGetListManager builds the service intent from the incoming intent, and this
		// receiver adds only the mode extra 1 on top.
		Intent startIntent = BackupAppGetListManager.createIntent(context, intent);
		startIntent.putExtra("MARKET_GET_CP_APP_LIST_MODE", 1);
		context.startService(startIntent);
	}

	private void sendPermissionError(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.lanretix.market.auinitialsetting.getcpapplist.result");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The same state "9" and mode 1 are passed to getErrorMessageByCodeGetCpAppList, so the
		// message matches the state; setReturnInfo, inherited from the parent, adds its return
		// data before the broadcast is sent.
		intent.putExtra("MARKET_GET_CP_APP_LIST_STATE", "9");
		intent.putExtra("KEY_ERROR_MESSAGE",
				BackupAppGetListManager.getErrorMessageByCodeGetCpAppList(context, "9", 1));
		intent.putExtra("MARKET_APP_PERMISSION_STATE", "1");
		setReturnInfo(intent);

		context.sendBroadcast(intent);
	}
}
