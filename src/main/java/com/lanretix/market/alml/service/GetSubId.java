/*
 * Fetches a sub ID for a calling package and returns it through
 * IAppAuthorizeServiceCallback.onGetEZNumberResult. The public getSubId registers the callback and
 * runs a background permission check; initGetSubId then checks a setting and the stored package
 * name before handing over to checkVersion. executeFunction shows a confirmation screen, and once
 * the user accepts it the private getSubId starts the GET_SUB_ID logic task. mGetSubIdCallback
 * feeds the task's outcome to handleResultCode, which maps server codes to client codes. Every
 * reply passes through sendResult, which clears mAgreed so that the next request asks for
 * confirmation again.
 */
package com.lanretix.market.alml.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanretix.market.DeviceInfoWrapper;
import com.lanretix.market.activity.ActivityConfirmPayment;
import com.lanretix.market.data.CpAppAccessManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.ProtectedDataManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.logic.telegram.TelegramGetSubId;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.SelfPermissionChecker;

import java.util.HashMap;
import java.util.Map;

public class GetSubId extends AuthorizeBase {
    /**
     * Becomes true when the confirmation screen returns RESULT_OK, so the re-entered
     * executeFunction skips the screen. sendResult resets it to false after every reply.
     */
    private boolean mAgreed = false;
    /**
     * Kept so that initGetSubId, which takes no argument, can validate the package passed to
     * getSubId. The task parameters use getPackageName() instead.
     */
    private String packageName = null;

    protected GetSubId(final Context context,final LogicManager logicManager,
                       final MarketAuthManager marketAuthManager,
                       final CpAppAccessManager accessManager,
                       final DeviceInfoWrapper deviceInfoWrapper) {
        super(context, logicManager, marketAuthManager, accessManager, deviceInfoWrapper);
    }

    /**
     * The callback is registered before the permission check, so it is in the list on every later
     * path, including early errors from initGetSubId. A null callback is not registered. If the
     * background check fails, this call ends here and the flow resumes in
     * onPermissionCheckGranted.
     */
    public void getSubId(String packageName, IAppAuthorizeServiceCallback callback){
        this.packageName = packageName;
        initinalize(callback, packageName);
        if (callback != null) {
            mCallbackList.register(callback, packageName);
        }

        SelfPermissionChecker checker = new SelfPermissionChecker();
        if (!checker.backgroundCheck(getContext(), false, false, !checkForeground())) {
            startActivityPermissionCheck();
            return;
        }

        initGetSubId();
    }

    private void initGetSubId() {

        // The setting is checked before the package name, so a request failing both reports -93,
        // which is the code that also carries a settings intent.
        if(!KPackageManager.isAuOneIdSettingEnabled(getContext())) {
            onCallbackRequestByError(-93);
            return;
        }

        if(!isAvailablePackageName(this.packageName)) {
            onCallbackRequestByError(-8);
            return;
        }

        checkVersion(packageName);

    }

    @Override
    protected void executeFunction() {
        // The intent is built before the foreground check. When not in the foreground, -99 is
        // reported and no screen is started.
        if (!mAgreed) {
            Intent intent = ActivityConfirmPayment.createIntentForGetEzNumber(getContext());
            if (!checkForeground()) {
                onCallbackRequestByError(-99);
                return;
            }

            // On RESULT_OK the receiver calls executeFunction again, and with mAgreed now true it
            // goes straight to getSubId. RESULT_CANCELED maps to -30 and any other code maps to
            // -99.
            startUiActivity(intent, new IAppAuthorizeServiceStub.ResultReceiver() {
                @Override
                public void onReceive(Context context, int resultCode, Bundle resultData) {
                    switch (resultCode) {
                    case Activity.RESULT_OK:
                        mAgreed = true;
                        executeFunction();
                        break;

                    case Activity.RESULT_CANCELED:
                        sendResult(-30, null, null);
                        break;

                    default:
                        sendResult(-99, null, null);
                        break;
                    }
                }
            });
            return;
        }
        getSubId();
    }

    @Override
    protected void onAuthorizeSuccess() {
        getSubId();
    }

    @Override
    protected void onCallbackRequestByError(int errorCode) {
        Map<Object, Object> resultInfo = null;
        switch (errorCode) {
            case -93 : {
                resultInfo = new HashMap<Object, Object>();
                resultInfo.put("intent", KPackageManager.createAstSettingIntent());
            }
            break;
            default :
            break;
        }
        sendResult(errorCode, null, resultInfo);
    }

