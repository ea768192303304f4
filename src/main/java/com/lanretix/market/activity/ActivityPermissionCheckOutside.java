/*
 * Permission-check screen for launches from outside the app, built on the shared base with its own
 * dialog, result handling and timer. createIntent starts it in a new task with referer
 * OUTSIDE_FOREGROUND and a mode. The checker's callback, or a return from the settings screen,
 * goes through finishTask, which stops the timer, reports the result and removes the task.
 * Reporting depends on whether the process id stored in DataManager matches the current one: a
 * match sends a local broadcast. Otherwise only the easy-setting mode restarts the version-up
 * service or reports a permission error. The static methods post a notification that reopens this
 * screen in notification mode.
 */
package com.lanretix.market.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.easysetting.EasySettingMarketVersionupService;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.concurrent.TimeUnit;

/**
 * 外部から起動された場合のパーミッションチェックのダイアログを表示するActivity
 */
public class ActivityPermissionCheckOutside extends ActivityPermissionCheckBase {

    private static final String TAG = ActivityPermissionCheckOutside.class.getSimpleName();

    private static final int FORCE_STOP_TIME_OUTSIDE_SEC = 60;
    /**
     * 60000 ms, used by the overriding setStopTimer instead of the base value.
     */
    private static final long FORCE_STOP_TIME_OUTSIDE = TimeUnit.SECONDS.toMillis(FORCE_STOP_TIME_OUTSIDE_SEC);
    public static final String FILTER = "PermissionFilter";
    public static final String MODE = "MODE";
    public static final int MODE_EASY_SETTING = 0;   // easy setting
    public static final int MODE_AU_INITIAL_SETTING = 1;   // auInitialSetting
    public static final int MODE_AU_INITIAL_SETTING_NOTIFICATION = 2;   // auInitialSetting 通知

    private int mMode = MODE_EASY_SETTING;

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);
        Intent intent = getIntent();
        // Read after super.onCreateSafety, which has already shown the dialog and started the
        // timer, so mMode still holds its default during those steps.
        mMode = intent.getIntExtra(MODE, MODE_EASY_SETTING);
    }

    /**
     * パーミッションダイアログ表示
     * 外部起動用にこのメソッドをオーバーライド
     */
    @Override
    protected void showCheckedDialog() {
        mPermissionChecker.showCheckedDialogOutside(this);
    }


    private void sendLocalBroadcast(boolean result) {
        int pid = android.os.Process.myPid();
        // The current pid is compared with the one stored in DataManager to choose how the result
        // is delivered.
        int oldPid = DataManager.getInstance().getPId();
        KLog.d(TAG, "pid = " + pid + ", oldPId = " + oldPid);

        // メインプロセス起動中
        if (pid == oldPid) {
            Intent intent = new Intent("GRANT_PERMISSION_FILTER");
            intent.putExtra("GRANT_PERMISSION_RESULT_KEY", result);
            // LocalBroadcastManager delivers only inside this process, which is why it is used
            // only when the pids match.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // メインプロセスが死亡している場合
        } else {
            if (result) {
                // パーミッション許可してもらえた場合、もう一度サービス起動
                if (mMode != MODE_EASY_SETTING) {
                    return;
                }
                KLog.d(TAG, "プロセスが死んでいるため、Marketアプリサイレントアップデートサービスを再度起動する。");
                // mReturnAppPackageName, read by the base class from the launching intent, is
                // passed as both arguments.
                Intent intent = EasySettingMarketVersionupService.createIntent(this, mReturnAppPackageName, mReturnAppPackageName);
                this.startService(intent);
            } else {
                // パーミッションエラーのためエラー返却
                if (mMode != MODE_EASY_SETTING) {
                    return;
                }
                KLog.d(TAG, "パーミッションエラーのため、エラー返却");
                EasySettingMarketVersionupService.sendPermissionState(this);
            }
        }
    }

    public static Intent createIntent(final Context context, final int mode) {
        Intent intent = new Intent(context, ActivityPermissionCheckOutside.class);
        // The base class reads this referer in onCreateSafety and passes it to the checker.
        intent.putExtra(REFERER_TYPE, SelfPermissionChecker.Referer.OUTSIDE_FOREGROUND);
        intent.putExtra(MODE, mode);
        // NEW_TASK lets a service or notification start it; CLEAR_TOP removes activities above an
        // existing instance in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    @Override
    public SelfPermissionChecker.CheckCallback permissionCallback() {
        return mPermissionCallback;
    }

    /**
     * A field initializer runs before onCreate, so the callback is ready when the base class calls
     * permissionCallback.
     */
    private SelfPermissionChecker.CheckCallback mPermissionCallback = new SelfPermissionChecker.CheckCallback() {
        @Override
        public void onResult(boolean result) {
            ActivityPermissionCheckOutside.this.finishTask(result);
        }
    };

    private void finishTask(boolean result) {
        // The timer is removed first so forceStop cannot fire after the result has been reported.
        stopHandler();
        sendLocalBroadcast(result);
        finishAndRemoveTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SelfPermissionChecker.REQUEST_INTENT_ID:
                // 設定アプリから戻ってきた場合
                KLog.d(TAG, "設定アプリからの戻り");

                // When returning from settings, the result comes from a fresh background check
                // rather than from the dialog callback.
                finishTask(SelfPermissionChecker.backgroundCheck(getApplicationContext(), false, false, false));
                break;
        }
    }

    @Override
    protected void processPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Unlike the base, the request code is not checked; every stored result goes to the
        // outside handler.
        if (mPermissionChecker != null) {
            mPermissionChecker.onRequestPermissionOutsideResult(permissions, grantResults, this);
        }
    }

    /**
     * 想定外の動きをした場合に、処理を強制的に終了するためのタイマー開始
     */
    @Override
    protected void setStopTimer() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPermissionChecker != null) {
                    mPermissionChecker.forceStop();
                }
            }
        }, FORCE_STOP_TIME_OUTSIDE);

    }

    /**
     * パーミッション未許可の通知を作成する
     *
     * @param context
     */
    private static Notification createNotification(final Context context) {
        final String title = context.getString(R.string.notification_not_granted_permission);
        // Flags come from ApiDifferencesUtil with 0 as the base value.
        final int pendingIntentFlag = ApiDifferencesUtil.getPendingIntentFlag(0);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, createIntent(context, MODE_AU_INITIAL_SETTING_NOTIFICATION), pendingIntentFlag);

        Notification notification = new Notification();
        // The notification is removed from the status bar once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(null);
        // コンテンツテキストエリアの内容
        style.bigText(title);
        return NotificationBuilderUtilWrapper.createNotificationInfo(context, null, title, pendingIntent, notification, R.drawable.icon, style);
    }

    public static void notifyNotGrantedPermission(final Context context) {
        Notification notification = ActivityPermissionCheckOutside.createNotification(context);
        // ステータスバーに表示
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id is used for cancel and notify, so a previous notification is removed before
        // the new one is posted.
        notificationManager.cancel(2073409643);
        notificationManager.notify(2073409643, notification);
    }
}
