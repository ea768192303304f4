/*
 * On each broadcast, this receiver base stores the caller's package and class name from two string
 * extras. Subclasses can copy those names onto a new Intent as extras with putReturnInfo, or make
 * them its explicit target with setReturnInfo. isServiceRunning matches a fully qualified class
 * name against the services that ActivityManager reports.
 */
package com.lanretix.market.ExternalCooperation;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanretix.market.util.KLog;

public class OutSideCooperationReceiver extends BroadcastReceiver{
    private static final String TAG = "OutSideCooperationReceiver";
    //呼び出し元に関する情報取得
	protected String mReturnAppPackageName = null;
	protected String mReturnAppClsName = null;
	protected static final String KEY_PACKAGE = "KEY_PACKAGE";
	protected static final String KEY_CLASS_NAME = "KEY_CLASS_NAME";

    /**
     * onReceive
     *
     * @param context context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // 呼び出し元に関する情報取得
        if (intent != null) {
            // Every non-null broadcast overwrites both fields, so they hold the last caller's
            // values, and an absent extra becomes null.
            mReturnAppPackageName = intent.getStringExtra(KEY_PACKAGE);
            mReturnAppClsName = intent.getStringExtra(KEY_CLASS_NAME);
        }
    }

    /**
     * 呼び出し元に関する情報をIntentに入れ込む
     *
     * @param intent intent
     */
    protected void putReturnInfo(Intent intent) {
        if (intent != null) {
            intent.putExtra(KEY_PACKAGE, mReturnAppPackageName);
            intent.putExtra(KEY_CLASS_NAME, mReturnAppClsName);
        }
    }

    /**
     * 呼び出した元に戻るようIntentのセット
     *
     * @param intent intent
     */
    protected void setReturnInfo(Intent intent) {
        // If either name is null or empty, the Intent keeps its existing target.
        if (!TextUtils.isEmpty(mReturnAppPackageName) && !TextUtils.isEmpty(mReturnAppClsName)) {
            intent.setClassName(mReturnAppPackageName, mReturnAppClsName);
        }
    }

    /**
     * サービスが実行中か確認
     *
     * @param context コンテキスト
     * @param serviceClassName サービスのクラス名
     * @return true:実行中 false:実行していない
     */
    protected boolean isServiceRunning(Context context, String serviceClassName) {
        KLog.d(TAG, "サービスが既に起動中か確認");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a list limit cannot hide a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
