/*
 * Base screen for signing in with an ID and password typed into a form. Pressing OK checks that
 * both fields are filled and runs a silent two-step certification first. Its success, error or
 * cancel is routed into nextScreen, which classifies the result code and cocoa code pair into one
 * outcome: an auth-error, password-error or other-error screen, a message shown inline, or
 * success. On success, KSL data is reset, the returned auth data is saved and the confirmation
 * screen opens. init must run before any click, since it looks up the views and attaches the click
 * listener.
 */
package com.lanretix.market.login;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.ui.TwoStepCertificationManager;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KSLUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.xml.CocoaResult;

import java.io.IOException;
import java.util.ArrayList;

public abstract class LoginFormActivity extends LoginActivity {
    /**
     * Intent extra whose value, when non-empty, is copied into the ID field by init.
     */
    static final String KEY_AU_ID = "au_id";
    private static final String TAG_PH11K = "PH11-1-KANTAN";
    TextView mIdView = null;
    TextView mPwView = null;
    TextView mErrorView = null;
    TextView mOkButton = null;

    /**
     * クリックイベントリスナー<br>
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dispatches on view id. The another-ID link opens the ID/password entry screen and
            // finishes this one, while the help link and OK keep it open; any other id is ignored.
            switch (v.getId()) {
                case R.id.in_trouble:
                    onClickInTroubleLink();
                    break;

                case R.id.another_id:
                    onClickAnotherIdLink();
                    finish();
                    break;

                case R.id.btn_ok:
                    onClickOkButton();
                    break;

                default:
                    return;
            }
        }
    };

    /**
     * Moves the two-step certification view in and out of the login_base_root container, which
     * must be a FrameLayout for the cast to work. The progress dialog is shown while a view is
     * removed and dismissed once a view is added, so progress covers the gap between steps.
     */
    private TwoStepCertificationManager.TwoStepCertificationLayoutListener mTwoStepLayoutListener = new TwoStepCertificationManager.TwoStepCertificationLayoutListener() {

        @Override
        public void removeView(View view) {
            showProgressDialog();
            final FrameLayout rootLayout = (FrameLayout) LoginFormActivity.this.findViewById(
                    R.id.login_base_root);
            rootLayout.removeView(view);
        }

        @Override
        public void addView(View view) {
            dismissProgressDialog();
            final FrameLayout rootLayout = (FrameLayout) LoginFormActivity.this.findViewById(
                    R.id.login_base_root);
            rootLayout.addView(view);
        }

    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; init, which looks up the layout's views, is not called by
        // this class, so it must run after this point.
        setContentView(R.layout.login_form);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed only when the activity is really closing, so it does
        // not outlive the screen; a plain pause leaves it showing.
        if (isFinishing()) {
            dismissProgressDialog();
        }
    }

    /**
     * Initializes static info, binds the shared dialog manager to this activity and clears its
     * suspended flag. It then looks up the four views, hides the error line, prefills the ID from
     * the intent and attaches the click listener.
     */
    void init() {
        KStaticInfo.initialize(getApplicationContext());
        // ダイアログの準備
        DialogManager dialog = DialogManager.getInstance();
        dialog.setActivity(this);
        dialog.initialize();
        dialog.isSuspenedNow = false;

        mIdView = (TextView) findViewById(R.id.au_id);
        mPwView = (TextView) findViewById(R.id.au_pw);
        mErrorView = (TextView) findViewById(R.id.error_message);
        mOkButton = (TextView) findViewById(R.id.btn_ok);
        mErrorView.setVisibility(View.GONE);

        final String auId = getIntent().getStringExtra(KEY_AU_ID);
        if (!TextUtils.isEmpty(auId)) {
            mIdView.setText(auId);
        }
        mOkButton.setOnClickListener(mClickListener);
        findViewById(R.id.another_id).setOnClickListener(mClickListener);
        findViewById(R.id.in_trouble).setOnClickListener(mClickListener);
    }

