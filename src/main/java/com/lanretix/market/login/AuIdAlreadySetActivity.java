/*
 * Shows a confirmation screen with the ID passed in the intent, using a title and message from
 * string resources. OK closes the screen, and the another-ID button opens the ID/password screen
 * before closing. createIntent puts the ID under KEY_AU_ID, and init reads it back from there. On
 * restart the screen finishes itself when mComponentName names a different class.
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

public class AuIdAlreadySetActivity extends LoginActivity {
    /**
     * createIntent and init must both use this same extra key, or the ID will not show.
     */
    private static final String KEY_AU_ID = "au_id";

    private TextView mIdView = null;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks from any view other than the two buttons are ignored.
            switch (view.getId()) {
            case R.id.btn_ok:
                finish();
                break;
            case R.id.another_id:
                // The ID/password screen is opened with this class passed along, and then this
                // screen closes.
                LoginUtils.showIdPwActivity(AuIdAlreadySetActivity.this, null, AuIdAlreadySetActivity.class);
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_confirmation);
        this.init();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        String current = this.getClass().getName();
        // mComponentName comes from LoginActivity; when it is null the check is skipped, and
        // otherwise fully qualified class names are compared.
        if (mComponentName != null && !mComponentName.getClassName().equals(current)) {
            finish();
        }
    }

    private void init() {
        KStaticInfo.initialize(getApplicationContext());

        // Binds the shared DialogManager to this activity and clears its suspended flag, as
        // AstActivity.init also does.
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.setActivity(this);
        dialogManager.initialize();
        dialogManager.isSuspenedNow = false;

        mIdView = (TextView) this.findViewById(R.id.au_id);
        Intent data = getIntent();
        String auId = data.getStringExtra(KEY_AU_ID);
        // A missing or empty ID leaves the view with the text the layout defines.
        if (!TextUtils.isEmpty(auId)) {
            mIdView.setText(auId);
        }

        TextView titleView = (TextView) this.findViewById(R.id.title);
        titleView.setText(R.string.login_title_already_set);
        TextView msgView = (TextView) this.findViewById(R.id.message);
        msgView.setText(R.string.login_msg_already_set);

        TextView okBtn = (TextView) this.findViewById(R.id.btn_ok);
        okBtn.setText(R.string.login_btn_ok);
        okBtn.setOnClickListener(mOnClickListener);

        View otherBtn = this.findViewById(R.id.another_id);
        otherBtn.setOnClickListener(mOnClickListener);
    }

    public static Intent createIntent(Context context, String auId) {
        Intent intent = new Intent(context, AuIdAlreadySetActivity.class);
        intent.putExtra(KEY_AU_ID, auId);
        return intent;
    }
}
