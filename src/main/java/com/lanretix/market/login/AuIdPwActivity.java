/*
 * Lets the user re-enter an ID and password on top of the shared login form, and remembers which
 * screen sent it here so the back key can return there. createIntent stores the ID and an optional
 * previous-screen class in the intent, and init reads the class back and hides the alternative-ID
 * view. On back, showPrevScreen reloads the stored ID from a file in the app's data directory and
 * reopens AuPwActivity or AuIdAlreadySetActivity, then this screen finishes.
 */
package com.lanretix.market.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.io.IOException;

/**
 * au ID入力 - au ID再認証画面。
 */
public class AuIdPwActivity extends LoginFormActivity {
    private static final String KEY_PREV_SCREEN = "prev_screen";

    private Class<? extends Activity> mPrevScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    @Override
    /*internal*/ void init() {
        super.init();

        // Stays null when createIntent was called without a previous screen, which makes the back
        // key fall through to the default handling.
        mPrevScreen = LoginUtils.automaticCast(getIntent().getSerializableExtra(KEY_PREV_SCREEN));

        View view = findViewById(R.id.another_id);
        view.setVisibility(View.GONE);
    }

    /*
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checked before the previous-screen branch so that, while two-step certification is
        // showing, back neither reopens another screen nor closes this one.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && DataManager.getInstance().isTwoStepCertificationVisible()) {
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mPrevScreen != null)) {
            showPrevScreen();
            // Finishes even when showPrevScreen started nothing, for example after a failed file
            // load.
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showPrevScreen() {
        File file = new File(String.format("/data/data/%s/market.ksf", getPackageName()));
        String auid;

        try {
            auid = KslFile.load(this, file, "KEY_ALIAS_AU_ONE_ID");
        }

        catch (IOException exp) {
            exp.printStackTrace();
            return;
        }

        // The ID comes from the file rather than from the intent; a class other than the two
        // checked here opens nothing.
        if (mPrevScreen == AuPwActivity.class) {
            LoginUtils.showPwActivity(this, auid);
        }

        else if (mPrevScreen == AuIdAlreadySetActivity.class) {
            LoginUtils.showAlreadySetActivity(this, auid);
        }
    }

    public static Intent createIntent(Context context, String auid) {
        return createIntent(context, auid, null);
    }

    public static Intent createIntent(Context context, String auid, Class<? extends Activity> prevScreen) {
        Intent intent = new Intent(context, AuIdPwActivity.class);
        intent.putExtra("au_id", auid);
        intent.putExtra(KEY_PREV_SCREEN, prevScreen);
        return intent;
    }
}