    void onClickOkButton() {
        // Validation only checks that both fields are non-empty; an empty field shows the
        // validation message and no request starts.
        if (LoginUtils.validate(mIdView, mPwView)) {
            // エラーメッセージを消す
            setErrorMessage(null);
            // プログレスをだす
            showProgressDialog();
            final String id = mIdView.getText().toString();
            final String pw = mPwView.getText().toString();

            LogicManager logicManager = new LogicManager();
            logicManager.initialize(this);

            // The dialog manager is a shared singleton, so it is bound again to this activity
            // before the asynchronous flow starts, in case another screen claimed it after init.
            final DialogManager dialog = DialogManager.getInstance();
            dialog.setActivity(this);
            dialog.initialize();

            final IdPw idpw = new IdPw(id, pw);
            // The same callback ends both the two-step error path and getToken, so each of those
            // outcomes reaches nextScreen.
            final LogicCallback callback = getTokenCallback(idpw);

            // 二段階認証を先に
            MarketAuthManager marketAuthManager = new MarketAuthManager();
            marketAuthManager.initialize(getApplicationContext());
            TwoStepCertificationManager twoStepCertification = new TwoStepCertificationManager(
                    this, logicManager, marketAuthManager);
            twoStepCertification.setIsSilent(true);
            twoStepCertification
                    .setListener(new TwoStepCertificationManager.TwoStepCertificationResultListener() {
                        @Override
                        public void onSuccess() {
                            // A callback may arrive after the screen started closing; a finishing
                            // activity must not open further screens.
                            if (isFinishing()) {
                                return;
                            }
                            // A successful two-step check becomes a synthetic result with result
                            // code 0 and cocoa code HNY01000, so it passes through the same
                            // classification in nextScreen as a server reply.
                            AuthData result = new AuthData();
                            result.resultCode = 0;
                            result.cocoaCode = "HNY01000";
                            nextScreen(idpw, result);
                        }

                        @Override
                        public void onError(final LogicType logicType, final int code, final LogicParameter param) {
                            // A server error, if present, arrives in param under
                            // KEY_TELEGRAM_EXCEPTION. It is copied into an AuthData stored under
                            // auth_data, with its result code, its cocoa code and, when non-empty,
                            // its single message.
                            TelegramException e = (TelegramException) param.get("KEY_TELEGRAM_EXCEPTION");
                            if (e != null) {
                                AuthData result = new AuthData();
                                result.resultCode = e.serverResultCode;
                                result.cocoaCode = e.cocoaCode;
                                if (!TextUtils.isEmpty(e.messageStr)) {
                                    result.messages = new ArrayList<String>();
                                    result.messages.add(e.messageStr);
                                }

                                param.put("auth_data", result);
                            }
                            // Without an exception nothing is stored here, so the cancel callback
                            // reads whatever auth_data already holds; a null there makes
                            // nextScreen open the application-error screen.
                            callback.taskCancelCallback(logicType, param);
                        }

                        // A cancel only drops the progress dialog and leaves the form open for
                        // another try.
                        @Override
                        public void onCancel() {
                            // キャンセルはすぐにプログレスダイアログを消したいので直接
                            dismissProgressDialog();
                        }

                    });
            twoStepCertification.setLayoutListener(mTwoStepLayoutListener);
            // initialAccess is passed as true on every OK press from this form.
            final boolean initialAccess = true;
            twoStepCertification.start(id, pw, initialAccess);

        } else {
            setErrorMessage(getValidationErrorMessage());
        }
    }

    /**
     * Both the end and cancel callbacks read the AuthData under auth_data and hand it to
     * nextScreen, so a cancel without data ends on the application-error screen. Both do nothing
     * once the activity is finishing.
     */
    private LogicCallback getTokenCallback(final IdPw idpw) {
        return new LogicCallback() {

            @Override
            public void taskEndCallback(final LogicType logicType,
                                        final LogicParameter param) throws AppException {
                if (isFinishing()) {
                    return;
                }

                AuthData result = (AuthData) param.get("auth_data");
                nextScreen(idpw, result);
            }

            @Override
            public void taskCancelCallback(final LogicType logicType, LogicParameter param) {
                if (isFinishing()) {
                    return;
                }
                AuthData result = (AuthData) param.get("auth_data");
                nextScreen(idpw, result);
            }
        };
    }

    /**
     * Package-private and non-final, so a subclass can supply a different empty-field message.
     */
    String getValidationErrorMessage() {
        return getString(R.string.login_err_msg_empty_text);
    }

    void onClickAnotherIdLink() {
        // Passes this activity's class as the previous screen for the ID/password entry screen.
        LoginUtils.showIdPwActivity(this, null, getClass());
    }

    void onClickInTroubleLink() {
        LoginUtils.showInTroublePage(this);
    }

