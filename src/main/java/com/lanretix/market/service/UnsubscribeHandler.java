/*
 * Carries out the in-app cancellation for ActivityMain. After an auth check, it queues a
 * CANCEL_CONT_BU task in mode "5". On result code 0, it sets the BU flag to "99" in DataManager
 * and SaveData, shows the completion dialog, deletes the cached license-auth entries for the
 * cancelled apps and starts UninstallationService without a status refresh. A cancelled task is
 * passed to the activity together with a Runnable that calls unsubscribeBuMember. The handler also
 * forwards key events to its password view and builds a contract-status error dialog.
 */
package com.lanretix.market.service;

import android.content.Intent;
import android.view.KeyEvent;

import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.database.LicenseAuthDao;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.DatabaseException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramCancelContBu;
import com.lanretix.market.ui.PasswordAuthViewManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;

import java.io.IOException;
import java.util.List;

/**
 * キャリア決済の解約処理。
 * 
 */
public class UnsubscribeHandler implements LogicCallback {
    /** Intentのタイプキー */
    public static final String UNSCRIBE_INTENT_TYPE = "type";
    /** Intent タイプ：プレミアム */
    public static final String UNSCRIBE_INTENT_TYPE_PREMIUM = "1";
    /** Intent タイプ：スタンダード */
    public static final String UNSCRIBE_INTENT_TYPE_STANDARD = "2";
    /**
     * Mode sent with every cancellation request that doUnsubscribe builds.
     */
    private static final String UNSCRIBE_MODE = "5";

    // パスワード認証の画面マネージャ
    private PasswordAuthViewManager mPwViewManager = null;
    /**
     * Created again on each successful cancellation in handleServerResponseOnCancel.
     */
    private LicenseAuthDao licenseAuthDao;

    // ロジックマネージャ
    private LogicManager mLogicManager = new LogicManager();
    // Activity
    private ActivityMain mActivity = null;
    // 解約が成功した時にライセンス認証キャッシュを削除するために解約対象のデータを保持する
    private List<ApplicationInfo> appInfoList = null;

    /**
     * The password view manager is built here, so onKeyDown always has a manager to forward to.
     */
    public UnsubscribeHandler(ActivityMain activity) {
        this.mActivity = activity;
        mPwViewManager = new PasswordAuthViewManager(activity);
    }

    /**
     * 解約処理を実行する。
     * 
     * @param unsubscribeList 解約対象のアプリ一覧
     * @param isPremium プレミアムの場合、true
     */
    public void doUnsubscribe(List<ApplicationInfo> unsubscribeList, boolean isPremium) {
        KLog.v("##########UnsubscribeHandler", "doUnsubscribe");
        // Initialized on every call, before executeLogic queues the task.
        mLogicManager.initialize(this.mActivity.getApplicationContext());

        // 解約確認設定
        TelegramCancelContBu.LogicParameterCancelContBu parameter = new TelegramCancelContBu.LogicParameterCancelContBu();
        parameter.setMode(UNSCRIBE_MODE);
        parameter.setIsPremium(isPremium);
        // Stored before the request, because the license cache cleanup after a successful response
        // reads it.
        appInfoList = unsubscribeList;// 解約対象のリストを保持
        this.executeLogic(parameter);
    }

    /**
     * サーバ通信ロジックを実行する。
     * 
     * @param logicParameterCancelContBu ロジックパラメータ
     */
    private void executeLogic(final TelegramCancelContBu.LogicParameterCancelContBu logicParameterCancelContBu) {
        DialogManager dialogManager = DialogManager.getInstance();
        AuthChecker aChecker = new AuthChecker();
        // The task is queued only after auth succeeds; onError is empty, so an auth failure ends
        // the flow with no callback.
        aChecker.check(mActivity, mActivity.getMarketAuthManager(), dialogManager, new AuthChecker.AuthListener() {
            @Override
            public void onSuccess() {
                mLogicManager.isSuspenedNow = false;
                mLogicManager.interruptStart(LogicType.CANCEL_CONT_BU, UnsubscribeHandler.this, logicParameterCancelContBu);
                mLogicManager.startQueue();
            }

            @Override
            public void onError(AuthChecker.ErrorType errorType, int authResultCode) {
            }
        });
    }

    /**
     * 中断（キャンセル、エラーなど）発生。
     * 
     * @param logicType ロジック種別
     * @param parameter ロジックパラメータ
     */
    @Override
    public void taskCancelCallback(LogicType logicType,
            LogicParameter parameter) {
        if (LogicType.CANCEL_CONT_BU == logicType) {
            // Without a parameter there is no exception to pass to the activity.
            if (parameter == null) {
                return;
            }
            TelegramException exception =
                    (TelegramException) parameter
                            .get("KEY_TELEGRAM_EXCEPTION");
            // Passes the telegram exception to the activity together with a Runnable that calls
            // the activity's unsubscribeBuMember.
            this.mActivity.onCooperationError(exception, new Runnable() {
                @Override
                public void run() {
                    mActivity.unsubscribeBuMember();
                }
            }, false);
        }
    }