    /**
     * A CriticalException from loading is ignored, so the checks below read whatever the manager
     * holds. Missing credentials or missing market auth send the flow to reloadMarketAuth and
     * start no task. An auth type other than 0, 1 or 2 skips the credential checks.
     */
    private void getSubId() {
        ProtectedDataManager dm = ProtectedDataManager.getInstance();
        try {
            dm.loadProtectedData(getContext());
        } catch (CriticalException e) {
            // Nop
        }

        // Auth type 1 also needs the stored password; 0 and 2 need only the au ID.
        switch (dm.getDeviceAuthType(getContext())) {
        case 0:
        case 2:
            if (dm.getAuOneId() == null || !getMarketAuthManager().hasMarketAuth()) {
                reloadMarketAuth(getPackageName());
                return;
            }
            break;
        case 1:
            if (dm.getAuOneId() == null || dm.getAuOnePassword() == null || !getMarketAuthManager().hasMarketAuth()) {
                reloadMarketAuth(getPackageName());
                return;
            }
            break;
        default:
            break;
        }
        TelegramGetSubId.LogicParameterForGetSubId param = new TelegramGetSubId.LogicParameterForGetSubId();
        param.setPackageName(getPackageName());
        // The package name is set both with setPackageName and as the "package_name" entry.
        // mGetSubIdCallback receives the task's end or cancel.
        param.isSilentMode = true;
        param.put("package_name", getPackageName());
        getLogicManager().interruptStart(LogicType.GET_SUB_ID, mGetSubIdCallback, param);
    }

    /**
     * For -3, the maintenance dialog is shown before the callback fires. mAgreed is cleared right
     * after the result is queued, on every reply path.
     */
    private void sendResult(final int resultCode, final String ezNumber, final Map resultInfo) {
        sendResult(new AuthResultCallback() {

            @Override
            public void onSendResult(IAppAuthorizeServiceCallback callback) throws RemoteException {
                if (resultCode == -3) {
                    showMaintenanceDialog();
                }
                callback.onGetEZNumberResult(resultCode, ezNumber, resultInfo);
            }
        });
        mAgreed = false;
    }

    /**
     * A cancel whose result code is still 0 becomes -1, so a cancelled task is never reported as
     * success.
     */
    private LogicCallback mGetSubIdCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {
            String ezNumber = (String) param.get("sub_id");
            handleResultCode(0, ezNumber, null);
        }

        @Override
        public void taskCancelCallback(LogicType type, LogicParameter param) {
            int resultCode = param.getResultCode();
            if(resultCode == 0) {
                resultCode = -1;
            }
            handleResultCode(resultCode, null, null);
        }
    };

    /**
     * Worked examples: 541 becomes -31; 533 calls reloadMarketAuth and sends no reply; an unlisted
     * positive code such as 500 becomes -2; a negative code such as -1 from a cancel passes
     * through unchanged.
     */
    private void handleResultCode(int resultCode, String ezNumber, Map resultInfo) {
        switch (resultCode) {

        // 成功系
        case 0:
            sendResult(0, ezNumber, null);
            return;

        case 404:
        case 541:
            sendResult(-31, null, null);
            return;

        // サーバーメンテナンス系
        case 599:
            // Goes through onCallbackRequestByError rather than sendResult directly, and
            // sendResult then shows the maintenance dialog for -3.
            onCallbackRequestByError(-3);
            return;

        // パスワードエラー系
        case 578:
            // Each password case shows its own dialog, then all three report the same code, -4.
            showPasswordFormatError();
            sendResult(-4, null, null);
            return;

        case 589:
            showDeisyLockError();
            sendResult(-4, null, null);
            return;

        case 579:
            showPasswordForceChangeError();
            sendResult(-4, null, null);
            return;

        // 再登録系
        case 533:
        case 535:
        case 567:
            // No reply is sent on this path.
            reloadMarketAuth(getPackageName());
            return;

        default:
            if(resultCode < 0) {
                sendResult(resultCode, null, null);
            } else {
                sendResult(-2, null, null);
            }
            return;
        }
    }

    @Override
    protected void onPermissionCheckGranted() {
        initGetSubId();
    }

}
