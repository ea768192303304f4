/*
 * Shows a password-lock or password-error message chosen by an error code, and on OK opens a
 * related page in the browser. createIntent stores the code, and init reads it, resolves title,
 * message and URL through getResources(int) and wires both buttons. Any exception thrown during
 * init, such as for a missing code, an unknown code or an empty URL, is caught in onCreate and the
 * screen finishes at once. Cancel only finishes.
 */
package com.lanretix.market.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XResult;

/**
 * パスワードロック・パスワードエラー画面。OKでエラー内容に応じたURLをブラウザで開く。
 */
public class InvalidPwErrorActivity extends LoginActivity {
    private static final String KEY_ERROR_CODE = "error_code";

    /**
     * Set only once init succeeds; the OK handler reads its url.
     */
    private Resources mRes = null;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            case R.id.btn_ok:
                startBrowser(mRes.url);
                finish();
                break;

            case R.id.btn_cancel:
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_error);

        try {
            init();
        } catch (Exception exp) {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // タスクの最前面が自画面でない場合は再表示せずに終了する。
        if ((mComponentName != null) && (!mComponentName.getClassName().equals(getClass().getName()))) {
            finish();
        }
    }

    private void init() {
        KStaticInfo.initialize(getApplicationContext());

        DialogManager manager = DialogManager.getInstance();
        manager.setActivity(this);
        manager.initialize();
        manager.isSuspenedNow = false;

        // -1 is the default when the extra is absent, so a missing code and an explicit -1 both
        // throw here.
        int errorCode = getIntent().getIntExtra(KEY_ERROR_CODE, -1);

        if (errorCode == -1) {
            throw new IllegalArgumentException();
        }

        mRes = getResources(errorCode);

        if (mRes == null) {
            throw new IllegalArgumentException();
        }

        ((TextView) findViewById(R.id.title)).setText(mRes.titleResId);
        ((TextView) findViewById(R.id.message)).setText(mRes.messageResId);

        findViewById(R.id.btn_ok).setOnClickListener(mClickListener);
        findViewById(R.id.btn_cancel).setOnClickListener(mClickListener);
    }

    private void startBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Overloads Activity.getResources() with an int parameter and returns the private Resources
     * holder, not the platform type. Both password-error codes share a title and URL and differ
     * only in message. Example: RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR gives the pw_error title,
     * the force-changed message and the password URL from DataManager.
     */
    Resources getResources(int errorCode) {
        Resources res = new Resources();

        switch (errorCode) {
        case XResult.RESULT_CODE_CAPTCHA_AUTH_ERROR:
            res.titleResId = R.string.login_err_title_pw_lock;
            res.messageResId = R.string.login_err_msg_pw_lock;
            res.url = DataManager.getInstance().getCaptchaAuthUrl();
            break;

        case XResult.RESULT_CODE_PASSWORD_FORMAT_ERROR:
            res.titleResId = R.string.login_err_title_pw_error;
            res.messageResId = R.string.login_err_msg_pw_cleared;
            res.url = DataManager.getInstance().getPasswordUrl();
            break;

        case XResult.RESULT_CODE_PASSWORD_FORCE_CHANGE_ERROR:
            res.titleResId = R.string.login_err_title_pw_error;
            res.messageResId = R.string.login_err_msg_pw_force_changed;
            res.url = DataManager.getInstance().getPasswordUrl();
            break;

        default:
            // Unknown codes return null, which init turns into an IllegalArgumentException.
            return null;
        }

        // A null or empty URL is rejected here, so the OK button is only wired when a browser
        // target exists.
        if (TextUtils.isEmpty(res.url)) {
            throw new IllegalStateException();
        }

        return res;
    }

    public static Intent createIntent(Context context, int errorCode) {
        Intent intent = new Intent(context, InvalidPwErrorActivity.class);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        return intent;
    }

    /**
     * Nested holder for the resolved string resource ids and browser URL; its name shadows the
     * platform Resources class within this file.
     */
    private static class Resources {
        int titleResId;
        int messageResId;
        String url;
    }
}