    /**
     * ロジック終了時の処理。
     * 
     * @param logicType ロジック種別
     * @param parameter ロジックパラメータ
     */
    @Override
    public void taskEndCallback(LogicType logicType, LogicParameter parameter)
            throws AppException {
        // Code "0" sets the BU flag to "99", turns the premium flag off in DataManager and shows
        // the completion dialog. Any other code does nothing.
        if (LogicType.START_BU_APP_DELETE == logicType) {
            Object str = parameter.get("code");
            if (str.toString().equals("0")) {
                // 休止アプリ一括削除は成功
                DataManager.getInstance().setBuFlag("99");
                DataManager.getInstance().setPremiumFlag(false);
                this.mActivity.showUnsubscriptionCompleteDialog();
            }

        } else if (LogicType.CANCEL_CONT_BU == logicType) {
            // Only result code 0 continues; any other code ends here with no action.
            final int resultCode = parameter.getResultCode();
            // 結果コード別
            if (resultCode == 0) {
                handleServerResponseOnCancel(parameter);
            }
        }
    }

    /**
     * サーバーへの解約申込み後の次処理
     * 
     * @param parameter ロジックパラメータ
     */
    private void handleServerResponseOnCancel(LogicParameter parameter) {
        // DataManager更新
        DataManager.getInstance().setBuFlag("99");
        
        // 解約後はbu_flagを99にスイッチ
        SaveData.getInstance().bu_flag = "99";
        // Persists through SaveData the flag set on the line above.
        SaveData.getInstance().saveBuFlag(this.mActivity);

        // The dialog is shown first; the cache cleanup and the service start follow in the same
        // call.
        this.mActivity.showUnsubscriptionCompleteDialog();

        // ライセンス認証情報のキャッシュを削除処理
        KLog.d("UnsubscribeHandler", "LicenseAuth CacheDel start");
        try {
            licenseAuthDao =
                    LicenseAuthDao.createLicenseAuthDao(mActivity
                            .getApplicationContext());
            boolean kslFileFlg = false;
            KSLUtil kslUtil = new KSLUtil(mActivity);
            kslUtil.setFilePath("/data/data/%s/market_license_auth.ksf");
            kslFileFlg = kslUtil.checkKslFileAvailable();
            // Cache entries are deleted only when the KSL file check passes and a list was stored.
            // An IOException is logged and the flow goes on.
            if (kslFileFlg) {
                // KSL状態確認OK
                KLog.d("kslFileFlg", "KSLファイル存在:" + kslFileFlg);
                if (appInfoList != null) {
                    // 解約対象あり
                    try {
                        // 対象分ライセンス認証キャッシュ削除
                        licenseAuthDao.deleteMarketLicenseAuthList(appInfoList);
                    } catch (IOException e) {
                        KLog.d("ライセンス認証キャッシュ削除", "削除失敗:" + e.toString());
                    }
                }
            }
        } catch (DatabaseException e) {
            // 今はなにもしない
        }
        KLog.d("UnsubscribeHandler", "LicenseAuth CacheDel end");

        // Runs even when the cache cleanup failed, because both exceptions are caught above.
        reportUnsubscribeStart();
    }

    /**
     * 休止アプリ削除サービスを起動する。
     * 
     */
    private void reportUnsubscribeStart() {
        AuthChecker aChecker = new AuthChecker();
        aChecker.isAuthorized(mActivity, mActivity.getMarketAuthManager(), new AuthChecker.AuthCallback() {
            @Override
            public void onCheck(boolean isAuthorized) {
                if (isAuthorized) {
                    Intent intent = new Intent(mActivity,
                            UninstallationService.class);
                    // Passes false to skip the service's contract status query; the flag the
                    // service checks was already set to "99" here.
                    intent.putExtra(UninstallationService.KEY_NEED_GET_BU_STATUS, false);
                    mActivity.startService(intent);
                }
            }
        });
    }

    /**
     * キー押下操作
     * 
     * @param event キーイベント
     * @return 処理された場合、true
     */
    public boolean onKeyDown(KeyEvent event) {
        if (mPwViewManager != null) {
            return mPwViewManager.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * 契約状況取得エラーを表示する。
     * 
     * @param listener コールバック
     */
    public void showContractStatusError(DialogCallback listener) {
        // Builds a telegram error with an empty message and server result code 582, and passes it
        // to the ERROR dialog under KEY_EXCEPTION.
        TelegramException er = new TelegramException();
        er.messageStr = "";
        er.serverResultCode = 582;
        DialogParameter parameter = new DialogParameter();
        parameter.put("KEY_EXCEPTION", er);

        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showDialog(DialogType.ERROR, listener, parameter);

    }
}
