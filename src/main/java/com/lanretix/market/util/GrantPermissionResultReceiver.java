/*
 * Passes a boolean result from a broadcast extra to a callback set through setCallback.
 */
package com.lanretix.market.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GrantPermissionResultReceiver extends BroadcastReceiver {
    public interface GrantCallback {
        void onResult(boolean isBrought);
    }
    public static final String FILTER = "GRANT_PERMISSION_FILTER";
    public static final String RESULT_KEY = "GRANT_PERMISSION_RESULT_KEY";
    private GrantCallback mCallback = null;

    public void setCallback(GrantCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying mCallback to a local keeps the null check and the call on the same object. A
        // missing extra reports false; with no callback or no intent nothing happens.
        final GrantCallback callback = mCallback;
        if (callback != null && intent != null) {
            boolean result = intent.getBooleanExtra(RESULT_KEY, false);
            callback.onResult(result);
        }
    }
}
