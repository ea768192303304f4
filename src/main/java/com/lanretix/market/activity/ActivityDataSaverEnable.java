/*
 * Shows the DATA_SAVER_ENABLE dialog, can open the system data-usage screen, and then announces
 * completion with a local broadcast on the filter passed in the intent. In asynchronous mode the
 * screen ends on continue, on any other dialog choice, or as soon as it pauses. In synchronous
 * mode it stays until the data-usage screen returns a result or a 60-second timer fires. The exits
 * in this class all go through finishTask, which cancels the timer, sends the broadcast at most
 * once and finishes.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.easysetting.EasySettingMarketVersionupService;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;

import java.util.concurrent.TimeUnit;

public class ActivityDataSaverEnable extends ActivityResponseToServiceBase {

    private static final String TAG = "ActivityDataSaverEnable";

    /** 汎用パラメータ 同期コールバック引数 */
    public static final String IS_SYNCHRONIZE_CALLBACK = "IS_SYNCHRONIZE_CALLBACK";
    /** 汎用パラメータ レシーバー変数 */
    public static final String RECEIVER_FILTER = "RECEIVER_FILTER";

    /** 強制終了時間 60 sec */
    private static final long FORCE_STOP_TIME = TimeUnit.SECONDS.toMillis(60);
    /** タイマーHandler */
    protected Handler mHandler = new Handler(Looper.myLooper());

    /** ブロードキャストフィルタ */
    private String mFilter = "";

    /** ローカルブロードキャスト送信済フラグ true：送信済み */
    private boolean mIsFinishSendBroadCast = false;

    /**
     * 同期コールバックの有無　デフォルトは非同期
     * <br>true: 同期　false:非同期
     * */
    protected boolean isSynchronizeCallback = false;

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent, both values keep their defaults: asynchronous mode and an empty
        // filter.
        if (intent != null) {
            // 同期フラグ取得
            isSynchronizeCallback = intent.getBooleanExtra(IS_SYNCHRONIZE_CALLBACK, false);
            // ブロードキャストフィルタ
            mFilter = intent.getStringExtra(RECEIVER_FILTER);
        }

        // 同期 1分後まで正常に処理が帰ってこなければ強制終了
        if (isSynchronizeCallback) {
            // Only synchronous mode arms the timer, since asynchronous mode already ends on pause.
            setStopTimer();
        }

    }

    @Override
    protected void onResumeSafety() throws AppException {
        super.onResumeSafety();
        // エラーダイアログを表示する
        showDataSaverEnableDialog();
    }

    /**
     * データセーバー有効ダイアログを表示する
     */
    protected void showDataSaverEnableDialog() {
        // This runs on every resume. Without a dialog manager the task ends at once, so the
        // broadcast is still sent.
        if (getDialogManager() != null) {
            getDialogManager().showDialog(DialogType.DATA_SAVER_ENABLE, mDialogCallback, null);
        } else {
            // ダイアログを出せない場合
            // コールバックを待たずに画面を終了
            finishTask();
        }
    }

    /**
     * IntentからActivityを生成し返す
     *
     * @param context コンテキスト
     * @param isSynchronizedCallback 同期コールバック true:同期 false:非同期
     * @param filter フィルター
     * @param packageName 該当パッケージ名
     * @param className 該当クラス名
     * @return Intent
     */
    public static Intent createIntent(final Context context, final boolean isSynchronizedCallback, final String filter, final String packageName, final String className) {
        final Intent intent = new Intent(context, ActivityDataSaverEnable.class);
        // CLEAR_TASK together with NEW_TASK starts this screen in a new task, clearing any
        // activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IS_SYNCHRONIZE_CALLBACK, isSynchronizedCallback);
        intent.putExtra(RECEIVER_FILTER, filter);
        intent.putExtra("KEY_PACKAGE", packageName);
        intent.putExtra("KEY_CLASS_NAME", className);
        return intent;
    }

    private DialogCallback mDialogCallback = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
           switch (urge) {
           case DIALOG_URGE_CONTINUE:
               if (isSynchronizeCallback) {
                   // 利用状況画面を表示（一時的に無効にしているOSの画面にて） 結果はonActivityResultで受け取る
                   DataSaverUtil.launchDataUsageActivityForResult(ActivityDataSaverEnable.this);
              } else {
                  // 利用状況画面を表示（一時的に無効にしているOSの画面にて）
                  DataSaverUtil.launchDataUsageActivity(ActivityDataSaverEnable.this);
                  // 処理終了
                  finishTask();
              }
               break;
           // Every choice other than continue ends the task without opening the data-usage screen.
           default:
               // 処理終了
               finishTask();
               break;
           }
        }
    };

    @Override
    protected void onPauseSafety() throws AppException {
        // 同期の場合は画面を維持
        if (!isSynchronizeCallback) {
            // 処理終了
            finishTask();
        }
    }

    /**
     * タスク完了
     */
    private void finishTask() {
        stopHandler();
        sendLocalBroadcast();
        finish();
    }

    /**
     * ローかるブロードキャスト送信
     */
    private synchronized void sendLocalBroadcast() {
        // The flag limits repeated finishTask calls from the timer, dialog, pause or activity
        // result to a single broadcast, and synchronized stops two callers from both passing the
        // check.
        if (mIsFinishSendBroadCast) {
            return;
        }
        mIsFinishSendBroadCast = true;

        KLog.d(TAG, "sendLocalBroadcast() FILTER = " + mFilter);

        // Any filter other than DATA_SAVER_FILTER_EASYSETTING is broadcast directly.
        if (!"DATA_SAVER_FILTER_EASYSETTING".equals(mFilter)) {
            Intent intent = new Intent(mFilter);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            // 再起動などでデータセーバ有効にされた場合にレシーバーとデータセーバー状態通知からブロードキャストが来る可能性があり
            // 上記の場合は何もしない
            int myPid = android.os.Process.myPid(); // 自身のPID
            int oldPId = DataManager.getInstance().getPId(); // 保持しているPID
            // いつ再起動しているか判別仕様ないので、同じかどうかみる
            KLog.d(TAG,"pid = " + myPid + ", oldPId = " + oldPId);
            // For the easy-setting filter, a broadcast goes out only when the current process ID
            // matches the one stored in DataManager. A different ID is taken as a restart, and the
            // data-saver state is reported through EasySettingMarketVersionupService instead.
            if (myPid == oldPId) {
                Intent intent = new Intent(mFilter);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                KLog.d(TAG, "データセーバ有効のため、エラー返却");
                EasySettingMarketVersionupService.sendDataSaverState(this);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the data-usage request code ends the task; any other result is ignored here.
        if (requestCode == DataSaverUtil.REQUEST_INTENT_ID) {
            // 処理終了
            finishTask();
            return;
        }
    }

    /**
     * タイマー設定
     */
    protected void setStopTimer() {
        // The timer fires once after 60000 ms and ends the task even if the data-usage screen
        // never returns.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finishTask();
            }
        }, FORCE_STOP_TIME);
    }

    /**
     * タイマー停止
     */
    protected void stopHandler() {
        // A null token removes every pending callback and message on this handler, which cancels
        // the stop timer.
        mHandler.removeCallbacksAndMessages(null);
    }

}
