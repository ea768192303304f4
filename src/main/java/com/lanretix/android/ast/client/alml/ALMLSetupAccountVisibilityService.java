/*
 * Asks a separate settings app, through a bound AIDL interface, to apply account visibility for
 * this package. It uses a fixed account type, then reports success or an error code to the
 * SetupAccountVisibilityResponse taken from the start intent. onStartCommand checks, in order, for
 * a null intent (-1), a device older than API 26 (-2) and a missing settings package (-3).
 * Otherwise it binds, and onServiceConnected makes the remote call and hands its result to
 * finishSetup. finishSetup notifies and clears the stored response, then stops the service.
 */
package com.lanretix.android.ast.client.alml;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.lanretix.android.ast.account.visibility.IAuoneidSettingAccountVisibility;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;

/**
 * Android8.0以上の場合のはアカウントを表示させるためのService
 *
 */
public class ALMLSetupAccountVisibilityService extends Service {

    /**
     * Failure codes produced on this side, all negative. finishSetup passes any non-zero code,
     * local or remote, to onError.
     */
    private static final int UNKNOWN_ERROR = -1; // 正体不明のエラータイプ
    private static final int UNSUPPORTED_VERSION_ERROR = -2; // OSバージョン非対応
    private static final int AU_ONE_ID_SETTING_NOT_EXIST_ERROR = -3; // au One ID設定連携アプリが存在しない

    private static final String AUONEID_SETTING_PACKAGE_NAME = "com.lanretix.android.auoneidsetting";
    private static final String ACCOUNT_VISIBILITY = "com.lanretix.android.ast.action.ACCOUNT_VISIBILITY";
    private static final String AUONEID_SETTING_ACCOUNT_VISIBILITY_SERVICE =
        "com.lanretix.android.ast.account.visibility.AuoneidSettingAccountVisibilityService";
    private static final String ACCOUNT_TYPE_AUONEID = "com.lanretix.ast.auoneid";

    private ServiceConnection mServiceConnection;
    private SetupAccountVisibilityResponse mSetupAccountVisibilityResponse;
    /**
     * Set when the connection comes up and cleared on disconnect. setVisibility treats null as a
     * failed connection and returns -1.
     */
    private volatile IAuoneidSettingAccountVisibility mBinder = null;

    // アカウントのタイプ
    private String mAccountType;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started; returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // リスナーを取得
            mSetupAccountVisibilityResponse = intent.getParcelableExtra(
                ALMLClientConstants.SETUP_ACCOUNT_VISIBILITY_RESPONSE);
            // アカウントのタイプはau One ID固定なので直接値を設定する
            mAccountType = ACCOUNT_TYPE_AUONEID;
            // Build.VERSION_CODES.O is API 26 (Android 8.0); on older releases the request fails
            // with -2 without binding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 設定アプリ存在確認
                if (Util.isPackageInstalled(getApplicationContext(), AUONEID_SETTING_PACKAGE_NAME)) {
                    // au One ID設定アプリが存在する場合はサービスに接続
                    if (mServiceConnection != null) {
                        // A repeated start replaces the connection, so the earlier binding is
                        // released first and only one binding is held.
                        unbindService(mServiceConnection);
                    }
                    mServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            mBinder = IAuoneidSettingAccountVisibility.Stub.asInterface(service);
                            // The remote result, or -1, goes straight to finishSetup, where 0
                            // means success.
                            final int result = setVisibility(mAccountType);
                            finishSetup(result);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                            mBinder = null;
                        }
                    };
                    setupAccountVisibility();
                } else {
                    // au One ID設定アプリが存在しない場合
                    abort(AU_ONE_ID_SETTING_NOT_EXIST_ERROR);
                }
            } else {
                abort(UNSUPPORTED_VERSION_ERROR);
            }

            // START_NOT_STICKY stops the system from re-creating the service after it is killed; a
            // re-created start would lack the response extra.
            return START_NOT_STICKY;
        } else {
            abort(UNKNOWN_ERROR);

            return START_NOT_STICKY;
        }
    }

    /**
     * The intent names an explicit component, so it can resolve only to that service in the
     * settings package. A false return from bindService is reported as -1.
     */
    private void setupAccountVisibility() {
        Intent intent = new Intent(ACCOUNT_VISIBILITY);
        ComponentName componentName = new ComponentName(AUONEID_SETTING_PACKAGE_NAME,
            AUONEID_SETTING_ACCOUNT_VISIBILITY_SERVICE);
        intent.setComponent(componentName);
        if (!bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            abort(UNKNOWN_ERROR);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }
    }

    private int setVisibility(String accountType) {
        // au One ID設定アプリとの接続に失敗した場合
        if (mBinder == null) {
            return UNKNOWN_ERROR;
        }

        // au One ID設定アプリにアカウントの設定をしてもらう
        try {
            // getPackageName() identifies this app to the remote side together with the fixed
            // account type.
            int response = mBinder.setVisibility(getPackageName(), accountType);
            LogUtil.d("#debug#", "ServiceConnection.onServiceConnected()  #-- result = " +
                            getStringResult(response));
            return response;
        } catch (RemoteException e) {
            // RemoteException covers a remote process that died or failed during the call; it is
            // reported as the generic -1.
            return UNKNOWN_ERROR;
        }
    }

    private void abort(int errorCode) {
        finishSetup(errorCode);
    }

    /**
     * Example: a remote result of 0x11 reaches the caller as onError(17), while 0 calls onSuccess.
     * With no stored response nothing is reported, but the service still stops. Clearing the field
     * means that a later call before a new start cannot report twice.
     */
    private void finishSetup(int errorCode) {
        if (mSetupAccountVisibilityResponse != null) {
            if (errorCode == 0) {
                mSetupAccountVisibilityResponse.onSuccess();
            } else {
                mSetupAccountVisibilityResponse.onError(errorCode);
            }
        }
        mSetupAccountVisibilityResponse = null;
        stopSelf();
    }

    /**
     * Used only for the debug log. Any code outside the five listed values prints as
     * UNKNOWN_ERROR, and the value passed to finishSetup is unchanged.
     */
    private String getStringResult(int result) {
        switch (result) {
            case 0x00 :
                return "RESULT_OK";

            // au One IDアプリ側で、パラメータに関するエラー
            case 0x10 :
                return "RESULT_ERROR_PARAMETER";

            // au One IDアプリ側で、AUONEIDアカウントが存在しないエラー
            case 0x11 :
                return "RESULT_ERROR_NO_ACCOUNT";

            // au One IDアプリ側で、AUONEIDアカウントの可視性設定に関するエラー
            case 0x12 :
                return "RESULT_ERROR_SET_VISIBILITY";

            // au One IDアプリ側で、バージョン非対応のエラー
            case 0x13 :
                return "RESULT_ERROR_NOT_SUPPORT_VERSION";

        }

        return "UNKNOWN_ERROR";
    }

}
