/*
 * Receives the external stop-download request and either hands it to BackupAppStopDownloadManager
 * as a service or replies itself. It loads app settings and turns logging on only for debuggable
 * builds. It then runs two permission checks in order: a failed backup-permission check ends with
 * no reply, while a failed background check sends the ACTION_RESULT broadcast after a 100 ms
 * delay. When both pass, the caller's return info is copied into the service intent.
 */
package com.lanretix.market.backupapp.stopdownload;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.backupapp.BackupAppUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * 中断処理レシーバー
 */
public class BackupAppStopDownloadReceiver extends OutSideCooperationReceiver {

    private Handler mHandler;

    /**
     * コンストラクタ
     */
    public BackupAppStopDownloadReceiver() {
        super();
        // Bound to the looper of the thread that constructs the receiver; the delayed denial reply
        // runs there.
        mHandler = new Handler(Looper.myLooper());
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);

        // アプリ設定の初期化
        KStaticInfo.initialize(context);

        KLog.isLoggable = KStaticInfo.isDebuggable();

	    // Backup permission check
        if (!BackupAppUtil.checkBackupPermission(context)) {
            return;
        }

	    // Permission check
        SelfPermissionChecker checker = new SelfPermissionChecker();
        if (!checker.backgroundCheck(context, true, false, false)) {
            //パーミッション拒否
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFinish(context);
                }
            }, 100);
            return;
        }

        Intent serviceIntent = new Intent(context, BackupAppStopDownloadManager.class);
        // Copies the caller's return info into the service intent before the service starts.
        putReturnInfo(serviceIntent);
        context.startService(serviceIntent);
    }

    private void sendFinish(Context context) {
        // 返却Intent作成
        Intent intent = new Intent();
        // アクション登録
        intent.setAction(BackupAppStopDownloadManager.ACTION_RESULT);
        // カテゴリ登録
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // レシーバー情報設定
        setReturnInfo(intent);
        // 返却Intent送信
        context.sendBroadcast(intent);
    }
}
