/*
 * Dialog that hands off to an external ID-setting app. In normal mode it confirms itself:
 * onShowDialog calls onClick with the positive button as soon as it shows. In auth-error mode it
 * shows error texts and waits for the user. onClick dismisses the dialog, adds the class name and
 * the auth-error flag to the parameter, and reports MASH_UP or CANCEL.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityCore;
import com.lanretix.market.device.ProtectedDataManager;

/**
 * au ID設定アプリ連携
 *
 */
public class DialogAtatchApp extends DialogBase implements DialogInterface.OnClickListener {

    /**
     * au ID連携アプリがエラー状態で呼び出されるかを決める情報
     */
    public static final String KEY_IS_AUTH_ERROR = "KEY_IS_AUTH_ERROR";

    /**
     * 認証エラー状態かどうか
     */
    private boolean mIsAuthError = false;

    @Override
    public void showingDialog(final Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        this.param = param;
        // Only DialogParameterForAttatchApp carries the flag. Any other parameter leaves
        // mIsAuthError at its current value, which is false for a new instance.
        if (param instanceof DialogParameterForAttatchApp) {
            mIsAuthError = (Boolean) ((DialogParameterForAttatchApp) param).get(DialogParameterForAttatchApp.IS_AUTHORIZE_ERROR);
        }

        if (mIsAuthError) {
            ad.setMessage(activity.getString(R.string.dig_message_err_setting_auth_error));
            ad.setTitle(activity.getString(R.string.dig_title_auone_id_setting_auth_error));
            ad.setPositiveButton(activity.getString(R.string.dig_btn_open_atatch_app_auth_error), this);
        } else {
            ad.setTitle(activity.getString(R.string.dig_title_auone_id_setting));
            ad.setPositiveButton(activity.getString(R.string.dig_btn_open_atatch_app), this);
            // IS01専用のメッセージとビューを設定
            if ("IS01".equals(android.os.Build.MODEL)) {
                ad.setMessage(activity.getString(R.string.dig_message_open_atatch_app_for_is01));
                View view = activity.getLayoutInflater().inflate(R.layout.dlg_open_attach_app_for_is01, null);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ProtectedDataManager needs an ActivityCore, so a tap from any other
                        // activity does nothing.
                        if (activity instanceof ActivityCore) {
                            ProtectedDataManager.getInstance().showDataAtatchApplication((ActivityCore) activity);
                        }
                    }
                });
                ad.setView(view);
            }
            else {
                ad.setMessage(activity.getString(R.string.dig_message_open_atatch_app));
            }
        }

        ad.setNegativeButton(activity.getString(R.string.dig_btn_cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialogInf, int which) {
        dialogInf.dismiss();

        // Creates a parameter when none was given, so the listener always receives the class name
        // and the flag.
        if (param == null) {
            param = new DialogParameter();
        }

        // ダイアログクラス名を設定
        param.put("KEY_DIALOG_CLASS_NAME", getClass().getName());
        param.put(KEY_IS_AUTH_ERROR, mIsAuthError);

        if (DialogInterface.BUTTON_POSITIVE == which) {
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_MASH_UP, param);
        } else {
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
        }
    }

    @Override
    protected void onShowDialog(AlertDialog dlg) {
        super.onShowDialog(dlg);

        // 認証エラーでない場合は、表示と同時に肯定ボタン押下として処理する
        if (dlg != null && !mIsAuthError) {
            // onClick dismisses the dialog and reports MASH_UP right away, so without an auth
            // error the dialog closes as soon as it is shown.
            onClick(dlg, AlertDialog.BUTTON_POSITIVE);
        }
    }


    /**
     * 認証エラーチェックを実行させるための情報を引き渡すためのパラメータクラス
     *
     */
    public static class DialogParameterForAttatchApp extends DialogParameter {
        public static final String IS_AUTHORIZE_ERROR = "isAuthorizeError";

        public DialogParameterForAttatchApp(boolean mIsError) {
            // The flag is always written at construction, so showingDialog can unbox it without a
            // missing entry.
            setIsError(mIsError);
        }

        /**
         * 認証エラーかどうかを設定する
         *
         * @param mIsError
         */
        public void setIsError(boolean mIsError) {
            put(IS_AUTHORIZE_ERROR, mIsError);
        }
    }

}
