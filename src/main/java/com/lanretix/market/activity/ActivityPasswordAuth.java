/*
 * An activity with empty create, restart, stop and destroy handlers; key presses go straight to
 * the ActivityBase handling.
 */
package com.lanretix.market.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.lanretix.market.exception.AppException;

/**
 * パスワード認証Activity
 * 
 */
public class ActivityPasswordAuth extends ActivityBase {

	@Override
	protected void onCreateSafety(Bundle savedInstanceState)
			throws AppException {
	}

	@Override
	protected void onRestartSafety() throws AppException {
	}

	@Override
	protected void onStopSafety() {
	}

	@Override
	protected void onDestroySafety() {
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
