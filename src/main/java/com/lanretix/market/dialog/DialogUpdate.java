/*
 * Asks the user whether to update the app, with a message that depends on whether the update is
 * mandatory, and turns the answer into a DIALOG_URGE event for the caller. showingDialog reads the
 * version and the must-update flag from the parameter. The click handler, the back key and the
 * follow-up dialogs' callback all end in finish, which picks DOWNLOAD, CANCEL or NONE. On yes, the
 * choice is saved in SaveData first. Then a running install opens a CANNOT_UPDATE dialog, a
 * missing installer opens a web notice dialog, and otherwise the download is reported at once.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.lanretix.market.R;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.DownloadHelper;

/**
 * アップデートの問い合わせダイアログ
 */
public class DialogUpdate extends DialogBase implements DialogInterface.OnClickListener,
        DialogInterface.OnKeyListener {
    /** アップデートデータPERFのＫＥＹ */
    public static final String KEY_UPDATE_VERSION = "KEY_UPDATE_VERSION";
    /** Android kddiマーケットのＵＲＬ */
    public static final String KEY_UPDATE_URL = "KEY_UPDATE_URL";
    /** Android kddiマーケットのＤＴ */
    public static final String KEY_UPDATE_DT = "KEY_UPDATE_DT";
    /** Android kddiマーケットのフラグ */
    public static final String KEY_UPDATE_ISMUST = "KEY_UPDATE_ISMUST";
    /**
     * Set in showingDialog and read by finish to choose CANCEL over NONE; it is unboxed wherever
     * it is tested.
     */
    private Boolean isMustUpdate;
    private DialogParameter param;

    /* (非 Javadoc)
     * @see com.lanretix.market.dialog.DialogBase#showingDialog(android.app.Activity, com.lanretix.market.dialog.DialogParameter, android.app.AlertDialog.Builder)
     */
    @Override
    public void showingDialog(Activity activity, DialogParameter param, AlertDialog.Builder ad) {
        this.param = param;

        ad.setTitle(activity.getString(R.string.dig_title_update));
        ad.setPositiveButton(activity.getString(R.string.dig_btn_yes), this);
        ad.setNegativeButton(activity.getString(R.string.dig_btn_no), this);
        // The cast and the unboxing in the if below require KEY_UPDATE_ISMUST to hold a Boolean in
        // the parameter.
        isMustUpdate = (Boolean) param.get(KEY_UPDATE_ISMUST);
        String version = (String) param.get(KEY_UPDATE_VERSION);
        if (isMustUpdate) {
            ad.setMessage(activity.getString(R.string.dig_message_update_must, version));
        } else {
            ad.setMessage(activity.getString(R.string.dig_message_update_need, version));
        }
        // The dialog cannot be cancelled on its own, so the back key is handled explicitly in
        // onKey.
        ad.setCancelable(false);
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialogInf, int which) {
        dialogInf.dismiss();
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The flag is saved before branching, so it persists whichever follow-up path runs.
            SaveData.getInstance().showUpdateDialog = true;
            SaveData.getInstance().saveShowUpdateDialog(activity);
            if(this.existInstallStateWorking()) {
                // インストール中の場合は、アップグレードの実行ができないため強制終了するか問い合わせる
                Handler handler = new Handler(Looper.myLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        manager.showDialog(DialogType.CANNOT_UPDATE, dialogCallback, null);
                    }
                });
            } else {
                // アップデートの実行
                DownloadHelper dh = new DownloadHelper(activity);
                
                // スマートフォンアップデーターがインストールされているかどうか
                // されていたらそのままアップデート実行
                // されていなければ注意点のダイアログを表示させる
                boolean exist = dh.hasKddiInstaller();
                
                // When the installer is present, DOWNLOAD is reported straight away. Otherwise the
                // web notice dialog opens, and its CONTINUE or CANCEL answer comes back through
                // dialogCallback to finish.
                if (true == exist) {
                    finish(true);
                } else {
                    DialogWebBase.DialogParameterForWeb dpw = new DialogWebBase.DialogParameterForWeb("http://update.example/update_info/caution.html");
                    manager.showDialog(DialogType.NOTICE_FOR_UPDATE, dialogCallback, dpw);
                }
            }
            
        } else {
            // Negative button: a mandatory update reports CANCEL, an optional one reports NONE.
            finish(false);
        }
    }
    
    /**
     * アクティビティに結果を返す
     * @param isContinue trueはアップデートを実行 falseはアップデートＮＧ
     */
    private void finish(boolean isContinue) {
        if (isContinue) {
            dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_DOWNLOAD, param);
        } else {
            // For example, declining a mandatory update sends DIALOG_URGE_CANCEL with the original
            // parameter, and declining an optional one sends DIALOG_URGE_NONE.
            if (isMustUpdate) {
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_CANCEL, param);
            } else {
                dialogEvent(DialogCallback.DIALOG_URGE.DIALOG_URGE_NONE, param);
            }
        }
    }

    /* (非 Javadoc)
     * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
        // Back behaves like the negative button: dismiss, report through finish(false), and
        // consume the key.
        case android.view.KeyEvent.KEYCODE_BACK:
            // キャンセル処理
            dialog.dismiss();
            finish(false);
            result = true;
            break;
        default:
            break;
        }

        // Keys other than back go to DialogBase's handling.
        if (!result) {
            return super.onKey(dialog, keyCode, event);
        }
        return result;
    }
    /** インストール処理が実行中かどうかを調べる */
    private boolean existInstallStateWorking() {
        ApkInstallManager kim = ApkInstallManager.getInstance();
        // When no ApkInstallManager instance exists, no install is treated as running.
        return kim != null && kim.working() ;
    }
    
    /**
     * ダイアログからのコールバック
     */
    public DialogCallback dialogCallback = new DialogCallback() {

        @Override
        public void dialogEvent(DIALOG_URGE urge, DialogParameter param) {
            // Only CANCEL and CONTINUE from the follow-up dialogs call finish; any other urge
            // sends no result from this dialog.
            switch (urge) {
            case DIALOG_URGE_CANCEL:
                // アクティビティを終了させる
                finish(false);
                break;
            case DIALOG_URGE_CONTINUE:
                // アップデートを続ける
                finish(true);
                break;
            default:
                break;
            }
        }
    };
}
