/*
 * Runs the app-usage-log consent flow and reports its outcome through an optional
 * AppLogNotificationCallBack. requestAppLogUsage shows a web dialog, and a yes or no answer
 * becomes flag "1" or "9". sendAppLogAgreement sends that flag as a SET_APP_LOG_AGREEMENT logic
 * request after an AuthChecker check, with this object as the logic callback. Result codes are 1
 * when the request completes, 0 when authentication or the request fails, and -1 when the dialog
 * ends any other way. It also shows cancellation notice, cancellation-complete and member-limit
 * dialogs, and of these only the completion dialog reports to the notification callback.
 */
package com.lanretix.market.ui;

import android.app.Activity;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogCompletedMessage;
import com.lanretix.market.dialog.DialogManagerBase;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramSetAppLogAgreemnt;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;

public class AppLogNotificationManager implements LogicCallback {

    /**
     * Response codes passed to appLogNotificationCallback.
     */
    public static final int APP_LOG_NOTIFICATION_SUCCESS = 1;
    public static final int APP_LOG_NOTIFICATION_FAIL = 0;
    public static final int APP_LOG_NOTIFICATION_CANCEL = -1;

    /**
     * Consent flag values: ACQUISITION for a yes answer, CANCEL for no.
     */
    public static final String APP_LOG_ACQUISITION = "1";
    public static final String APP_LOG_CANCEL = "9";

    /**
     * Display flag sent with every consent request.
     */
    public static final String APP_LOG_DISP = "1";

    private Activity activity = null;
    private DialogManagerBase dialogManager = null;
    private LogicManager logicManager = null;
    private MarketAuthManager marketAuthManager = null;
    /**
     * Optional; when it is null, no outcome is reported.
     */
    private AppLogNotificationCallBack appLogNotificationCB = null;

    public AppLogNotificationManager(Activity activity,
            DialogManagerBase dialogManager,
            LogicManager logicManager,
            MarketAuthManager marketAuthManager) {
        this.activity = activity;
        this.dialogManager = dialogManager;
        this.logicManager = logicManager;
        this.marketAuthManager = marketAuthManager;
    }

    public void requestAppLogUsage() {
        // The consent page URL comes from DataManager; the dialog's answer arrives at
        // mAppLogDialogCallback.
        String url = DataManager.getInstance().getApplogUrl();

        DialogWebBase.DialogParameterForWeb noticeInfo = new DialogWebBase.DialogParameterForWeb(url);
        this.dialogManager.showDialog(DialogType.APP_LOG_NOTIFICATION, mAppLogDialogCallback, noticeInfo);

        // The process timer is closed when the dialog returns, whatever the answer.
        KLog.beginProcess("アプリ利用ログ同意設定画面表示", null);
    }

