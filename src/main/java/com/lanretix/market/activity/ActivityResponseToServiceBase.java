/*
 * Base for activities that return a result to a service. On creation it keeps the receiver id and
 * the return package and class from the launching intent. sendResult and sendResultAndRemoveTask
 * look up the broadcast receiver registered under that id and send it an ordered broadcast with
 * the result code and optional bundle. Both then finish the activity. finish and
 * finishAndRemoveTask record that finishing was requested, which isCallFinish reports.
 */
package com.lanretix.market.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.alml.service.IAppAuthorizeServiceStub;
import com.lanretix.market.exception.AppException;

/**
 *
 * サービスへ結果を返却する際に必要な返却先情報を保持するActivity
 *
 */
abstract public class ActivityResponseToServiceBase extends ActivityALMLBase {

    protected static final String KEY_PACKAGE = "KEY_PACKAGE";
    protected static final String KEY_CLASS_NAME = "KEY_CLASS_NAME";
    // レシーバーIDのキー
    public static final String KEY_RECEIVER_ID = "KEY_RECEIVER_ID";

    /**
     * Stays 0 when the launching intent carries no receiver id.
     */
    private long mReceiverId = 0;

    private boolean mIsCallFinish = false;

    // 返却パッケージ名
    protected String mReturnAppPackageName = null;

    // 返却クラス名
    protected String mReturnAppClsName = null;

    protected boolean isCallFinish() {
        return mIsCallFinish;
    }

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        // Does not call super.onCreateSafety; the receiver id is read before the return
        // information.
        this.saveReceiverId();
        this.initReturnInfo(getIntent());
    }

    @Override
    protected void onRestartSafety() throws AppException {
    }

    @Override
    protected void onStopSafety() {
    }

    @Override
    protected void onDestroySafety() {
    }

    protected void saveReceiverId() {
        mReceiverId = this.getIntent().getLongExtra(KEY_RECEIVER_ID, 0L);
    }

    @Override
    public void finish() {
        if (this.isMoveTaskToBack()) {
            // isMoveTaskToBack returns true here, so finishing also sends the whole task to the
            // back unless a subclass overrides it.
            moveTaskToBack(true);
        }
        super.finish();
        // Set after super.finish, so isCallFinish reports true only once finish has been
        // requested.
        mIsCallFinish = true;
    }

    @Override
    public void finishAndRemoveTask() {
        super.finishAndRemoveTask();
        mIsCallFinish = true;
    }

    protected boolean isMoveTaskToBack() {
        return true;
    }

    protected void sendResult(int result) {
        sendResult(result, null);
    }

    protected void sendResultItemError(int result, boolean isSpecifiedIdErrorItem) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SPECIFIED_ID_ERROR_ITEM", isSpecifiedIdErrorItem);
        sendResult(result, bundle);
    }

    /**
     * レスポンス処理実行後、作成されたレスポンスを送信する。
     *
     * @param result 画面遷移の結果。
     */
    protected void sendResult(int result, Bundle bundle) {
        Intent intent = new Intent(this, IAppAuthorizeServiceStub.UiResultReceiver.class);
        intent.putExtra(KEY_RECEIVER_ID, mReceiverId);
        // If no receiver is registered for the id, nothing is sent but the activity still
        // finishes.
        BroadcastReceiver receiver = IAppAuthorizeServiceStub.getBroadcastReceiver(mReceiverId);
        if (receiver != null) {
            // The receiver passed as resultReceiver gets the broadcast last, with result as the
            // initial code and bundle as the initial extras.
            this.sendOrderedBroadcast(intent, null, receiver, null, result, null, bundle);
        }
        finish();
    }

    /**
     * レスポンス処理実行後、作成されたレスポンスを送信し、タスクを削除する。
     *
     * @param result 画面遷移の結果。
     */
    protected void sendResultAndRemoveTask(int result, Bundle bundle) {
        Intent intent = new Intent(this, IAppAuthorizeServiceStub.UiResultReceiver.class);
        intent.putExtra(KEY_RECEIVER_ID, mReceiverId);
        BroadcastReceiver receiver = IAppAuthorizeServiceStub.getBroadcastReceiver(mReceiverId);
        if (receiver != null) {
            this.sendOrderedBroadcast(intent, null, receiver, null, result, null, bundle);
        }
        finishAndRemoveTask();

    }

    /**
     * 返却先の初期化
     */
    protected void initReturnInfo(Intent intent) {
        if (intent != null) {
            mReturnAppPackageName = intent.getStringExtra(KEY_PACKAGE);
            mReturnAppClsName = intent.getStringExtra(KEY_CLASS_NAME);
        }
    }

    /**
     * 返却先のセット
     */
    protected void setReturnInfo(Intent intent) {
        // Both names must be non-empty; otherwise the intent's target is left unchanged.
        if (!TextUtils.isEmpty(mReturnAppPackageName) && !TextUtils.isEmpty(mReturnAppClsName)) {
            intent.setClassName(mReturnAppPackageName, mReturnAppClsName);
        }
    }

}
