package com.lanretix.market.service;

import android.content.Context;

/**
 * インスタンス保持クラス<br>
 * Holds the ApkInstallManager singleton while the screen that owns this keeper is shown. On
 * release, downloads or installs still running are left to ApkInstallManagerService, which keeps
 * the process alive until they end.
 */
public class InstanceKeeper {

	private ApkInstallManager mInstallManager = null;

	/**
	 * インスタンスを保持する
	 */
	public void keep() {
		mInstallManager = ApkInstallManager.getInstance();
	}

	/**
	 * インスタンスを解放する
	 */
	public void unbind(Context context) {
		if (mInstallManager != null && mInstallManager.working()) {
			context.startService(ApkInstallManagerService.getIntent(context));
		}
		mInstallManager = null;
	}
}
