/*
 * Shows a mandatory update dialog each time it resumes, using the APK URL, version name and dt
 * value that createIntent puts into the intent. Choosing download starts ActivitySelfVersionUp
 * with the same three values and finishes. Choosing cancel moves the whole task to the background
 * and finishes, and any other dialog event does nothing.
 */
package com.lanretix.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;

public class ActivityBeforeSelfVersionUp extends ActivityALMLBase {

    /**
     * Read once from the intent extras in onCreateSafety; each is null when its extra is absent
     * and is forwarded unchanged.
     */
    private String mApkUrl = null;
    private String mVersionName = null;
    private String mDt = null;

    private static final String KEY_LATEST_VERSION_NAME = "version";

    /**
     * 表示ダイアログボタンイベント.
     */
    private DialogCallback callback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
            switch (urge) {
            case DIALOG_URGE_DOWNLOAD:
                // YES
                showSelfVersionUpActivity();
                finish();
                break;
            case DIALOG_URGE_CANCEL:
                // NO
                moveTaskToBack(true);
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreateSafety(Bundle savedInstanceState) throws AppException {
        Intent intent = getIntent();
        mApkUrl = intent.getStringExtra("url");
        mVersionName = intent.getStringExtra(KEY_LATEST_VERSION_NAME);
        mDt = intent.getStringExtra("dt");
    }

    @Override
    protected void onResumeSafety() {
        // KEY_UPDATE_ISMUST is always true here, and because this runs on each resume the dialog
        // is requested again whenever the activity returns to the foreground.
        DialogParameter param = new DialogParameter();
        param.put("KEY_UPDATE_ISMUST", true);
        param.put("KEY_UPDATE_VERSION", mVersionName);
        dialogManager.showDialog(DialogType.UPDATE, callback, param);
    }

    /**
     * Intentを生成します
     *
     * @param parent
     *            親Activity
     * @param apkurl
     *            自己バージョンアップ用APKのURL
     * @param version
     *            最新バージョン名
     * @param dt
     *            dt値
     * @return Intent
     */
    public static Intent createIntent(Context parent, String apkurl, String version, String dt) {
        Intent intent = new Intent(parent, ActivityBeforeSelfVersionUp.class);
        intent.putExtra("url", apkurl);
        intent.putExtra(KEY_LATEST_VERSION_NAME, version);
        intent.putExtra("dt", dt);
        // NO_HISTORY keeps this activity out of the back stack once it is left, and NEW_TASK lets
        // a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 自己バージョンアップの画面を呼び出します
     */
    private void showSelfVersionUpActivity() {
        Intent nextIntent = ActivitySelfVersionUp.createIntent(ActivityBeforeSelfVersionUp.this, mApkUrl,
                mVersionName, mDt);
        // CLEAR_TOP and RESET_TASK_IF_NEEDED are added to whatever flags
        // ActivitySelfVersionUp.createIntent returns.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(nextIntent);
    }

    @Override
    protected void onDestroySafety() {
    }

    @Override
    protected void onRestartSafety() throws AppException {
    }

    @Override
    protected void onStopSafety() {
    }
}
