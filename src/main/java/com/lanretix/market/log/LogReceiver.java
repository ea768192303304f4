/*
 * Takes a partial wake lock on each broadcast and then starts LogService, so the device can stay
 * awake while the service sends the app usage log. The lock lives in a static field, so LogService
 * and its callbacks can end it later through releaseWakeLock without holding a reference of their
 * own. Because the lock is not reference-counted, several acquire calls before a release are
 * undone by that single release.
 */
package com.lanretix.market.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

public class LogReceiver extends BroadcastReceiver {

	/**
	 * Shared by all calls; null until the first acquire and set back to null after each release,
	 * so the next acquire builds a new lock.
	 */
	private static PowerManager.WakeLock wl = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = null;


		KFileUtil.dumpAppLog( "LogReceiver#onReceive() 処理開始");

		KLog.beginProcess(LogReceiver.class.getSimpleName(), "LogReceiver#onReceive() 処理開始");

		// The lock is taken before the service starts, so the device is held awake from the
		// broadcast until the service's own exit path calls releaseWakeLock.
		LogReceiver.acquireWakeLock(context);

		// サービス起動
		serviceIntent = new Intent(context, LogService.class);
		context.startService(serviceIntent);

		KLog.endProcess(LogReceiver.class.getSimpleName(), "LogReceiver#onReceive() 処理終了");

		KFileUtil.dumpAppLog( "LogReceiver#onReceive() 処理終了");	
		
	}
	

	/**
	 * WakeLock取得.<br>
	 * @param context
	 */
	public static void acquireWakeLock(Context context) {

		KFileUtil.dumpAppLog( "LogReceiver#acquireWakeLock() 処理開始");

		KLog.beginProcess(LogReceiver.class.getSimpleName(), "LogReceiver#acquireWakeLock() 処理開始");

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Without a PowerManager no lock can be made, so the method returns and the service is
		// still started by onReceive.
		if (pm == null) {
			KLog.endProcess(LogReceiver.class.getSimpleName(), "LogReceiver#acquireWakeLock() 処理終了(PowerManager is Null)");

			KFileUtil.dumpAppLog( "LogReceiver#acquireWakeLock() 処理終了(PowerManager is Null)");	
			return;
		}
		if (wl == null) {
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogReceiver.class
					.getSimpleName());
			// Not reference-counted: one release ends the lock however many times acquire was
			// called on it.
			wl.setReferenceCounted(false);
		}
		wl.acquire();

		KLog.endProcess(LogReceiver.class.getSimpleName(), "LogReceiver#acquireWakeLock() 処理終了");

		KFileUtil.dumpAppLog( "LogReceiver#acquireWakeLock() 処理終了");	
	}

	/**
	 * WakeLock解除.<br>
	 */
	public static void releaseWakeLock() {

		KFileUtil.dumpAppLog( "LogReceiver#releaseWakeLock() 処理開始");

		KLog.beginProcess(LogReceiver.class.getSimpleName(), "LogReceiver#releaseWakeLock() 処理開始");

		// Calling this with no lock held only writes the log lines.
		if (wl != null){
			wl.release();
			wl = null;
		}
		KLog.endProcess(LogReceiver.class.getSimpleName(), "LogReceiver#releaseWakeLock() 処理終了");

		KFileUtil.dumpAppLog( "LogReceiver#releaseWakeLock() 処理終了");	
	}	
	
}
