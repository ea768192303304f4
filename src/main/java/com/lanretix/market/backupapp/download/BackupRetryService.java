/*
 * Resumes an app restore by starting the singleton BackupAppDownloadStatusManager, then stops
 * itself.
 */
package com.lanretix.market.backupapp.download;

import android.os.Handler;
import android.os.Looper;

import com.lanretix.market.backupapp.BackupAppDownloadStatusManager;
import com.lanretix.market.backupapp.BackupAppManager;

/**
 * 復元再開処理
 * 
 * 
 */
public class BackupRetryService extends BackupAppManager
{
    private Handler mHandler = new Handler(Looper.myLooper());


    @Override
    public void start()
    {
        // Backupアプリ復元再開処理を開始
        BackupAppDownloadStatusManager.getInstance().start();

        // Posted rather than called directly, so stop runs on the handler's looper after start has
        // returned.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                stop();
            }
        });
    }
}
