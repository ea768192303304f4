/*
 * Receiver for the secure download action. It runs the parent receiver's handling, then starts the
 * download service with every extra of the broadcast copied over. Unlike AuInitialSettingReceiver,
 * it accepts only this one action and does not initialize the core; any other action starts
 * nothing.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.util.KLog;

public class AuInitialSettingSecureReceiver extends OutSideCooperationReceiver {

    private final static String TAG = AuInitialSettingSecureReceiver.class.getSimpleName();

    public final static String ACTION_DOWNLOAD = "com.lanretix.market.auinitialsetting.downloadcpapp.secure";

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		// 親クラス
		super.onReceive(context, intent);

        KLog.d(TAG, "onReceive intent受信");
		
		String action = intent.getAction();
		// A broadcast with no action is ignored.
		if(action == null){
			return;
		}

        Intent createIntent = createIntent(context, action, intent);
		if(createIntent != null) {
            createIntent.putExtras(intent);
			context.startService(createIntent);
		}
	}
	
	private Intent createIntent(Context context, String action, Intent initialIntent) {
		
		Intent intent = null;
		
		switch(action) {
		case ACTION_DOWNLOAD:
			intent = AuInitialSettingDownloadService.createIntent(context, action);
			break;
		}
		
		return intent;
	}
}
