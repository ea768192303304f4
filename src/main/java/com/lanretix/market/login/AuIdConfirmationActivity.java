/*
 * Shows a read-only confirmation screen for an ID passed in through the intent built by
 * createIntent, with a single button that closes it. onCreate inflates the confirmation layout,
 * then init points the DialogManager instance from getInstance at this activity, fills the ID,
 * title and message, and hides the alternative-ID view. onRestart relies on LoginActivity having
 * recorded the package's top activity, and closes this screen when another class is on top.
 */
package com.lanretix.market.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.util.KStaticInfo;

/**
 * au IDの確認画面。
 */
public class AuIdConfirmationActivity extends LoginActivity {
    /**
     * Extra key for the ID; the same literal "au_id" is also used by the other login screens'
     * createIntent methods.
     */
    private static final String KEY_AU_ID = "au_id";

    private TextView mIdView = null;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
            // The close button only finishes, returning to whatever lies below in the back stack.
            case R.id.btn_ok:
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_confirmation);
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

    /**
     * Runs after setContentView in onCreate, since every findViewById here needs the confirmation
     * layout inflated.
     */
    private void init() {
        KStaticInfo.initialize(getApplicationContext());

        DialogManager manager = DialogManager.getInstance();
        manager.setActivity(this);
        manager.initialize();
        manager.isSuspenedNow = false;

        mIdView = (TextView) findViewById(R.id.au_id);

        View textView = findViewById(R.id.another_id);
        textView.setVisibility(View.GONE);

        String auid = getIntent().getStringExtra(KEY_AU_ID);

        // A null or empty extra leaves the ID view with whatever text the layout defines.
        if (!TextUtils.isEmpty(auid)) {
            mIdView.setText(auid);
        }

        ((TextView) findViewById(R.id.title)).setText(getString(R.string.login_title_confirmation));
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.login_msg_confirmation));

        TextView button = (TextView) findViewById(R.id.btn_ok);
        button.setText(R.string.login_btn_close);
        button.setOnClickListener(mClickListener);
    }

    public static Intent createIntent(Context context, String auid) {
        Intent intent = new Intent(context, AuIdConfirmationActivity.class);
        intent.putExtra(KEY_AU_ID, auid);
        return intent;
    }
}