    /**
     * A null or empty message clears the text and hides the view; any other text makes it visible.
     */
    void setErrorMessage(final String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Queues one GET_TOKEN request in silent mode with the ID and password as parameters; its
     * result reaches nextScreen through the same callback used by the OK flow.
     */
    void getToken(final IdPw idpw) {
        KLog.debug(TAG_PH11K, "GetToken");

        LogicManager manager = new LogicManager();
        manager.initialize(this);

        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        param.put("x-auone-id", idpw.id);
        param.put("x-auone-password", idpw.pw);

        manager.setQueue(LogicType.GET_TOKEN, getTokenCallback(idpw), param);
        manager.startQueue();
    }

    /**
     * 結果に応じて次の画面に遷移します。エラーの場合、必要に応じてエラーコードを処理します。
     *
     * @param idpw   ID,PWデータ
     * @param result 認証結果
     */
    public void nextScreen(final IdPw idpw, final AuthData result) {
        // タスクキャンセル時の処理
        if (result == null) {
            // A null result means the task ended without data, so the application-error screen
            // with code -1 opens and this screen closes.
            startActivity(OtherErrorActivity.createIntent(this,
                                                          OtherErrorActivity.CODE_APPLICATION_ERROR));
            finish();
            return;
        }

        // エラー処理
        CocoaResult cocoaCode;
        // Any exception while turning the cocoa code string into a CocoaResult leaves it null, so
        // classification still runs with a null cocoa code.
        try {
            cocoaCode = CocoaResult.valueOf(result.cocoaCode);
        } catch (Exception e) {
            cocoaCode = null;
        }
        // GetTokenResultHandler maps the result code and cocoa code to a view kind. Any value not
        // listed below falls to default and opens the other-error screen with the server result
        // code.
        int kindOfView = new GetTokenResultHandler().getId(result.resultCode, cocoaCode);
        switch (kindOfView) {
            // The authentication error screen receives the result code, the typed ID and this
            // class as the previous screen.
            case GetTokenResultHandler.CODE_533_HNY31011:
                // 認証エラー画面表示
                LoginUtils.showAuthErrorActivity(this, result.resultCode, idpw.id, getClass());
                finish();
                return;
            case GetTokenResultHandler.CODE_567_HNY01000:
                // market.ksfから認証データを削除する
                try {
                    // The stored market auth keys are removed and a failed delete is ignored; the
                    // flow then continues as a success and saves the new auth data.
                    LoginUtils.deleteMarketAuth(getApplicationContext());
                } catch (IOException e) {
                }
                // 正常終了処理に続く
                break;
            case GetTokenResultHandler.CODE_534_HNY31012:
            case GetTokenResultHandler.CODE_578_HNY31035:
            case GetTokenResultHandler.CODE_579_HNY31058:
                LoginUtils.showInvalidPwErrorActivity(this, result.resultCode);
                finish();
                return;
            case GetTokenResultHandler.CODE_502_NULL:
            case GetTokenResultHandler.CODE_522_HNY10239:
                // Server messages are joined with newlines and shown inline, keeping the form
                // open. For example, ["A", "B"] gives "A\nB", while a null list gives an empty
                // string, which hides the error view. The progress dialog is dismissed because no
                // screen change follows.
                final StringBuilder sb = new StringBuilder();
                if (result.messages != null) {
                    String separator = "";
                    for (String message : result.messages) {
                        sb.append(separator);
                        sb.append(message);
                        separator = "\n";
                    }
                }
                setErrorMessage(sb.toString());
                dismissProgressDialog();
                return;
            case GetTokenResultHandler.CODE_0_HNY01000:
                // 正常終了処理に続く
                break;
            default:
                // その他エラー画面
                LoginUtils.showOtherErrorActivity(this, result.resultCode);
                finish();
                return;
        }

        // KSL data is reset before saving. If either step throws IOException, the other-error
        // screen opens with code -1 and the confirmation screen is skipped.
        try {
            KSLUtil.resetKSL(this);
            LoginUtils.saveAuthData(this, idpw.id, result);
        } catch (IOException e) {
            e.printStackTrace();
            LoginUtils.showOtherErrorActivity(this, -1);
            finish();
            return;
        }

        // Only a completed save reaches the confirmation screen, which receives the typed ID.
        LoginUtils.showConfirmationActivity(this, idpw.id);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent is logged and is not passed to the superclass.
        if (data == null) {
        	KLog.e("LoginFormActivity", "Intentが空です。");
        	return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are forwarded to the two-step manager only while the DataManager
        // flags its view as visible.
        if (DataManager.getInstance().isTwoStepCertificationVisible()) {
            TwoStepCertificationManager.onConfigurationChanged(newConfig);
        }
    }

}
