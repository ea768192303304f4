/*
 * Fatal error screen for the login flow. The error code in the intent built by createIntent picks
 * a title and message pair, the cancel button is hidden, and OK just closes the screen. A missing
 * error code throws IllegalArgumentException during onCreate.
 */
package com.lanretix.market.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.XResult;

public class OtherErrorActivity extends LoginActivity {

    /** インテント参照用キー（エラーコード） */
    private static final String KEY_ERROR_CODE = "error_code";

    /**
     * Code passed by other screens when the failure comes from the app rather than a server reply;
     * it falls to the default server-busy texts.
     */
    public static final int CODE_APPLICATION_ERROR = -1;

    private Resources mRes = null;

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_error);
        init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen is returned to, it closes itself if the stored component name names a
        // different activity class; with no component name it stays open.
        if ((mComponentName != null) &&
            !mComponentName.getClassName().equals(this.getClass().getName())) {
            finish();
        }
    }

    private void init() {
        KStaticInfo.initialize(getApplicationContext());
        // ダイアログの準備
        DialogManager dialog = DialogManager.getInstance();
        dialog.setActivity(this);
        dialog.initialize();
        dialog.isSuspenedNow = false;
        // 戻るは使えない

        findViewById(R.id.btn_cancel).setVisibility(View.GONE);

        final Intent intent = getIntent();
        // -9999 marks an absent extra, since getIntExtra returns the given default when the key is
        // missing; a caller passing -9999 itself is treated the same way.
        final int code = intent.getIntExtra(KEY_ERROR_CODE, -9999);
        if (code == -9999) {
            throw new IllegalArgumentException();
        }
        mRes = getResources(code);
        if (mRes == null) {
            throw new IllegalArgumentException();
        }

        final TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(mRes.titleResId);
        final TextView messageView = (TextView) findViewById(R.id.message);
        messageView.setText(mRes.messageResId);

        final TextView okButton = (TextView) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(mClickListener);
        // This no-argument getResources is the Activity's own, not the overload below that returns
        // the title and message pair.
        okButton.setTextColor(getResources().getColor(android.R.color.black, null));
        okButton.setBackgroundResource(R.drawable.login_btn_gray);
    }

    /**
     * The maintenance and lock codes get their own title and message. Every other code, including
     * -1, gets the server-busy title with the please-wait message, and the method never returns
     * null.
     */
    Resources getResources(final int errorCode) {
        final Resources res = new Resources();

        switch (errorCode) {
            case XResult.RESULT_CODE_SERVER_MAINTENANCE:
                res.titleResId = R.string.login_err_title_maintenance;
                res.messageResId = R.string.login_err_msg_please_wait;
                break;
            case XResult.RESULT_CODE_DEISY_LOCK_ERROR:
                res.titleResId = R.string.login_err_title_deisy_lock;
                res.messageResId = R.string.login_err_msg_deisy_lock;
                break;
            default:
                res.titleResId = R.string.login_err_title_server_busy;
                res.messageResId = R.string.login_err_msg_please_wait;
                break;
        }

        return res;
    }

    public static Intent createIntent(final Context context, final int errorCode) {
        Intent intent = new Intent(context, OtherErrorActivity.class);
        // The code is stored under the same key that init reads back.
        intent.putExtra(KEY_ERROR_CODE, errorCode);
        return intent;
    }

    /**
     * Holds the string resource ids chosen for one error code; inside this class the simple name
     * Resources refers to this type.
     */
    private static class Resources {
        int titleResId;
        int messageResId;
    }
}
