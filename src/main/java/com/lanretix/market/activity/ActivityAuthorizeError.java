/*
 * Shows one error dialog for the REQUEST_TYPE carried in its launch intent and turns the user's
 * answer into an integer result sent through sendResult. onCreateSafety picks the dialog, and a
 * DialogCallback for each case either sends a code, finishes the activity or starts a follow-up
 * flow such as re-entering an ID, a captcha page or two-step certification. Market-auth results
 * come back through onGetMarketAuthSuccess, onGetMarketAuthError and mMarketAuthListener, and the
 * error branches are posted on the shared handler. When the activity finishes before any result
 * was sent, checkFinishActivity sends a fallback code from getResultCode. mRequestType and
 * mUsesAst are read once in onCreateSafety and steer later callbacks.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogBase;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogErrorForPassword;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogWebBase;
import com.lanretix.market.dialog.DialogYesNoMessage;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.ContinuableException;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.BuRegistrationCallBack;
import com.lanretix.market.ui.BuRegistrationManager;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.DataSaverUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.SelfPermissionChecker;

/**
 * Takes its dialogManager, handler, runnable, marketAuthManager, logicManager, mNewId and mNewPw
 * from ActivityResponseToServiceBase, and so shares them with base-class flows.
 */
public class ActivityAuthorizeError extends ActivityResponseToServiceBase {

    static private final String TAG = "ActivityAuthorizeError";

    /**
     * Intent extra keys. createIntent fills only ID_PACKAGE_NAME, ID_AST and ID_REQUEST_TYPE, and
     * onCreateSafety reads only ID_AST and ID_REQUEST_TYPE.
     */
    public static final String ID_POST_MARKET_AUTH        = "ID_POST_MARKET_AUTH";
    public static final String ID_POST_UPDATE_INTERVAL    = "ID_POST_UPDATE_INTERVAL";
    public static final String ID_POST_ID                 = "ID_POST_ID";
    public static final String ID_PACKAGE_NAME            = "ID_PACKAGE_NAME";
    public static final String ID_AST                     = "ID_AST";
    public static final String ID_REQUEST_TYPE            = "ID_REQUEST_TYPE";
    
    /**
     * RESULT_SUCCESS (0) is sent on market-auth success and when the au Smart Pass dialog is
     * cancelled.
     */
    public static final String ID_RESULT_CODE             = "ID_RESULT_CODE";
    public static final int    RESULT_SUCCESS             = 0;

    /**
     * Set from the ID_AST extra, false when absent. It chooses the confirm dialog over the plain
     * ID dialog, and decides whether the MASH_UP choice opens the attach application.
     */
    private boolean mUsesAst = false;

    /**
     * Passed through the intent as a Serializable extra. Each value picks one branch in
     * onCreateSafety and one fallback code in getResultCode.
     */
    public enum REQUEST_TYPE {
        REQUEST_AUTH_ERROR,
        REQUEST_CAPTCHA_ERROR,
        REQUEST_PC_RELATION_ERROR,
        REQUEST_NO_MEMORY_ERROR,
        REQUEST_NO_SPACE_STORAGE,
        REQUEST_MAINTENANCE,
        REQUEST_ID_PW_ERROR,
        REQUEST_ID_LIMIT_OVER,
        REQUEST_PW_FORMAT_ERROR,
        REQUEST_PW_FORCE_CHANGE,
        REQUEST_DEISY_LOCK_ERROR,
        REQUEST_LICENSE_ERROR,
        REQUEST_SERVICE_END,
        REQUEST_AUTO_SETTING_TIME_ERROR,
        REQUEST_AU_SMART_PASS_REQUIRED,
        REQUEST_PERMISSION_NOTGRANTED,
        REQUEST_DATA_SAVER_ENABLED
    }
    /**
     * Must be present in the intent: switching on a null enum throws NullPointerException before
     * any dialog is shown.
     */
    private REQUEST_TYPE mRequestType;


    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        super.onCreateSafety(savedInstanceState);

        // intentから情報を取得する
        Intent intent = getIntent();
        // Read before the switch because the default branch and several later callbacks depend on
        // it.
        mUsesAst = intent.getBooleanExtra(ID_AST, false);
        mRequestType = (REQUEST_TYPE)getIntent().getSerializableExtra(ID_REQUEST_TYPE);

