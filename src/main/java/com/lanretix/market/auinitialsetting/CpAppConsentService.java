/*
 * Creates a new CpAppConsentManager for each start command, initialises it with the start intent
 * and runs it, returning START_NOT_STICKY so the service is not restarted after being killed.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CpAppConsentService extends Service{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        CpAppConsentManager manager = new CpAppConsentManager(getApplicationContext());
        manager.init(intent, null);
        manager.start();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binder未対応
        return null;
    }

}
