/*
 * Login activity variant that hosts LoginMyRequestFragment and lets a local broadcast cut short a
 * login in progress. When the base class registers its receivers, this class adds a listener for
 * the LOGIN_START action. On receipt, that listener finishes the login as INTERRUPT_LOGIN, using
 * the client package, request id and request string kept by the base class.
 */
package com.lanretix.android.ast.client.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoginMyRequestActivity extends LoginActivity {

    /**
     * Created in registerReceiver, so it stays null until that method runs; unregisterReceiver
     * checks for this.
     */
    private BroadcastReceiver mInterruptLoginReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected LoginFragment createLoginFragment() {
        return LoginMyRequestFragment.newInstance();
    }

    @Override
    protected void registerReceiver() {
        super.registerReceiver();
        mInterruptLoginReceiver = new InterruptLoginReceiver();
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mInterruptLoginReceiver,
                new IntentFilter("intent.action.LOGIN_START"));
    }

    @Override
    protected void unregisterReceiver() {
        super.unregisterReceiver();
        if (mInterruptLoginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mInterruptLoginReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    @Override
    protected boolean needsWakeUpClient() {
        return false;
    }

    private class InterruptLoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other or missing action is ignored, on top of the filtering done by the
            // IntentFilter.
            if ((action == null) || (action.equals("intent.action.LOGIN_START") != true)) return;

            finishLogin(new LoginRequestResult(
                    mClientPackageName, mRequestID, mLoginRequest, LoginResult.INTERRUPT_LOGIN, true, null));
        }
    };
}
