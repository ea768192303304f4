/*
 * Runs a permission check for the ALML referer and ends its task with RESULT_GRANTED or
 * RESULT_DENIED. A static reference to the running instance is stored on pause unless finishing
 * was called, and cleared on stop once finishing. createIntent checks it first: an earlier
 * instance still running is ended with RESULT_DENIED before the new intent is built.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * パーミッションチェック ALML用Activity
 *
 */
public class ActivityPermissionCheckAlml extends ActivityPermissionCheckBase {

    /** パーミッション許可 */
    public final static int RESULT_GRANTED = 100;
    /** パーミッション拒否 */
    public final static int RESULT_DENIED = 110;

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);
    }

    @Override
    protected void onStopSafety() {
        super.onStopSafety();

        // 終了する場合は重複起動の判定対象から外すため、保持しているインスタンスを破棄
        if (isFinishing()) {
            mThisActivity = null;
        }
    }

    @Override
    protected void onPauseSafety() throws AppException {
        super.onPauseSafety();

        // 重複起動時に結果を返せるよう、終了処理中でなければインスタンスを保持する
        if (!isCallFinish()) {
            mThisActivity = this;
        }
    }

    /**
     * Intent作成
     *
     * @param context アプリケーションコンテキスト
     * @return インテント
     */
    public static Intent createIntent(Context context) {
        sendResultIfDuplicated();
        Intent intent = new Intent(context, ActivityPermissionCheckAlml.class);
        intent.putExtra("REFERER_TYPE", SelfPermissionChecker.Referer.ALML);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public SelfPermissionChecker.CheckCallback permissionCallback() {
        return sCallback;
    }

    /** パーミッション実行完了時コールバック */
    private SelfPermissionChecker.CheckCallback sCallback = new SelfPermissionChecker.CheckCallback() {
        @Override
        public void onResult(boolean isgranted) {
            // Maps the check outcome to 100 when granted and 110 when denied.
            int res = (isgranted) ? RESULT_GRANTED : RESULT_DENIED;
            finishTask(res);
        }
    };

    /**
     * 結果を返してタスクを終了する
     *
     * @param result 処理結果
     */
    private void finishTask(int result) {
        // The handler is stopped before the result is sent and the task removed.
        stopHandler();
        sendResultAndRemoveTask(result, null);
    }

    /** 現在起動しているActivityインスタンス */
    private static ActivityPermissionCheckAlml mThisActivity = null;

    /**
     * 起動済のActivityがあれば拒否として処理結果を返す.
     */
    private static void sendResultIfDuplicated() {
        if (mThisActivity != null) {
            // An instance already finishing is not ended again, but the reference is cleared in
            // both cases so the next call starts fresh.
            if (!mThisActivity.isFinishing()) {
                mThisActivity.finishTask(RESULT_DENIED);
            }
            mThisActivity = null;
        }
    }
}
