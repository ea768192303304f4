/*
 * Shows an authentication error and, on OK, reopens the form the user came from with the same ID.
 * createIntent packs an error code, the ID and the previous-screen class into the intent. init
 * reads the ID and class back, points the DialogManager instance at this activity and sets the
 * error texts. OK calls showPrevScreen and then finishes, while cancel only finishes. As on the
 * other login screens, onRestart closes this one when the package's recorded top activity is a
 * different class.
 */
package com.lanretix.market.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.util.KStaticInfo;

/**
 * 認証エラー画面。OKで前画面に戻る。
 */
public class AuthErrorActivity extends LoginActivity {
    private static final String KEY_ERROR_CODE = "error_code";
    private static final String KEY_AU_ID = "au_id";
    private static final String KEY_PREV_SCREEN = "prev_screen";

    private String mAuId = null;
    /**
     * Filled from the intent in init; null when no class was passed, in which case OK reopens
     * nothing and only closes.
     */
    private Class<? extends Activity> mPrevScreen = null;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            case R.id.btn_ok:
                showPrevScreen();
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
        init();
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

        mAuId = getIntent().getStringExtra(KEY_AU_ID);
        mPrevScreen = LoginUtils.automaticCast(getIntent().getSerializableExtra(KEY_PREV_SCREEN));

        ((TextView) findViewById(R.id.title)).setText(R.string.login_err_title_auth_error);
        ((TextView) findViewById(R.id.message)).setText(R.string.login_err_msg_auth_error);

        findViewById(R.id.btn_ok).setOnClickListener(mClickListener);
        findViewById(R.id.btn_cancel).setOnClickListener(mClickListener);
    }

    private void showPrevScreen() {
        // Only AuIdPwActivity and AuPwActivity are handled; any other class, or null, starts no
        // screen. Example: an error reached from AuPwActivity with ID x reopens the password-only
        // form showing x.
        if (mPrevScreen == AuIdPwActivity.class) {
            LoginUtils.showIdPwActivity(this, mAuId);
        }

        else if (mPrevScreen == AuPwActivity.class) {
            LoginUtils.showPwActivity(this, mAuId);
        }
    }

    public static Intent createIntent(Context context, int errorCode, String auId, Class<? extends Activity> prevScreen) {
        Intent intent = new Intent(context, AuthErrorActivity.class);
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        intent.putExtra(KEY_AU_ID, auId);
        intent.putExtra(KEY_PREV_SCREEN, prevScreen);
        return intent;
    }
}
