/*
 * Manages a full-screen PasswordAuthView overlay that is added to the host Activity's content
 * under a fixed view ID. It shows the overlay once an alias ID has been obtained and hides it
 * again afterwards. showPasswordAuthView passes idCallback to AliasAuoneIDManager. On success the
 * view is filled with the stored alias ID and made visible, with the header and tabs hidden. On
 * error the code goes through a dialog chosen by its value, unless library mode is on, and then
 * reaches the IdErrorListener. The view is looked up by ID on every access and created if absent,
 * so instances bound to the same Activity share one view.
 */
package com.lanretix.market.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityBase;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.dialog.DialogAtatchApp;
import com.lanretix.market.dialog.DialogCallback;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.dialog.DialogYesOnlyMessage;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KLog;

import java.util.Objects;

/**
 * Each instance is bound to one Activity, and all clicks, back-key events and ID results are
 * routed to listeners held by that instance.
 */
public class PasswordAuthViewManager {

    /** キャンセルリスナー */
    public interface CancelListener {

        /**
         * Fired by the cancel button, or by the back key when the visible view reports it cannot
         * go back.
         */
        void onCancel();
    }

    /** IDエラーリスナー */
    public interface IdErrorListener {

        /**
         * Receives the final code only after any dialog shown for it has produced an event; for
         * 536 and 589 nothing is reported until then.
         */
        void onIdError(int errorCode);
    }

    /**
     * A null Activity fails here, so every later findViewById and addContentView call can rely on
     * mActivity. Visibility is captured now so removePasswordAuthView has states to restore even
     * if the view was never shown.
     */
    public PasswordAuthViewManager(Activity activity) {
        Objects.requireNonNull(activity);
        mActivity = activity;
        mHeaderVisibility = getActionHeaderVisibility();
        mFooterVisibility = getFooterVisibility();
    }

    /**
     * Also handed to DialogManager whenever that manager has no Activity yet.
     */
    private Activity mActivity = null;

    /** PasswordAuthView View ID */
    private static final int VIEW_ID = 500;

    /**
     * Nothing is shown here. The view appears only when idCallback receives success, which is why
     * mIsError is stored first for that callback to apply.
     */
    public void showPasswordAuthView(boolean isError, AliasAuoneIDManager aliasAuoneIDManager) {
        this.mIsError = isError;
        aliasAuoneIDManager.setAliasAuoneId(idCallback);
    }

