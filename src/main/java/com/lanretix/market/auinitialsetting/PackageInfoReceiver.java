/*
 * Handles the package-info broadcast. After the base class processes the intent, any non-null
 * action initializes the AstManager core, and only ACTION_GET_PACKAGEINFO hands the intent to a
 * BasicHomeCoopManager set to mode 1.
 */
package com.lanretix.market.auinitialsetting;

import android.content.Context;
import android.content.Intent;

import com.lanretix.market.ExternalCooperation.OutSideCooperationReceiver;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.basichome.BasicHomeCoopManager;
import com.lanretix.market.util.KLog;

public class PackageInfoReceiver extends OutSideCooperationReceiver {

    /** ログ出力タグ名 */
    private static final String TAG = AuInitialSettingReceiver.class.getSimpleName();

    private static final String ACTION_GET_PACKAGEINFO = "com.lanretix.market.auinitialsetting.getpackageinfo";

    @Override
    public synchronized void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        KLog.d(TAG, "onReceive intent受信");

        String action = intent.getAction();
        // An intent without an action stops here, before AstManager is initialized.
        if (action == null) {
            return;
        }

        // パッケージ情報取得処理(basichome連携)
        AstManager.initACore(context);
        if (ACTION_GET_PACKAGEINFO.equals(action)) {
            // BasicHome連携の制御を行う
            BasicHomeCoopManager coopManager = new BasicHomeCoopManager(context);
            // initReturnInfo and setMode run before start, which receives the same intent.
            coopManager.initReturnInfo(intent);
            coopManager.setMode(1);

            coopManager.start(intent);
        }
    }

}
