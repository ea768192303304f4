/*
 * Receives the external request for the backup app list, initializes the static info and the log
 * flag, and checks self permissions. When the check passes, it starts BackupAppGetListManager with
 * the received extras. When it fails, it broadcasts error "9" after a 100 ms delay.
 */
package com.lanretix.market.backupapp.getlist;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * 機能：バックアップアプリ一覧取得
 */
public class BackupAppGetListReceiver extends OutSideCooperationReceiver {

    /**
     * The Handler is bound to the looper of the thread that constructs the receiver, and the
     * delayed error runs on that looper.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        super.onReceive(context, intent);

        KStaticInfo.initialize(context);
        KLog.isLoggable = KStaticInfo.isDebuggable();

        new SelfPermissionChecker();
        if (!SelfPermissionChecker.backgroundCheck(context, true, false, false)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPermissionError(context);
                }
            }, 100L);
        } else {
            // The manager service receives a copy of the request's extras through createIntent.
            context.startService(BackupAppGetListManager.createIntent(context, intent));
        }
    }

    private void sendPermissionError(Context context) {
        Intent intentError = new Intent();
        // This error always uses the backup-mode action and generic message, whatever mode the
        // request asked for.
        intentError.setAction(BackupAppGetListManager.ACTION_RESULT);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(BackupAppGetListManager.MARKET_GET_CP_APP_LIST_STATE, "9");
        intentError.putExtra("KEY_ERROR_MESSAGE",
                BackupAppGetListManager.getErrorMessageByCode(context, "9"));
        // Marks this "9" as a permission failure, to tell it apart from the manager's other "9"
        // replies.
        intentError.putExtra("MARKET_APP_PERMISSION_STATE", "1");
        setReturnInfo(intentError);

        context.sendBroadcast(intentError);
    }
}