    /**
     * Runs against this instance's fields, so setFromLibrary and setIdErrorListener take effect
     * only if called before the manager delivers its result.
     */
    private AliasAuoneIDManager.AliasAuoneIdCallback idCallback = new AliasAuoneIDManager.AliasAuoneIdCallback() {

        @Override
        public void onIdSuccess() {
            // The ID is read back from DataManager rather than passed in, so the manager must have
            // stored it before calling onIdSuccess.
            String aliasAuoneId = DataManager.getInstance().getAliasAuoneId();

            // getPasswordInfo creates and attaches a hidden view if none exists, so the info is
            // read from and written back to the same view.
            PasswordAuthView.PasswordInfo passwordInfo = getPasswordInfo();
            passwordInfo.mAliasId = aliasAuoneId;

            setPasswordInfo(passwordInfo);

            // ヘッダ・フッタの表示・非表示状態を保存
            mHeaderVisibility = getActionHeaderVisibility();
            mFooterVisibility = getFooterVisibility();

            // メインタブとヘッダを非表示にする
            setMainTabVisibility(false);
            setActionHeaderVisibility(View.GONE);

            PasswordAuthView passwordAuthView = getPasswordAuthView();

            passwordAuthView.setError(mIsError);
            passwordAuthView.setVisibility(View.VISIBLE) ;
            // Resets scrolling so a view reused from an earlier display opens at its top.
            passwordAuthView.scrollTo(0, 0);
            passwordAuthView.updateInfo();
        }

        @Override
        public void onIdError(final int errorCode) {
            // Once setFromLibrary has been called, every code goes straight to the listener and no
            // dialog is shown.
            if (mFromLibrary) {
                // ライブラリからの呼び出しの場合
                sendIdError(errorCode);

                return;
            }

            // Choosing the mash-up option opens an authentication screen whose outcome decides the
            // reported code. On success 533 is kept, on failure AuthChecker's code replaces it,
            // and any other choice reports 533 directly.
            if(533 == errorCode) {
                final DialogManager dlg = DialogManager.getInstance();
                if (!dlg.hasActivity()) {
                    dlg.setActivity(mActivity);
                }
                DialogAtatchApp.DialogParameterForAttatchApp parameterForAttatchApp = new DialogAtatchApp
                        .DialogParameterForAttatchApp(true);
                dlg.showDialog(DialogType.OPEN_ATTATCH_APP, new DialogCallback() {

                    @Override
                    public void dialogEvent(DIALOG_URGE type, DialogParameter extra) {
                        if (type == DIALOG_URGE.DIALOG_URGE_MASH_UP) {
                            // Passes dlg, whose Activity was set just above, so the authentication
                            // screen uses the same DialogManager.
                            new AuthChecker().showAuthenticationScreen(mActivity, new MarketAuthManager(), dlg,
                                    new AuthChecker.AuthListener() {
                                        @Override
                                        public void onSuccess() {
                                            // 認証成功
                                            sendIdError(errorCode);
                                        }

                                        @Override
                                        public void onError(AuthChecker.ErrorType errorType, int code) {
                                            // 認証失敗
                                            sendIdError(code);
                                        }
                                    });
                        } else {
                            sendIdError(errorCode);
                        }
                    }
                }, parameterForAttatchApp);
            } else if(534 == errorCode) {
                // Whatever the user chooses, 534 is reported. The finish choice also opens a
                // browser first.
                DialogManager dlgMgr = DialogManager.getInstance();
                if (!dlgMgr.hasActivity()) {
                    dlgMgr.setActivity(mActivity);
                }
                dlgMgr.showDialog(DialogType.AUTH_ERROR, new DialogCallback() {
                    @Override
                    public void dialogEvent(DIALOG_URGE urge, DialogParameter extra) {
                        if(DIALOG_URGE.DIALOG_URGE_FINISH == urge){
                            // The URL comes from DataManager. NO_HISTORY keeps the opened activity
                            // out of the history once the user leaves it, and NEW_TASK starts it
                            // in its own task.
                            Uri uri = Uri.parse(DataManager.getInstance().getCaptchaAuthUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(intent);
                        }
                        sendIdError(errorCode);
                    }
                }, null);
            } else if (536 == errorCode) {
                // ココア会員認証エラー
                showCocoaCannotAuthErrorDialog();
            } else if (589 == errorCode) {
                // デイジーロック
                showDeisyLockError(new DialogCallback() {

                    @Override
                    public void dialogEvent(DIALOG_URGE type, DialogParameter extra) {
                        sendIdError(errorCode);
                    }
                });
            } else {
                // Codes with no special case are reported at once, with no dialog.
                sendIdError(errorCode);
            }
        }
    };

    /** 内容エラー状態かどうかの保存 */
    private boolean mIsError = false;

    /**  ヘッダやフッタの表示状態（PasswordAuthView表示時に非表示にしたのを元に戻すため） */
    private int mHeaderVisibility;
    /**
     * Only compared with View.VISIBLE on restore, so any other saved value, INVISIBLE included,
     * leaves the tabs GONE.
     */
    private int mFooterVisibility;

    /** PasswordAuthViewのOnClickListener */
    private View.OnClickListener mUserClickListener = null;

    /** キャンセルリスナー */
    private CancelListener mCancelListener = null;

    /** IDエラーリスナー */
    private IdErrorListener mIdErrorListener = null;

    /**
     * Unlike the getters, this never creates the view: it looks it up directly and only hides and
     * resets one that exists. Header and tabs are restored from the last saved states either way.
     */
    public void removePasswordAuthView() {
        // メインタブとヘッダの表示状態を戻す
        setMainTabVisibility(mFooterVisibility == View.VISIBLE);

        setActionHeaderVisibility(mHeaderVisibility);

        PasswordAuthView passwordAuthView = (PasswordAuthView) mActivity.findViewById(VIEW_ID);
        if (passwordAuthView != null) {
            passwordAuthView.setVisibility(View.GONE);
            passwordAuthView.reset();
        }
    }

    /** ActionHeaderの表示状態を取得します。 */
    private int getActionHeaderVisibility() {

        // An Activity that is not an ActivityBase has no header to manage, so GONE is returned and
        // the matching setter does nothing.
        if (mActivity instanceof ActivityBase) {
            return ((ActivityBase) mActivity).getActionHeaderVisibility();
        }

        return View.GONE;
    }

    /** ActionHeaderの表示状態を設定します。 */
    private void setActionHeaderVisibility(int visibility) {

        if (mActivity instanceof ActivityBase) {
            ((ActivityBase) mActivity).setActionHeaderVisibility(visibility);
        }
    }

    /** フッターの表示状態を取得します。 */
    private int getFooterVisibility() {

        if (mActivity != null && mActivity instanceof ActivityBase) {
            return ((ActivityBase)mActivity).getFooterVisibility();
        } else {
            return View.GONE;
        }
    }

    /** メインタブの表示状態を設定します。 */
    private void setMainTabVisibility(boolean visible) {

        if (mActivity instanceof ActivityBase) {
            ((ActivityBase) mActivity).setVisibilityTabButtons(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the caller's listener and installs mClickListener, which forwards OK and some cancel
     * clicks to it. This creates the view if it is absent.
     */
    public void setOnClickListener(View.OnClickListener userClickListener) {
        this.mUserClickListener = userClickListener;

        getPasswordAuthView().setOnClickListener(mClickListener);
    }

    public void setCancelListener(CancelListener cancelListener) {

        this.mCancelListener = cancelListener;
    }

    /**
     * Without a listener, error codes are dropped once their dialogs are dismissed.
     */
    public void setIdErrorListener(IdErrorListener errorListner) {

        this.mIdErrorListener = errorListner;
    }

    /**
     * Like the other delegating methods below, this first creates and attaches a hidden view when
     * none exists.
     */
    public void setPasswordInfo(PasswordAuthView.PasswordInfo passwordInfo) {

        PasswordAuthView passwordAuthView = getPasswordAuthView();
        passwordAuthView.setPasswordInfo(passwordInfo);
    }

    public PasswordAuthView.PasswordInfo getPasswordInfo() {

        PasswordAuthView passwordAuthView = getPasswordAuthView();
        return passwordAuthView.getPasswordInfo();
    }

    public void setError(boolean isError) {

        PasswordAuthView passwordAuthView = getPasswordAuthView();
        passwordAuthView.setError(isError);
    }

    public void setMode(PasswordAuthView.Mode mode) {

        PasswordAuthView passwordAuthView = getPasswordAuthView();
        passwordAuthView.setMode(mode);
    }

    /** PasswordAuthViewを取得する */
    private PasswordAuthView getPasswordAuthView() {

        // The internal listener is set again on every lookup, so a view attached by
        // startUpConfiguration or by another instance routes its clicks to this instance.
        View view = mActivity.findViewById(VIEW_ID);
        if (view instanceof PasswordAuthView) {
            view.setOnClickListener(mClickListener);
            return (PasswordAuthView) view;

        }

        // A new view fills the parent and starts GONE, so creating it through a getter never shows
        // it.
        PasswordAuthView passwordAuthView = new PasswordAuthView(mActivity);
        passwordAuthView.setId(VIEW_ID);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        passwordAuthView.setLayoutParams(params);
        passwordAuthView.setVisibility(View.GONE);
        passwordAuthView.setOnClickListener(mClickListener);
        mActivity.addContentView(passwordAuthView, params);

        return passwordAuthView;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the OK and cancel IDs are handled; clicks reported with any other ID are
            // ignored.
            switch (v.getId()) {
                case R.id.pw_auth_ok:
                    // The keyboard is hidden before the caller's listener reads the password.
                    closeIme(v);
                    if (mUserClickListener != null) {
                        mUserClickListener.onClick(v);
                    }
                    break;
                case R.id.pw_auth_cancel:
                    removePasswordAuthView();
                    getPasswordAuthView().reset();
                    // The cancel listener takes priority. The caller's click listener sees the
                    // cancel click only when no cancel listener is set.
                    if (mCancelListener != null) {
                        mCancelListener.onCancel();
                    } else if (mUserClickListener != null) {
                        mUserClickListener.onClick(v);
                    }
                    break;
            }

        }
    };

    public String getPassword() {

        PasswordAuthView passwordAuthView = getPasswordAuthView();
        return passwordAuthView.getPassword();
    }

    /**
     * 戻るキーの処理を行う
     *
     * @return 処理を行った場合は、true
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        // 二段階認証表示時は、戻るキーが効かないようにする。
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && DataManager.getInstance().isTwoStepCertificationVisible()) {
            // This check looks at the key code alone, so both down and up back events are consumed
            // while the two-step screen is flagged visible, even with no password view present.
            KLog.d("二段階認証", "二段階認証表示中のため、親画面の戻るキー押下処理をスキップします。");
            return true;
        }

        PasswordAuthView passwordAuthView = (PasswordAuthView) mActivity.findViewById(VIEW_ID);
        if (passwordAuthView != null && passwordAuthView.getVisibility() == View.VISIBLE) {
            // A back-down event on the visible view is always consumed. The view is closed and
            // cancel fires only when canGoback returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (!passwordAuthView.canGoback()) {
                    removePasswordAuthView();
                    if (mCancelListener != null) {
                        mCancelListener.onCancel();
                    }
                }
                return true;
            }

            // Other keys and back-up events pass through while the view is shown.
            return false;
        }

        return false;

    }

    /**
     * PasswordAuthViewが表示されているかどうかを調べる
     *
     * @param activity
     *            表示されている場所のActivity
     * @return true - 表示されている<br />
     *         false - 表示されていない
     */
    public static boolean hasPasswordAuthView(Activity activity) {
        // Static, so it works without a manager instance; a view that exists but is GONE or
        // INVISIBLE counts as not shown.
        View view = activity.findViewById(VIEW_ID);
        return (view != null) && (view.getVisibility() == View.VISIBLE);
    }

    /**
     * PasswordAuthViewを内部の仕組みを経由せずに取得する
     *
     * @param activity
     *            表示されている場所のActivity
     * @return PasswordAuthViewのオブジェクト
     */
    public static PasswordAuthView getOldPasswordAuthView(Activity activity) {
            // Returns null when no view has the ID. The cast throws ClassCastException if a
            // different view type holds it.
            return (PasswordAuthView) activity.findViewById(VIEW_ID);
    }

    /**
     * PasswordAuthViewの起動設定を行う
     *
     * @param activity
     *            表示されている場所のActivity
     * @param oldPasswordAuthView
     *            PasswordAuthViewのオブジェクト
     */
    public static void startUpConfiguration(Activity activity, PasswordAuthView oldPasswordAuthView) {
        // Gives a view from getOldPasswordAuthView full-size params and adds it to the activity's
        // content. addContentView adds it as a child, which Android rejects while it still has
        // another parent. Visibility and click listener are left as they are.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        oldPasswordAuthView.setLayoutParams(params);
        activity.addContentView(oldPasswordAuthView, params);
    }

    /**
     * Common end of every error path; it does nothing when no listener is set.
     */
    private void sendIdError(int errorCode) {
        if (mIdErrorListener != null) {
            mIdErrorListener.onIdError(errorCode);
        }
    }

    /**
     * デイジーロックエラーダイアログ表示
     */
    protected void showDeisyLockError(DialogCallback listener) {

        // Title and message come from string resources. The caller's listener is passed to
        // DialogManager unchanged.
        DialogYesOnlyMessage.DialogParameterForYesOnlyMessage dlgParameter = new DialogYesOnlyMessage.DialogParameterForYesOnlyMessage();
        dlgParameter.setTitle(mActivity.getString(R.string.dlg_deisy_lock_title));
        dlgParameter.setMessage(mActivity.getString(R.string.dlg_deisy_lock_message));

        DialogManager dlgMgr = DialogManager.getInstance();
        if (!dlgMgr.hasActivity()) {
            dlgMgr.setActivity(mActivity);
        }
        dlgMgr.showDialog(DialogType.YES_ONLY_MESSAGE, listener, dlgParameter);
    }

    /**
     * ライブラリからの呼び出しフラグを有効にします。
     */
    public void setFromLibrary() {
        // One-way: nothing resets the flag, so the instance stays in library mode.
        mFromLibrary = true;
    }

    /** ライブラリからの呼び出しフラグ */
    private boolean mFromLibrary = false;
    /**
     * Wraps result code 536 in a TelegramException under KEY_EXCEPTION for the generic ERROR
     * dialog. Any event from that dialog reports 536.
     */
    private void showCocoaCannotAuthErrorDialog() {

        DialogManager dlgMgr = DialogManager.getInstance();
        if (!dlgMgr.hasActivity()) {
            dlgMgr.setActivity(mActivity);
        }

        // サーバ結果コード536のエラーダイアログを表示
        TelegramException e = new TelegramException();
        e.serverResultCode = 536;

        DialogParameter param = new DialogParameter();
        param.put("KEY_EXCEPTION", e);

        dlgMgr.showDialog(DialogType.ERROR, new DialogCallback() {

            @Override
            public void dialogEvent(DIALOG_URGE type, DialogParameter extra) {
                sendIdError(536);
            }
        }, param);
    }

    private void closeIme(View v) {
        // hideSoftInputFromWindow needs the window token of the clicked view; flag 0 adds no extra
        // hide conditions.
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
