/*
 * Runs a new DownloadAppListManager for each start request; if the process is killed, the system
 * does not restart the service.
 */
package com.lanretix.market.auinitialsetting;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloadAppListService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DownloadAppListManager manager = new DownloadAppListManager(getApplicationContext());
		manager.init(intent, null);
		manager.start();
		return Service.START_NOT_STICKY;
	}
}
