/*
 * Handles a broadcast asking the market app to restore apps for a backup app, running checks in a
 * fixed order before any download starts. The order is the base receiver's handling, static info
 * and logging setup, the backup permission check, the market's own permission check, KSL file
 * regeneration, then whether a download process is already running. Each failing check after the
 * first broadcasts an error result 100 ms later and returns. If every check passes, a service
 * intent from BackupAppDownloadManager.createIntent is started, carrying the inherited return
 * package and class names.
 */
package com.lanretix.market.backupapp.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.TimingLogger;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.backupapp.BackupAppUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.SelfPermissionChecker;

import java.io.IOException;

/**
 * バックアップアプリ連携：復元
 *
 */
public class BackupAppDownloadReceiver extends OutSideCooperationReceiver
{
    /**
     * Bound to the looper of the thread that builds the receiver; used only to post the error
     * broadcasts 100 ms later.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    /**
     * Step log for one restore request, started once the backup permission check has passed.
     */
    private TimingLogger mTimingLogger = null;


    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Runs first so base handling precedes the checks; mReturnAppPackageName and
        // mReturnAppClsName, used when starting the service, are inherited from the base class.
        super.onReceive(context, intent);

        // Must be initialized before reading the debuggable flag, which turns logging on or off.
        KStaticInfo.initialize(context);
        KLog.isLoggable = KStaticInfo.isDebuggable();

        // A failed backup permission check returns silently: no error broadcast is sent and no
        // timing log is started.
        if (!BackupAppUtil.checkBackupPermission(context)) return;

        // 外部連携ログ
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("バックアップアプリ連携：復元");

        // マーケットアプリ パーミッションチェック
        SelfPermissionChecker permissionChecker = new SelfPermissionChecker();
        // On failure, sends state "9" with the permission state extra, so the caller can tell it
        // apart from other errors.
        if (!permissionChecker.backgroundCheck(context, true, false, false))
        {
            // マーケットアプリ パーミッションエラー
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendPermissionError(context);
                }
            }, 100);
            return;
        }

        // KSLファイルチェックを実行
        KSLUtil kslUtil = new KSLUtil(context);
        try
        {
            // An IOException here is reported as the generic error, state "9" without the
            // permission extra.
            kslUtil.checkKslFileRegenerate();
        }
        catch (IOException e)
        {
            // KSLファイル作成失敗
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendOtherError(context);
                }
            }, 100);
            return;
        }

        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ復元実施中確認開始");
        // Bracketed by two log points so the duration of this check shows in the timing log.
        boolean isRunning = BackupAppUtil.isDownloadProcessRunning(context);
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ復元実施中確認完了");

        // ダウンロード中の場合はエラーを送信する
        if (isRunning)
        {
            // Only this path closes the timing log before the error state "10" is sent.
            KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "アプリ復元中エラー");
            KLog.endSimpleSubstanceTimingLogger(mTimingLogger);

            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendProcessingError(context);
                }
            }, 100);
            return;
        }

        // ダウンロードを実行
        Intent startService = BackupAppDownloadManager.createIntent(context, intent, mReturnAppPackageName, mReturnAppClsName);
        // The download itself is done by the started service; this receiver sends no success
        // result.
        context.startService(startService);
    }

    /**
     * ダウンロード処理中のエラーを送信
     *
     * @param context Context
     */
    private void sendProcessingError(Context context)
    {
        // All three error senders share this result action and the default category; they differ
        // only in state code and extras.
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.lanretix.market.downloadcpapp.result");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("MARKET_DOWNLOAD_CP_APP_STATE", "10");
        sendIntent.putExtra("KEY_ERROR_MESSAGE", BackupAppDownloadManager.getErrorMessageByCode(context, "10"));
        // Adds the return target so the broadcast reaches the app that made the request.
        setReturnInfo(sendIntent);
        context.sendBroadcast(sendIntent);
    }

    /**
     * パーミッションエラーを送信
     *
     * @param context Context
     */
    private void sendPermissionError(Context context)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.lanretix.market.downloadcpapp.result");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("MARKET_DOWNLOAD_CP_APP_STATE", "9");
        sendIntent.putExtra("KEY_ERROR_MESSAGE", BackupAppDownloadManager.getErrorMessageByCode(context, "9"));
        // This extra is the only thing that separates a permission error from the other errors,
        // which also use state "9".
        sendIntent.putExtra("MARKET_APP_PERMISSION_STATE", "1");
        setReturnInfo(sendIntent);
        context.sendBroadcast(sendIntent);
    }

    /**
     * その他のエラーを送信
     *
     * @param context Context
     */
    private void sendOtherError(Context context)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.lanretix.market.downloadcpapp.result");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("MARKET_DOWNLOAD_CP_APP_STATE", "9");
        sendIntent.putExtra("KEY_ERROR_MESSAGE", BackupAppDownloadManager.getErrorMessageByCode(context, "9"));
        setReturnInfo(sendIntent);
        context.sendBroadcast(sendIntent);
    }
}
