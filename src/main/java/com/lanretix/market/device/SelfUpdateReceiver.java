/*
 * Records in preferences that the app's own package was replaced. It detects this from the
 * replaced-my-package action, or from a broadcast whose UID maps to this app's package name.
 */
package com.lanretix.market.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;

public class SelfUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = "SelfUpdateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		KLog.d(TAG, "onReceive");

		String action = intent.getAction();
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
			writePreference(context);
        } else {
			// A missing UID extra defaults to 0 and is skipped; a UID shared by several packages
			// still matches if any of them is this app.
			int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
			if (uid != 0) {
				String[] pkg = context.getPackageManager().getPackagesForUid(uid);
				if (pkg == null) {
					return;
				}
				for (int i = 0; i < pkg.length; i++) {
					if (context.getPackageName().equals(pkg[i])) {
						writePreference(context);
					}
				}
			}
        }
    }

	/**
	 * 定義ファイル書き込み
	 * @param context
	 */
	private void writePreference(Context context) {
		KLog.d(TAG, "SelfVersionUp complete.");
		KPreferenceUtil.setInt(context, "selfVersionUpStatus", 4);
	}

}
