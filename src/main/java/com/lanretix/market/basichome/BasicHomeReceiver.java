/*
 * Handles each package-info broadcast with a fresh BasicHomeCoopManager; setMode is never called,
 * so it runs in MODE_BASICHOME.
 */
package com.lanretix.market.basichome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 新規パッケージ情報を取得
 */
public class BasicHomeReceiver extends BroadcastReceiver{
    /**
     * コンストラクタ
     */
    public BasicHomeReceiver (){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // BasicHome処理実行
        BasicHomeCoopManager basicHomeCoopManager = new BasicHomeCoopManager(context);
        // Runs before start(), whose replies call setReturnInfo.
        basicHomeCoopManager.initReturnInfo(intent);
        basicHomeCoopManager.start(intent);
    }
}
