/*
 * Starts one AppUninstallManager per start command and passes it the received Intent, so the
 * manager can read the package extra.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * アプリアンインストール起動Intent受け取り用のサービス
 */
public class AppUninstallService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppUninstallManager service = new AppUninstallManager(this.getApplicationContext());
        service.init( intent, null);

        service.start();
        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
