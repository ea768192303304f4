/*
 * Requests the runtime permissions named in the starting intent and reports the outcome through a
 * RuntimePermissionResponse carried in the same intent. onCreate reads both extras and starts the
 * request, or reports a denial at once when no permission array is given. It then registers a
 * local receiver so a cancel broadcast can end the wait early, also as a denial. The system result
 * is reduced to onGrant or onDeny, and the activity finishes without an exit animation.
 */
package com.lanretix.android.ast.client.alml;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanretix.android.ast.client.common.PermissionUtil;

public class ALMLRuntimePermissionActivity extends Activity {

    /**
     * Request code that links onRequestPermissionsResult to the request made in
     * requestPermissions. Results with any other code report nothing but still close the activity.
     */
    private static int ALL_RUNTIME_PERMISSION = 1;

    private RuntimePermissionResponse mRuntimePermissionResponse;

    // ブロードキャスト受信
    private BroadcastReceiver mCommandRequestReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] permissions =
            intent.getStringArrayExtra(ALMLClientConstants.RUNTIME_PERMISSIONS);
        mRuntimePermissionResponse =
            intent.getParcelableExtra(ALMLClientConstants.RUNTIME_PERMISSION_RESPONSE);

        if (permissions != null) {
            requestPermissions(permissions);
        } else {
            abort();
        }

        // Registration happens even after abort() has already called finish(); onDestroy undoes it
        // in both cases.
        registerReceiver();
    }

    private void requestPermissions(String[] permissions) {
        requestPermissions(permissions, ALL_RUNTIME_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a response object there is nobody to notify, so the activity only closes.
        if (mRuntimePermissionResponse == null) {
            finish();
            return;
        }
        if (requestCode == ALL_RUNTIME_PERMISSION) {
            // The grant array is judged as a whole by PermissionUtil.allGranted, and any array it
            // rejects is reported as onDeny.
            if (PermissionUtil.allGranted(grantResults)) {
                mRuntimePermissionResponse.onGrant();
            } else {
                mRuntimePermissionResponse.onDeny();
            }
        }
        finish();
    }

    /**
     * Reports a denial, if a response object exists, and closes the activity. It runs both when no
     * permission array was supplied and when a cancel broadcast arrives.
     */
    private void abort() {
        if (mRuntimePermissionResponse != null) {
            mRuntimePermissionResponse.onDeny();
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animation resources removes the exit transition, so the activity
        // disappears without a visible animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCommandRequestReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandRequestReceiver);
        }
    }

    private void registerReceiver() {
        mCommandRequestReceiver = new CommandRequestReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandRequestReceiver,
                new IntentFilter("intent.action.CANCEL_COMMAND"));
    }

    private class CommandRequestReceiver extends BroadcastReceiver {

        public CommandRequestReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter matches only this action, so in practice this check always holds for
            // broadcasts delivered here.
            if (intent.getAction().equals("intent.action.CANCEL_COMMAND")) {
                abort();
            }
        }

    }


}
