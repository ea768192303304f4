/*
 * Runs a permission check in the foreground or shows a permission error dialog, chosen by the
 * launch type that createIntent puts in the intent. Either path creates a SelfPermissionChecker
 * whose callback clears the checker, sets RESULT_OK with an intent for ActivityMain and finishes.
 * Permission results are stored in onRequestPermissionsResult and processed in onResume. There an
 * empty permissions array restarts the check instead of being passed on.
 */
package com.lanretix.market.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.util.SelfPermissionChecker;

/**
 * フォアグラウンドでパーミッションチェックを行うActivity
 */
public class ActivityPermissionCheckForeground extends FragmentActivity {

    // Intentに含むキー
    private static String LAUNCH_TYPE = "LAUNCH_TYPE";
    /**
     * Read in init and passed to every foregroundCheck call, including the restart after an empty
     * result.
     */
    private static String ICON_TAP_FLAG = "ICON_TAP_FLAG";

    // 処理タイプ
    public static final int LAUNCH_TYPE_CHECK = 0;  // チェック開始
    public static final int LAUNCH_TYPE_SHOW_ERROR = 1;  // エラー発生ダイアログを表示する

    private SelfPermissionChecker mPermissionChecker = null;
    private SelfPermissionChecker.RequestPermissionResult mRequestPermissionResult = null;
    private boolean isIconTap = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.processRequestPermissionsResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void init() {

        Intent intent = getIntent();
        // A missing launch type defaults to checking; any value other than 0 or 1 finishes the
        // activity at once.
        int launchType = intent.getIntExtra(LAUNCH_TYPE, LAUNCH_TYPE_CHECK);
        isIconTap = intent.getBooleanExtra(ICON_TAP_FLAG, false);

        switch (launchType) {
            case LAUNCH_TYPE_SHOW_ERROR:
                showError();
                break;
            case LAUNCH_TYPE_CHECK:
                startCheck();
                break;
            default:
                finish();
        }
    }

    private void startCheck() {
        mPermissionChecker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
            @Override
            public void onResult(boolean result) {
                // Cleared first so a result stored afterwards finds no checker and is dropped in
                // processRequestPermissionsResult.
                mPermissionChecker = null;
                final Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        mPermissionChecker.foregroundCheck(this, SelfPermissionChecker.Referer.SELF_FOREGROUND, isIconTap);
    }


    private void showError() {
        mPermissionChecker = new SelfPermissionChecker(new SelfPermissionChecker.CheckCallback() {
            @Override
            public void onResult(boolean result) {
                mPermissionChecker = null;
                final Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        mPermissionChecker.showPermissionNotGrantDialogApi(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only stored here; processing waits for onResume, and a newer result replaces an
        // unprocessed older one.
        mRequestPermissionResult = new SelfPermissionChecker.RequestPermissionResult(requestCode, permissions, grantResults);
    }

    public void processRequestPermissionsResult() {
        if (mRequestPermissionResult == null) {
            return;
        }
        final int requestCode = mRequestPermissionResult.requestCode;
        final int[] grantResults = mRequestPermissionResult.grantResults;
        final String[] permissions = mRequestPermissionResult.permissions;
        // Cleared before use so one result is handled only once.
        mRequestPermissionResult = null;

        // This test runs before the request-code test, so an empty array restarts the check
        // whatever its code: requestCode 5 with permissions {} calls foregroundCheck again instead
        // of returning.
        if (mPermissionChecker != null && permissions.length == 0) {
            // permissions の長さが0のときは異常レスポンスとみなし処理をし直す
            mPermissionChecker.foregroundCheck(this, SelfPermissionChecker.Referer.SELF_FOREGROUND, isIconTap);
            return;
        }
        if (requestCode != SelfPermissionChecker.REQUEST_CODE) {
            return;
        }
        if (mPermissionChecker == null) {
            return;
        }
        // The referer is always SELF_FOREGROUND here, matching the one used to start the check.
        mPermissionChecker.onRequestPermissionResult(permissions, grantResults, this, SelfPermissionChecker.Referer.SELF_FOREGROUND);
    }


    /**
     * lunchType should be LAUNCH_TYPE_CHECK or LAUNCH_TYPE_SHOW_ERROR; any other value makes the
     * activity finish right after creation.
     */
    public static Intent createIntent(final Context context, int lunchType, boolean isIconTap) {
        Intent intent = new Intent(context, ActivityPermissionCheckForeground.class);
        intent.putExtra(LAUNCH_TYPE, lunchType);
        intent.putExtra(ICON_TAP_FLAG, isIconTap);

        return intent;
    }
}
