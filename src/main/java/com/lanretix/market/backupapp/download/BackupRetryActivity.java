/*
 * Shows a single dialog asking whether to resume an app restore, built from the Wi-Fi-only flag
 * and the counts set by createIntent. Retry sends a broadcast to BackupRetryReceiver, which starts
 * BackupRetryService, but only while a download process is running and the status manager is not
 * already working. If no download process is running, it removes the restore notification instead.
 * Cancel and the back key remove the notification only when no download process runs, and every
 * path finishes the activity. Menu and search keys are swallowed.
 */
package com.lanretix.market.backupapp.download;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.backupapp.BackupAppDownloadStatusManager;
import com.lanretix.market.backupapp.BackupAppUtil;

/**
 * 復元再開ダイアログ
 *
 *
 */
public class BackupRetryActivity extends FragmentActivity implements DialogInterface.OnKeyListener
{
    /**
     * Id of the restore notification that cancelNotification removes; any code posting that
     * notification must use the same value.
     */
    public static final int NOTIFICATION_ID = 32280202;
    /**
     * These keys link createIntent to createDialogInfo; renaming one side would leave the dialog
     * with default values.
     */
    private static final String KEY_ONLY_WIFI                = "KEY_ONLY_WIFI";
    private static final String KEY_TOTAL_COUNT              = "KEY_TOTAL_COUNT";
    private static final String KEY_CURRENT_COUNT            = "KEY_CURRENT_COUNT";

    /**
     * The only content of this activity; it stays shown until a listener finishes the activity.
     */
    private AlertDialog mDialog = null;
    /**
     * Used to delay finish after Retry is clicked.
     */
    private Handler mHandler = new Handler(Looper.myLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = createDialogInfo();
        mDialog = builder.create();
        // Touches outside are ignored, but the back key still cancels and reaches mCancelListener.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }


    private AlertDialog.Builder createDialogInfo()
    {
        // Missing extras fall back to false and 0, so a launch without createIntent would show
        // counts of 0.
        boolean    onlyWifi         = getIntent().getBooleanExtra(KEY_ONLY_WIFI, false);
        int        totalCount       = getIntent().getIntExtra(KEY_TOTAL_COUNT, 0);
        int        currentCount     = getIntent().getIntExtra(KEY_CURRENT_COUNT, 0);

        String title   = getString(R.string.backup_retry_title);
        String message = "";
        if (onlyWifi)
        {
            // Format arguments are current then total, e.g. 3 and 10 for the third of ten apps.
            message = getString(R.string.backup_retry_message_wifi, currentCount, totalCount);
        }
        else
        {
            message = getString(R.string.backup_retry_message, currentCount, totalCount);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.backup_btn_retry), mPositiveListener);
        builder.setNegativeButton(getString(R.string.backup_btn_cancel), mNegativeListener);
        builder.setOnCancelListener(mCancelListener);
        // Routes dialog key events to onKey below.
        builder.setOnKeyListener(this);

        return builder;
    }

    private DialogInterface.OnClickListener mPositiveListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // ダウンロード処理中で復元が動作していない場合は、復元再開処理を実行する
            if (BackupAppUtil.isDownloadProcessRunning(getApplicationContext()))
            {
                // If the status manager is already working, a resume is in progress, so no second
                // broadcast is sent.
                if (!BackupAppDownloadStatusManager.isWorking())
                {
                    Intent intent = new Intent(getApplicationContext(), BackupRetryReceiver.class);
                    sendBroadcast(intent);
                }
            }
            else
            {
                // Backupアプリの通知を削除
                cancelNotification();
            }

            // アクティビティを終了
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs 100 ms after the click through the handler rather than inside the click
                    // callback.
                    finish();
                }
            }, 100);
        }
    };

    private DialogInterface.OnClickListener mNegativeListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // ダウンロード中でない場合は、Backupアプリの通知を削除
            if (!BackupAppUtil.isDownloadProcessRunning(getApplicationContext()))
            {
                // The notification is kept while a download process is still running.
                cancelNotification();
            }

            // アクティビティを終了
            finish();
        }
    };

    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
    {

        @Override
        public void onCancel(DialogInterface dialog)
        {
            // ダウンロード中でない場合は、Backupアプリの通知を削除
            if (!BackupAppUtil.isDownloadProcessRunning(getApplicationContext()))
            {
                // Same rule as the Cancel button, for a dialog dismissed with the back key.
                cancelNotification();
            }

            // アクティビティを終了
            finish();
        }
    };


    /**
     * Backupアプリ復元再開ダイアログActivity起動用インテントを生成する
     *
     * @param context
     * @param onlyWifi
     * @param totalCount
     * @param currentCount
     * @return intent
     */
    public static Intent createIntent(Context context, boolean onlyWifi,
            int totalCount, int currentCount)
    {
        Intent intent = new Intent(context, BackupRetryActivity.class);
        // Needed because callers may start this activity from a non-activity context such as a
        // service or receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_ONLY_WIFI, onlyWifi);
        intent.putExtra(KEY_TOTAL_COUNT, totalCount);
        intent.putExtra(KEY_CURRENT_COUNT, currentCount);
        return intent;
    }

    /**
     * Backupアプリの復元通知を削除
     */
    private void cancelNotification()
    {
        // Cancelling an id that is not currently shown does nothing.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Backupアプリの復元通知を削除
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        // Returning true consumes menu and search keys; the back key returns false, so it falls
        // through to the dialog's cancel handling.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            return true;
        }
        return false;
    }
}
