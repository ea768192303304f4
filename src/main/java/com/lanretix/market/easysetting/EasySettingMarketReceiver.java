/*
 * Receives broadcasts asking for a market-app version-up or a preset-app version-up, and starts
 * the matching service unless it is already running. onReceive lets the superclass handle the
 * intent first, then builds the service intent. For a market request, the return package and class
 * held by the superclass are passed along. If the market service is already running, this caller's
 * return information is added to that service instead, and a state broadcast reports the repeated
 * start.
 */
package com.lanretix.market.easysetting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.util.KLog;

import java.util.List;

public class EasySettingMarketReceiver extends OutSideCooperationReceiver{
    private static final String TAG = EasySettingMarketReceiver.class.getSimpleName();
    
    private static final String MARKET_VERSIONUP = "com.lanretix.market.easysetting.aumarketversionup";
    private static final String PRESET_VERSIONUP = "com.lanretix.market.easysetting.presetversionup";
    
    private static final String KEY_MULTI = "MARKET_APP_MULTI_START_STATE";
    
    
    private static final int MULTI_START = 1; // 多重起動
    
    
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        super.onReceive(context, intent);

        String clsName = "";
        Intent serviceIntent = null;

        // マーケットアプリのインテントを受け取った場合の処理
        if (action.equals(MARKET_VERSIONUP)) {
            serviceIntent = EasySettingMarketVersionupService.createIntent(context, mReturnAppPackageName, mReturnAppClsName);
            clsName = EasySettingMarketVersionupService.class.getCanonicalName();

        } else if (action.equals(PRESET_VERSIONUP)) {
            serviceIntent = EasySettingPresetVersionupService.createIntent(context);
            clsName = EasySettingPresetVersionupService.class.getCanonicalName();
        }

        // An unrecognised action leaves serviceIntent null, so nothing is started, and because
        // neither action matches, nothing is sent either. A preset request that finds its service
        // already running is dropped without any broadcast.
        if (serviceIntent == null || isServiceRunning(context, clsName)) {
            if (action.equals(MARKET_VERSIONUP)) {
                EasySettingMarketVersionupService.addReturnInfo(intent, context);
                sendMultiStartState(context);
            }
        } else {
            context.startService(serviceIntent);
        }
    }
    
    /**
      * サービスが起動済みかチェック
      * @param context
      * @param serviceName サービス名
      * @return 起動済みの場合はtrue
      */
    @Override
    protected boolean isServiceRunning(Context context, String serviceName){
        boolean isRunningService = false;
        KLog.d(TAG, "サービスが既に起動中か確認");
        // Compares against getClassName, which equals the canonical names passed in only because
        // both services are top-level classes. Integer.MAX_VALUE asks for every running service.
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rsiList = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo rsi : rsiList){
            if(serviceName.equals(rsi.service.getClassName())){
                isRunningService = true;
                break;
            }
        }
        return isRunningService;
        
    }
    
    /**
     * Marketサイレントアップデートステータス通知
     * @param context
     */
    public void sendMultiStartState(final Context context) {
        final String TAG = EasySettingMarketReceiver.TAG;
        KLog.d(TAG, "多重起動エラー");
        // The state broadcast carries download state 4 together with KEY_MULTI set to MULTI_START,
        // and setReturnInfo adds the stored return information before it is sent.
        Intent intent = new Intent("com.lanretix.market.easysetting.aumarketversionup.state");
        intent.putExtra("MARKET_APP_DOWNLOAD_STATE", 4);
        intent.putExtra(KEY_MULTI, MULTI_START);
        setReturnInfo(intent);
        KLog.d(TAG, "Marketサイレントアップデートステータス通知" +
                    "MARKET_APP_DOWNLOAD_STATE : 4, MARKET_APP_MULTI_START_STATE : 1");
        context.sendBroadcast(intent);
    }

}