    private DialogCallback mAppLogDialogCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter data) {
            KLog.endProcess("アプリ利用ログ同意設定画面表示", null);

            String appLog = "";

            switch (urge) {
                case DIALOG_URGE_YES:
                    appLog = APP_LOG_ACQUISITION;
                    break;
                case DIALOG_URGE_NO:
                    appLog = APP_LOG_CANCEL;
                    break;
                // Any other urge reports CANCEL and sends nothing.
                default:
                    if (appLogNotificationCB != null) {
                        appLogNotificationCB.appLogNotificationCallback(APP_LOG_NOTIFICATION_CANCEL, null);
                    }
                    // 想定外のダイアログイベント
                    return;
            }

            sendAppLogAgreement(appLog);
        }
    };

    private void sendAppLogAgreement(final String flag) {

        // The agreement is queued only after authentication succeeds; otherwise onAuthError takes
        // over.
        new AuthChecker().check(activity, this.marketAuthManager,
                this.dialogManager, new AuthChecker.AuthListener() {
                    @Override
                    public void onSuccess() {

                        TelegramSetAppLogAgreemnt.LogicParameterSetAppLogAgreemnt parameter =
                                new TelegramSetAppLogAgreemnt.LogicParameterSetAppLogAgreemnt();

                        parameter.setAppLogFlg(flag);
                        parameter.setDispFlg(APP_LOG_DISP);

                        // This manager is the logic callback, so the reply reaches taskEndCallback
                        // or taskCancelCallback.
                        logicManager.setQueue(LogicType.SET_APP_LOG_AGREEMENT,
                                AppLogNotificationManager.this, parameter);
                        logicManager.startQueue();

                        KLog.beginProcess("アプリ利用ログ同意設定", null);
                    }

                    @Override
                    public void onError(AuthChecker.ErrorType type,
                                        int message) {
                        onAuthError();
                    }
                });
    }

    private void onAuthError() {
        // Any answer to this dialog opens the authentication screen. Whether that succeeds or
        // fails, FAIL is reported and the agreement is not resent.
        this.dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE urge, DialogParameter data) {
                new AuthChecker().showAuthenticationScreen(activity,
                        new MarketAuthManager(), dialogManager,
                        new AuthChecker.AuthListener() {
                            @Override
                            public void onSuccess() {
                                if (appLogNotificationCB != null) {
                                    appLogNotificationCB
                                            .appLogNotificationCallback(
                                                    APP_LOG_NOTIFICATION_FAIL,
                                                    null);
                                }
                            }

                            @Override
                            public void onError(
                                    AuthChecker.ErrorType type,
                                    int message) {
                                if (appLogNotificationCB != null) {
                                    appLogNotificationCB
                                            .appLogNotificationCallback(
                                                    APP_LOG_NOTIFICATION_FAIL,
                                                    null);
                                }
                            }
                        }, false);
            }
        }, null);
    }

    /**
     * 利用ログ取得解約お知らせダイアログを表示
     */
    public void showLogCancelNotificationDialog(DialogCallback logCancelDialogCB) {

        String url = "http://host.example/dialogLogCancelNotification.html";

        DialogWebBase.DialogParameterForWeb noticeInfo = new DialogWebBase.DialogParameterForWeb(url);
        this.dialogManager.showDialog(DialogType.LOG_CANCEL_NOTIFICATION, logCancelDialogCB, noticeInfo);
    }

    @Override
    public void taskEndCallback(LogicType logicType, LogicParameter result) throws AppException {

        // Ends the timer begun in sendAppLogAgreement; only a SET_APP_LOG_AGREEMENT result is
        // reported as SUCCESS, along with the reply parameters.
        KLog.endProcess("アプリ利用ログ同意設定", null);

        if (logicType == LogicType.SET_APP_LOG_AGREEMENT) {

            if (this.appLogNotificationCB != null) {
                this.appLogNotificationCB.appLogNotificationCallback(
                        APP_LOG_NOTIFICATION_SUCCESS, result);
            }
        }
    }

    @Override
    public void taskCancelCallback(LogicType logicType, LogicParameter result) {
        // A cancellation reports FAIL for any logic type.
        if (this.appLogNotificationCB != null) {
            this.appLogNotificationCB.appLogNotificationCallback(
                    APP_LOG_NOTIFICATION_FAIL, result);
        }
    }

    /**
     * 解約完了メッセージダイアログ表示
     */
    public void showLogCancelCompleteDialog() {
        DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter messageParameter = new DialogCompletedMessage.DialogUnsubscriptionCompletedMessageParameter();
        messageParameter.setTitle(this.activity.getString(R.string.dialog_log_cancel_title));
        messageParameter.setMessage(this.activity.getString(R.string.dialog_log_cancel_complete_message));
        messageParameter.setYesButton(this.activity.getString(R.string.dig_btn_ok));

        // The answer goes to logCancelCompleteCallback.
        this.dialogManager.showDialog(DialogType.COMPLETE_MESSAGE, this.logCancelCompleteCallback, messageParameter);
    }

    /**
     * 解約完了メッセージ表示処理コールバック
     */
    private DialogCallback logCancelCompleteCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter data) {

            // Any button counts as completion and reports SUCCESS with no result.
            if (appLogNotificationCB != null) {
                appLogNotificationCB.appLogNotificationCallback(
                        AppLogNotificationManager.APP_LOG_NOTIFICATION_SUCCESS, null);
            }
        }
    };

    /**
     * 同意設定結果通知コールバック
     *
     * @param appLogNotificationCB
     */
    public void setCallBackListener(AppLogNotificationCallBack appLogNotificationCB) {

        // Replaces any earlier listener; passing null stops notifications.
        this.appLogNotificationCB = appLogNotificationCB;
    }
    
    
    /**
     * 利用ログ制限の案内ダイアログを表示
     */
    public void showLogMemberLimitedDialog(DialogCallback dialogCallBack) {
        DialogYesOnlyMessage.DialogParameterForYesOnlyMessage parameterForYesOnlyMessage = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        parameterForYesOnlyMessage.setMessage(this.activity.getString(R.string.dialog_log_bu_limited_message));
        parameterForYesOnlyMessage.setYesButton(this.activity.getString(R.string.dig_btn_return));
        // The caller's callback receives the answer; the notification callback is not used.
        this.dialogManager.showDialog(DialogType.YES_ONLY_MESSAGE, dialogCallBack, parameterForYesOnlyMessage);
    }

}
