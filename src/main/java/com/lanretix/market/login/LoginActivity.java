/*
 * Base activity for the login screens: it removes the title bar, swallows the back key while
 * two-step certification is visible, and offers a managed progress dialog. On restart it records
 * in mComponentName the top activity of the first running task that belongs to this package. The
 * login screens here compare that value with their own class right after calling
 * super.onRestart().
 */
package com.lanretix.market.login;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.util.KLog;

import java.util.List;

/**
 * ログイン機能の基底Activity。
 */
public class LoginActivity extends FragmentActivity {
    private static final int DIALOG_PROGRESS = 40000;
    /**
     * Null until the first restart, and keeps its previous value when no task of this package is
     * found on a later restart.
     */
    protected ComponentName mComponentName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AuIdConfirmationActivity and the error screens call setContentView after super.onCreate,
        // so the feature is requested before any content is added, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 自パッケージのタスクで最前面にあるActivityを記録する。
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo info : list) {
            ComponentName component = info.topActivity;
            if (getPackageName().equals(component.getPackageName())) {
                mComponentName = component;
                break;
            }
        }
    }

    void showProgressDialog() {
        if (isFinishing()) {
            return;
        }

        // Goes through the managed-dialog mechanism, which calls onCreateDialog with
        // DIALOG_PROGRESS the first time.
        showDialog(DIALOG_PROGRESS);
    }

    void dismissProgressDialog() {
        // removeDialog discards the managed instance, so the next showProgressDialog builds a
        // fresh one.
        removeDialog(DIALOG_PROGRESS);
    }

    private Dialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.dig_text_communicating));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_PROGRESS) {
            return createProgressDialog();
        }

        return super.onCreateDialog(id);
    }

    /*
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