        // Each case only opens a dialog. The result is sent later from that dialog's callback, or
        // from checkFinishActivity when the callback just finishes the activity.
        switch (mRequestType){
            case REQUEST_CAPTCHA_ERROR:
                dialogManager.showDialog(DialogType.AUTH_ERROR, dialogCallbackForAuthError, null);
                break;
            case REQUEST_PC_RELATION_ERROR:
                showPcRelationErrorDialog();
                break;
            case REQUEST_NO_MEMORY_ERROR:
                DialogParameter dlgParam = new DialogParameter();
                // The OutOfMemoryError is only created, not thrown, and is handed to the ERROR
                // dialog as data under KEY_EXCEPTION.
                dlgParam.put("KEY_EXCEPTION", new OutOfMemoryError());
                dialogManager.showDialog(DialogType.ERROR, dialogCallbackForNoMemoryError, dlgParam);
                break;
            case REQUEST_NO_SPACE_STORAGE:
                dialogManager.showDialog(DialogType.NO_SPACE_STORAGE, dialogCallbackForNoSpaceStorage, null);
                break;
            case REQUEST_MAINTENANCE:
                DialogParameter mainteDlgParam = new DialogParameter();
                mainteDlgParam.put("KEY_DIALOG_TITLE", getString(R.string.dlg_title_server_maintenance_on_alml));
                mainteDlgParam.put("KEY_DIALOG_MESSAGE", getString(R.string.dlg_message_server_maintenance_on_alml));
                mainteDlgParam.put("KEY_DIALOG_POSITIVE_BUTTON", getString(R.string.dig_btn_ok));
                dialogManager.showDialog(DialogType.ERROR, dialogCallbackForMaintenance, mainteDlgParam);
                break;
            case REQUEST_ID_LIMIT_OVER:
                dialogManager.showDialog(DialogType.ID_LIMIT_OVER, idLimitOverCallback, null);
                break;
            case REQUEST_ID_PW_ERROR:
                showIdPwErrorDialog();
                break;
            case REQUEST_PW_FORMAT_ERROR:
                // The 578 and 579 codes go to the password dialog as its error_code entry, the
                // same values onMarketAuthError passes for the same two errors.
                showPasswordErrorDialog(578, pwFormatErrorCallback);
                break;
            case REQUEST_PW_FORCE_CHANGE:
                showPasswordErrorDialog(579, pwForceChangeErrorCallback);
                break;
            case REQUEST_LICENSE_ERROR:
                showLicenseErrorDialog();
                break;
            case REQUEST_SERVICE_END:
                showServiceEndDialog();
                break;
            case REQUEST_DEISY_LOCK_ERROR:
                showDeisyLockError(mDeisyLockCallback);
                break;
            case REQUEST_AUTH_ERROR:
                showAuthErrorDialog();
                break;
            case REQUEST_AUTO_SETTING_TIME_ERROR:
                DialogParameter dilogParam = new DialogParameter();
                dilogParam.put("KEY_DIALOG_TITLE", getString(R.string.dlg_title_auto_time_setting_error));
                dilogParam.put("KEY_DIALOG_MESSAGE", getString(R.string.dlg_message_auto_time_setting_error));
                dilogParam.put("KEY_DIALOG_POSITIVE_BUTTON", getString(R.string.dig_btn_ok));
                dialogManager.showDialog(DialogType.ERROR, dialogCallbackForAutoTimeSettingError, dilogParam);
                break;
            case REQUEST_AU_SMART_PASS_REQUIRED:
                DialogYesNoMessage.DialogParameterForYesNoMessage yesNoParam = new DialogYesNoMessage.DialogParameterForYesNoMessage();
                yesNoParam.setTitle(getString(R.string.dlg_title_au_smart_pass_required));
                yesNoParam.setMessage(getString(R.string.dlg_message_au_smart_pass_required));
                yesNoParam.setYesButton(getApplicationContext().getString(R.string.dig_btn_ok));
                yesNoParam.setNoButton(getApplicationContext().getString(R.string.dig_btn_cancel));
                dialogManager.showDialog(DialogType.YES_NO_MESSAGE, dialogCallbackForAuSmartPassRequired, yesNoParam);
                break;
            // The callback finishes whatever granted is, so with nothing sent before,
            // checkFinishActivity reports -4 for this type.
            case REQUEST_PERMISSION_NOTGRANTED:
                (new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        finish();
                    }
                })).showPermissionNotGrantDialogApi(this);
                break;
            case REQUEST_DATA_SAVER_ENABLED:
                dialogManager.showDialog(DialogType.DATA_SAVER_ENABLE, dialogCallbackForDataSaverEnable, null);
                break;
            // Takes the ID entry path: the confirm dialog with astCallback when aST is used,
            // otherwise the plain ID dialog with callback.
            default:
                if (mUsesAst) {
                    showSetAuoneIdConfirmDialog(astCallback, null, null, true, true);
                } else {
                    showSetAuoneIdDialog(callback, null, true, true);
                }
                break;
        }
    }

    @Override
    protected void onStopSafety() {
        checkFinishActivity();
    }

    /**
     * Both onStopSafety and onDestroySafety run this check. The isFinishing test keeps a stop that
     * is not a finish, such as moving to the background, from sending anything, and isCallFinish
     * from the base class gates the fallback.
     */
    private void checkFinishActivity() {
        if (isFinishing() && !isCallFinish()) {
            KLog.d(TAG, "onStopSafety - sendBroadcast error.");
            // The captcha case sends -9 directly. Every other type goes through the getResultCode
            // table, e.g. REQUEST_MAINTENANCE gives -3 and REQUEST_NO_SPACE_STORAGE falls to the
            // default -99.
            if(REQUEST_TYPE.REQUEST_CAPTCHA_ERROR == mRequestType){
                sendResult(-9);
            }else {
                sendResult(getResultCode(mRequestType));
            }
        }
    }

    @Override
    protected void onDestroySafety() {
        checkFinishActivity();
    }

    /**
     * Runs the base handling first, then reports RESULT_SUCCESS to the caller.
     */
    @Override
    protected void onGetMarketAuthSuccess() {
        super.onGetMarketAuthSuccess();
        sendResult((RESULT_SUCCESS));
    }

    @Override
    protected void onGetMarketAuthError(LogicType type, LogicParameter param, int resultCode) {
        // Reports the error with LogicType.GET_MARKET_AUTH_ON_DISP in place of the type argument,
        // so getAuthErrorId and the retry dialog see that type.
        onMarketAuthError(param, resultCode, LogicType.GET_MARKET_AUTH_ON_DISP);
    }

    /**
     * Used for the aST confirm dialog and, through callback, for the plain ID dialog. FINISH and
     * CANCEL both send 533, and any other urge leaves the dialog flow to go on without a result.
     */
    private DialogCallback astCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {

            // DIALOG_URGE_FINISH falls through to the CANCEL branch, so both urges give the same
            // code.
            switch (aUrge) {
                case DIALOG_URGE_FINISH:
                case DIALOG_URGE_CANCEL:
                    sendResult(533);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Root callback of the plain ID dialog, used without aST. An ID setting that ends unfinished
     * is reported as with aST (533); a finished one reports success from onGetMarketAuthSuccess.
     */
    private DialogCallback callback = astCallback;

    /**
     * パスワード形式エラーの時のコールバック
     */
    private DialogCallback pwFormatErrorCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            // Any urge sends -4, the same code getResultCode gives for REQUEST_PW_FORMAT_ERROR.
            sendResult(-4);
        }
    };

    /**
     * パスワード強制変更のエラーの時のコールバック
     */
    private DialogCallback pwForceChangeErrorCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            sendResult(-4);
        }
    };

    /**
     * ID数制限のエラーの時のコールバック
     */
    private DialogCallback idLimitOverCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            // Any urge sends 533, the code astCallback uses when ID setting ends early.
            sendResult(533);
        }
    };

    /**
     * Deisy使用不可のエラーの時のコールバック
     */
    private DialogCallback mDeisyLockCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            // Any urge sends -4, matching the REQUEST_DEISY_LOCK_ERROR entry of getResultCode.
            sendResult(-4);
        }
    };

    /**
     * マーケット認証のエラーに対するコールバック
     * @param aParam    認証に成功しなかった時のパラメータ
     * @param resultCode   認証に成功しなかった時の認証のエラーコード
     *
     */
    private void onMarketAuthError(final LogicParameter aParam, final int resultCode, final LogicType type){

        // Once the activity is finishing no dialog is opened. Any result then comes only from
        // checkFinishActivity.
        if (isFinishing()) {
            // 自アプリの終了処理
            return;
        }

        // Stored in the shared runnable field and posted, so the dialog opens in a later handler
        // message rather than inside the auth callback. A later post replaces the field's value.
        runnable = new Runnable() {
            @Override
            public void run() {
                // Codes are tested in order. For example, -99 is turned into 533, while 599 and
                // 536 are passed through unchanged, so resultCode 536 sends 536.
                if (-99 == resultCode) {
                    sendResult(533);
                } else if (599 == resultCode || 536 == resultCode) {
                    sendResult(resultCode);
                } else if (534 == resultCode) {
                    dialogManager.showDialog(DialogType.AUTH_ERROR, dialogCallbackForAuthError, null);
                } else if (533 == resultCode) {
                    // Reopens plain ID entry with the failed ID from getAuthErrorId. Unlike
                    // mMarketAuthListener.onError, this branch does not look at mUsesAst.
                    showSetAuoneIdDialog(callback, getAuthErrorId(type, aParam), true, true);
                } else if (567 == resultCode) {
                    showIdLimitOverDialog(idLimitOverCallback);
                } else if (578 == resultCode) { // パスワード形式エラー
                    showPasswordErrorDialog(578, pwFormatErrorCallback);
                } else if (579 == resultCode) { // パスワード強制変更
                    showPasswordErrorDialog(579, pwForceChangeErrorCallback);
                } else if (589 == resultCode) {
                    showDeisyLockError(mDeisyLockCallback);
                } else {
                    // Any code not listed above, e.g. 500, gets the continuable error dialog whose
                    // retry restarts two-step certification.
                    showErrorContinueDialog(type, aParam, true, true);
                }

            }
        };

        // Relies on the base-class handler being set up before any market-auth error arrives.
        handler.post(runnable);
    }

    /**
     * Shared by the direct PW error request types and the 578/579 auth results, so both routes
     * show the same ERROR_PASSWORD dialog.
     */
    private void showPasswordErrorDialog(int errorCode, DialogCallback callback) {
        DialogErrorForPassword.DialogParameterForPasswordFormat param = new DialogErrorForPassword.DialogParameterForPasswordFormat();
        param.put("error_code", errorCode);

        dialogManager.showDialog(DialogType.ERROR_PASSWORD, callback, param);
    }

    /**
     * The fresh ContinuableException is passed only as dialog data under KEY_EXCEPTION. The
     * callback captures mNewId and mNewPw at this moment, so later changes to those base fields do
     * not reach the retry.
     */
    private void showErrorContinueDialog(LogicType aLogicType, LogicParameter aParam, boolean isShowProgress, boolean aIsSilentMode){

        ContinuableException e = new ContinuableException();
        DialogParameter dParam = new DialogParameter();
        dParam.put("KEY_EXCEPTION", e);

        dialogManager.showDialog(DialogType.ERROR,
                new DialogCallbackForChangeIdError(mNewId, mNewPw, aLogicType, aParam, isShowProgress, aIsSilentMode), dParam);
    }

    /**
     * マーケット認証再送時のリスナー
     *
     */
    private MarketAuthManager.MarketAuthListener mMarketAuthListener = new MarketAuthManager.MarketAuthListener() {

        // Used only by the repost in DialogCallbackForPostError, so a repost that succeeds sends
        // RESULT_SUCCESS.
        @Override
        public void onSuccess() {
            sendResult(RESULT_SUCCESS);
        }

        @Override
        public void onError(final LogicType type, final int resultCode, final LogicParameter aParam) {
            KLog.d(TAG, "onError : " + resultCode);

            // Same guard as onMarketAuthError: no new dialog once the activity is finishing.
            if (isFinishing()) {
                // 自アプリの終了処理
                return;
            }

            runnable = new Runnable() {
                @Override
                public void run() {
                    // Compared with onMarketAuthError, 567 uses the ID_LIMIT_OVER dialog directly,
                    // and unknown codes lead to the repost dialog instead of two-step
                    // certification.
                    if (599 == resultCode || 536 == resultCode) {
                        sendResult(resultCode);
                    } else if (567 == resultCode) {
                        dialogManager.showDialog(DialogType.ID_LIMIT_OVER, idLimitOverCallback, null);
                    }else if (534 == resultCode) {
                        dialogManager.showDialog(DialogType.AUTH_ERROR, dialogCallbackForAuthError, null);
                    }else if (533 == resultCode) {
                        // Only this path honours mUsesAst for 533, choosing the confirm dialog and
                        // passing the failed ID as its third argument.
                        if (mUsesAst) {
                            showSetAuoneIdConfirmDialog(astCallback, null, getAuthErrorId(type, aParam), true, true);
                        } else {
                            showSetAuoneIdDialog(callback, getAuthErrorId(type, aParam), true, true);
                        }
                    } else {
                        // Opens the retry dialog whose RETRY reposts with this same listener, so
                        // repeated failures can loop back here until the user cancels.
                        showRetryPostDialog(aParam);
                    }

                }
            };

            handler.post(runnable);
        }
    };

    /**
     * Any urge ends in -9, and FINISH first opens the captcha URL from DataManager in an external
     * viewer.
     */
    private DialogCallback dialogCallbackForAuthError = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {

            switch (aUrge) {
                case DIALOG_URGE_FINISH:
                    // Uri.parse does not check the URL; an unusable address would surface only
                    // when startActivity resolves the intent.
                    Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
                    Intent freeMarketIntent = new Intent("android.intent.action.VIEW", uri);
                    // NEW_TASK is set because the viewer runs outside this activity's task, and
                    // NO_HISTORY keeps it off the back stack.
                    freeMarketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(freeMarketIntent);

                    break;

                default:
                    break;
            }

            // Sent for every urge, including when the viewer was launched, so the caller is
            // answered without waiting for the captcha.
            sendResult(-9);
        }
    };

    /**
     * Only CONTINUE finishes. Other urges leave the activity open with no result sent. After
     * finishing, checkFinishActivity reports -99, since getResultCode has no entry for
     * REQUEST_NO_MEMORY_ERROR.
     */
    private DialogCallback dialogCallbackForNoMemoryError = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            switch (aUrge) {
                case DIALOG_URGE_CONTINUE:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    private DialogCallback dialogCallbackForNoSpaceStorage = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            switch (aUrge) {
                case DIALOG_URGE_CONTINUE:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Finishes on any urge, so checkFinishActivity sends -3 as the maintenance result.
     */
    private DialogCallback dialogCallbackForMaintenance = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            finish();
        }
    };

    private DialogCallback dialogCallbackForAutoTimeSettingError = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            sendResult(-4);
        }
    };

    /**
     * CONTINUE hands over to the au Smart Pass registration flow, and CANCEL answers with
     * RESULT_SUCCESS. Other urges do nothing.
     */
    private DialogCallback dialogCallbackForAuSmartPassRequired = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            switch (aUrge) {
                case DIALOG_URGE_CONTINUE:
                    // A new LogicManager is built and initialized with the application context for
                    // the registration flow, separate from the base class's logicManager.
                    LogicManager logicManager = new LogicManager();
                    logicManager.initialize(getApplicationContext());
                    // Points the shared dialogManager at this activity before
                    // BuRegistrationManager uses it to show its dialogs.
                    dialogManager.setActivity(ActivityAuthorizeError.this);
                    BuRegistrationManager buRegistrationManager = new BuRegistrationManager(ActivityAuthorizeError.this ,dialogManager, logicManager);
                    buRegistrationManager.setCallBackListener(new BuRegistrationCallBack() {
                        @Override
                        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
                            finish();
                        }

                        @Override
                        public void taskCancelCallback(LogicType type, LogicParameter param) {
                            finish();
                        }

                        @Override
                        public void buRegistratioStatusCallback(int status, LogicParameter param) {
                            // Status 1 keeps the activity open. Any other status finishes it, and
                            // so does the end or cancel of the task.
                            if (status != 1) {
                                if (status == 3) {
                                    finish();
                                }
                                finish();
                            }
                        }
                    });
                    buRegistrationManager.showRegistrationDialog();

                    break;
                case DIALOG_URGE_CANCEL:
                    // Cancelling the registration prompt still reports success (0), which is also
                    // the getResultCode value for this type.
                    sendResult(RESULT_SUCCESS);
                    break;
                default:
                    break;
            }
        }
    };
    public DialogCallback mRegisterBuDialogCallback =  new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            finish();
        }
    };
    /**
     * CONTINUE opens the system data-usage screen first. Every urge then finishes, so
     * checkFinishActivity reports -1 for this type.
     */
    private DialogCallback dialogCallbackForDataSaverEnable = new DialogCallback() {
        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
            switch (aUrge) {
                case DIALOG_URGE_CONTINUE:
                    DataSaverUtil.launchDataUsageActivity(ActivityAuthorizeError.this);
                    break;
            }
            finish();
        }
    };

    /**
     * Holds the ID, password and silent flag taken when the error dialog opened, so a retry
     * re-runs two-step certification with those values.
     */
    private class DialogCallbackForChangeIdError implements DialogCallback {

        private String mAuOneId = null;
        private String mPassword = null;
        private LogicType mType = null;
        private LogicParameter mParam = null;
        private boolean mProgressMode = false;
        private boolean mSilentMode = false;

        /**
         * @param id      au ONE ID
         * @param pw      パスワード
         * @param type    再試行を行うLogicType
         */
        public DialogCallbackForChangeIdError(String id, String pw, LogicType type,
                                              LogicParameter param, boolean progressMode, boolean silentMode) {
            mAuOneId = id;
            mPassword = pw;
            mType = type;
            mParam = param;
            mProgressMode = progressMode;
            mSilentMode = silentMode;
        }

        /**
         * CONTINUE and RETRY share one branch, CANCEL sends -1, and any other urge does nothing.
         */
        @Override
        public void dialogEvent(DIALOG_URGE aUrge, final DialogParameter aParam) {
            switch (aUrge) {
                case DIALOG_URGE_CONTINUE:
                case DIALOG_URGE_RETRY:
                    // The certification start is posted on the shared handler instead of running
                    // inside the dialog event.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            startTwoStepCertification(mAuOneId, mPassword, mSilentMode);
                        }
                    };
                    handler.post(runnable);
                    break;
                case DIALOG_URGE_CANCEL:
                    sendResult(-1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the launch intent for this activity. Only the three extras read back in
     * onCreateSafety are filled.
     */
    public static Intent createIntent(Context context, String packageName, boolean isAst, REQUEST_TYPE requestType) {
        Intent intent = new Intent(context, ActivityAuthorizeError.class);
        intent.putExtra(ID_PACKAGE_NAME, packageName);
        intent.putExtra(ID_AST, isAst);
        intent.putExtra(ID_REQUEST_TYPE, requestType);
        // NEW_TASK lets a non-activity context such as a service start this screen, and NO_HISTORY
        // drops the activity from the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    
    /**
     * Fallback code for a finish with no result sent. Captcha gives -9, PC relation -90,
     * maintenance -3, the listed auth and ID errors -4, au Smart Pass 0 and data saver -1.
     */
    public static int getResultCode(REQUEST_TYPE type){
        switch (type){
            case REQUEST_CAPTCHA_ERROR:
                return -9;
            case REQUEST_PC_RELATION_ERROR:
                return -90;
            case REQUEST_MAINTENANCE:
                return -3;
                
            case REQUEST_AUTH_ERROR:
            case REQUEST_ID_PW_ERROR:
            case REQUEST_ID_LIMIT_OVER:
            case REQUEST_PW_FORMAT_ERROR:
            case REQUEST_PW_FORCE_CHANGE:
            case REQUEST_DEISY_LOCK_ERROR:
            case REQUEST_LICENSE_ERROR:
            case REQUEST_SERVICE_END:
            case REQUEST_AUTO_SETTING_TIME_ERROR:
            case REQUEST_PERMISSION_NOTGRANTED:
                return -4;
            case REQUEST_AU_SMART_PASS_REQUIRED:
                return RESULT_SUCCESS;
            case REQUEST_DATA_SAVER_ENABLED:
                return -1;
            // Reached by REQUEST_NO_MEMORY_ERROR and REQUEST_NO_SPACE_STORAGE, which have no case
            // of their own, so both give -99.
            default:
                return -99;
        }
    }

    /** 再送ダイアログのコールバック */
    private class DialogCallbackForPostError implements DialogCallback {
        /** 再送信前のパラメータ */
        private LogicParameter mParam = null;

        /**
         * パラメータありコンストラクタ
         * @param param 再送信前のパラメータ
         */
        public DialogCallbackForPostError(LogicParameter param) {

            mParam = param;
        }

        /**
         * RETRY reposts the saved parameters through marketAuthManager with mMarketAuthListener,
         * whose onSuccess or onError then drives the next step.
         */
        @Override
        public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {

            KLog.d(TAG, "DIALOG_URGE : " + aUrge);
            switch (aUrge) {
                case DIALOG_URGE_RETRY:
                    marketAuthManager.repostMarketAuth(logicManager, mMarketAuthListener, mParam, true, true);
                    break;
                case DIALOG_URGE_CANCEL:
                case DIALOG_URGE_FINISH:
                   // CANCEL and FINISH both end the flow with -1.
                   sendResult(-1);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Wraps a new ContinuableException as dialog data so the ERROR dialog offers a retry, and
     * binds the request parameters to be reposted.
     */
    private void showRetryPostDialog(final LogicParameter param) {

        // 再接続ダイアログを表示
        ContinuableException ex = new ContinuableException();
        DialogParameter dlgParam = new DialogParameter();
        dlgParam.put("KEY_EXCEPTION", ex);

        dialogManager.showDialog(DialogType.ERROR, new DialogCallbackForPostError(param), dlgParam);
    }

    private void showPcRelationErrorDialog() {
        dialogManager.showDialog(DialogType.NO_PC_RELATION, new DialogCallback() {
            @Override
            public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
                // -90 is sent before the attach application is opened, so the caller gets its
                // answer whichever urge arrived.
                sendResult(-90);
                if (aUrge == DIALOG_URGE.DIALOG_URGE_CONTINUE) {
                    ProtectedDataManager.getInstance().showDataAtatchApplication(ActivityAuthorizeError.this);
                }
            }
        }, null);
    }

    private void showIdPwErrorDialog() {
        DialogAtatchApp.DialogParameterForAttatchApp param = new DialogAtatchApp.DialogParameterForAttatchApp(true);
        DialogCallback dialogCallback = new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
                // Only MASH_UP with aST opens the attach application. Every urge then finishes,
                // and checkFinishActivity reports -4 for REQUEST_ID_PW_ERROR.
                switch (aUrge) {
                    case DIALOG_URGE_MASH_UP:
                        if (mUsesAst) {
                            ProtectedDataManager.getInstance()
                                    .showDataAtatchApplication(ActivityAuthorizeError.this);
                        }
                        break;

                    default:
                        break;
                }

                // Runs after the switch for all urges, including MASH_UP.
                finish();
            }
        };

        dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, dialogCallback, param);
    }

    private void showAuthErrorDialog() {
        DialogAtatchApp.DialogParameterForAttatchApp param = new DialogAtatchApp.DialogParameterForAttatchApp(true);
        DialogCallback dialogCallback = new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
                // With aST, MASH_UP opens the attach application and then sends 533 like the other
                // urges.
                switch (aUrge) {
                    case DIALOG_URGE_MASH_UP:
                        if (mUsesAst) {
                            ProtectedDataManager.getInstance()
                                    .showDataAtatchApplication(ActivityAuthorizeError.this);
                        } else {
                            // Without aST, MASH_UP reopens plain ID entry and returns early, so no
                            // 533 is sent yet and the outcome is left to callback.
                            showSetAuoneIdDialog(callback, null, true, true);
                            return;
                        }
                        break;

                    default:
                        break;
                }

                sendResult(533);
            }
        };

        dialogManager.showDialog(DialogType.OPEN_ATTATCH_APP, dialogCallback, param);
    }

    private void showLicenseErrorDialog() {
        DialogCallback dialogCallback = new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
                switch (aUrge) {
                    case DIALOG_URGE_CONTINUE:
                        // When ID setting is not available in this package state the activity just
                        // finishes, and checkFinishActivity sends -4 for REQUEST_LICENSE_ERROR.
                        if (!KPackageManager.isAuOneIdSettingEnabled(getApplicationContext())) {
                            finish();
                            return;
                        }

                        AuthChecker authChecker = new AuthChecker();
                        // Both success and error of the authentication screen finish the activity,
                        // so the caller gets the -4 fallback either way. The final false argument
                        // is passed as given.
                        authChecker.showAuthenticationScreen(
                                ActivityAuthorizeError.this,
                                new MarketAuthManager(),
                                dialogManager,
                                new AuthChecker.AuthListener() {
                                    @Override
                                    public void onSuccess() {
                                        finish();
                                    }
                                    @Override
                                    public void onError(AuthChecker.ErrorType errorType, int errorCode) {
                                        finish();
                                    }
                                },
                                false);
                        break;

                    default:
                        finish();
                        break;
                }
            }
        };

        dialogManager.showDialog(DialogType.LICENSE_AUTH_ERROR, dialogCallback, null);
    }

    /**
     * Any urge finishes, so checkFinishActivity reports -4 for REQUEST_SERVICE_END.
     */
    private void showServiceEndDialog() {
        dialogManager.showDialog(DialogType.DIALOG_SERVICE_END, new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE aUrge, DialogParameter aParam) {
                finish();
            }
        }, null);
    }

    /**
     * 重要情報ダイアログ表示
     */
    public void showImportantInfoDialog(DialogCallback dCallback) {
        // The authorization check runs asynchronously, and the web dialog below is shown without
        // waiting for it.
        AuthChecker authChecker = new AuthChecker();
        authChecker.isAuthorized(this, marketAuthManager, new AuthChecker.AuthCallback() {
            @Override
            public void onCheck(boolean isAuthorized) {
                if (isAuthorized) {
                    LogicParameter logicParam = new LogicParameter();
                    logicParam.isSilentMode = true;
                    // Only an authorized user queues POST_IMPORTANT_INF_DISP, in silent mode, and
                    // starts the queue at once.
                    logicManager.setQueue(LogicType.POST_IMPORTANT_INF_DISP, null, logicParam);
                    logicManager.startQueue();
                }
            }
        });

        // TextUtils.isEmpty treats both null and "" as empty, so either value skips the dialog.
        String redirectUrl = DataManager.getInstance().getImportantInfoRedirectUrl();
        if (!TextUtils.isEmpty(redirectUrl)) {
            DialogWebBase.DialogParameterForWeb dParam = new DialogWebBase.DialogParameterForWeb(DataManager.getInstance().getImportantInfoRedirectUrl());
            // Goes through the DialogALMLManager singleton rather than this activity's
            // dialogManager, with dCallback receiving the dialog events.
            DialogALMLManager.getInstance().showDialog(DialogType.IMPORTANTO_INFO, dCallback, dParam);
        }
    }

    /**
     * ActivityServicesAppFromStartup呼び出し処理
     */
    public void showServicesAppLnk(boolean isCancelImportantInfo) {
        // Checks authorization through the DialogALMLManager singleton. On error the activity
        // finishes, and on success it launches ActivityServicesAppFromStartup.
        final DialogALMLManager dialogALMLManager = DialogALMLManager.getInstance();
        AuthChecker authChecker = new AuthChecker();
        authChecker.check(this, marketAuthManager, dialogALMLManager, new AuthChecker.AuthListener() {
            @Override
            public void onSuccess() {
                DialogALMLManager dialogManager = DialogALMLManager.getInstance();
                // Closes the important-info dialog only when it is the current dialog, so another
                // dialog on top is left alone.
                DialogBase currentDialog = dialogManager.getCurrentDialog();
                if (null != currentDialog) {
                    if (DialogType.IMPORTANTO_INFO == currentDialog.type) {
                        dialogManager.finished(DialogType.IMPORTANTO_INFO);
                    }
                }
                // Built from the application context, which needs NEW_TASK. NO_HISTORY keeps the
                // started screen off the back stack.
                Intent intent = new Intent(getApplicationContext(), ActivityServicesAppFromStartup.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(AuthChecker.ErrorType errorType, int errorCode) {
                finish();
            }
        });
    }
}
