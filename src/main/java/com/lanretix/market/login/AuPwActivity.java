/*
 * Login form variant that shows the ID without letting it be edited, so only the password is
 * entered. init runs the parent form setup first, then gives the inherited ID view black text and
 * disables it, and the validation message speaks only of an empty password.
 */
package com.lanretix.market.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanretix.market.R;

/**
 * au IDを表示し、パスワードのみを入力させる画面。
 */
public class AuPwActivity extends LoginFormActivity {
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

        // The colour is set explicitly so the disabled view keeps black text.
        mIdView.setTextColor(getResources().getColor(android.R.color.black, null));
        mIdView.setEnabled(false);
    }

    @Override
    /*internal*/ String getValidationErrorMessage() {
        return getString(R.string.login_err_msg_empty_pw);
    }

    public static Intent createIntent(Context context, String auid) {
        Intent intent = new Intent(context, AuPwActivity.class);
        intent.putExtra("au_id", auid);
        return intent;
    }
}
