/*
 * Bound service that hosts the Authenticator. onCreate sets up static info, the log flag and the
 * KSL state, then builds the authenticator, and onBind hands out its binder.
 */
package com.lanretix.market.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;

/**
 * アカウント認証を実際に行うサービス
 */
public class AuthenticationService extends Service {

	/**
     * Authenticator
     */
	private Authenticator mAuthenticator = null;

	@Override
	public void onCreate() {
		super.onCreate();

		KStaticInfo.initialize(this);
		KLog.isLoggable = KStaticInfo.isDebuggable();

		KSLUtil.resetKSL(this);
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The platform runs onCreate before onBind, so mAuthenticator is set by this point.
		return mAuthenticator.getIBinder();
	}
}
