/*
 * Stops a backup-app download on request and reports back by broadcast. onCreate opens a timing
 * log. start() checks whether a download process is running; if one is, it asks the shared
 * BackupAppDownloadStatusManager instance to stop it. In both cases start() then sends the
 * ACTION_RESULT broadcast and calls stop(), which closes the timing log before the inherited stop.
 * The reply carries no status extra, so the not-running and stopped cases look the same to the
 * receiver.
 */
package com.lanretix.market.backupapp.stopdownload;

import android.content.Intent;
import android.util.TimingLogger;

import com.lanretix.market.backupapp.BackupAppDownloadStatusManager;
import com.lanretix.market.backupapp.BackupAppManager;
import com.lanretix.market.backupapp.BackupAppUtil;
import com.lanretix.market.util.KLog;

/**
 * 中断処理マネージャー
 */
public class BackupAppStopDownloadManager extends BackupAppManager {

    /**
     * Shared with BackupAppStopDownloadReceiver, which sends the same action when its permission
     * check fails.
     */
    public static final String ACTION_RESULT = "com.lanretix.market.stopdownloadcpapp.result";

    /**
     * 機能名定義
     */
    private static final String FUNCTION_NAME = "バックアップアプリ連携：中断";

    /**
     * 計測ログ
     */
    private TimingLogger mTimingLogger;

    /**
     * コンストラクタ
     */
    public BackupAppStopDownloadManager() {
        super();
        // Stays null until onCreate creates the logger.
        mTimingLogger = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 実行開始計測ログ出力
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger(FUNCTION_NAME);
    }

    @Override
    public void start() {
        // 処理開始
        if(!BackupAppUtil.isDownloadProcessRunning(getApplicationContext())) {
            // DL実施中ではない場合
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "DL実施中ではない");
            sendFinish();
            stop();
            return;
        }

        // 中断実行
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "中断処理開始");
        BackupAppDownloadStatusManager downloadStatusManager = BackupAppDownloadStatusManager.getInstance();
        downloadStatusManager.stop();
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "中断処理完了");
        sendFinish();

        stop();
    }

    private void sendFinish() {
        // 返却Intent作成
        Intent intent = new Intent();
        // アクション登録
        intent.setAction(ACTION_RESULT);
        // カテゴリ登録
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // レシーバー情報設定
        setReturnInfo(intent);
        // 返却Intent送信
        sendBroadcast(intent);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "完了返却");
    }

    @Override
    protected void stop() {
        // Closed before super.stop() so the log spans the whole run.
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
        super.stop();
    }
}
