/*
 * Tracks one Activity and at most one recorded dialog (nowOpen), and routes show, close, reopen
 * and cancel requests to that dialog. showDialog creates the dialog from its DialogType and closes
 * a dialog already open for the same Activity. It then shows the new dialog and records it. The
 * other methods act on nowOpen, and cancelAll only acts when the dialog belongs to the stored
 * Activity. Call setActivity before showDialog, because the stored Activity is what new dialogs
 * are initialized and shown with.
 */
package com.lanretix.market.dialog;

import android.app.Activity;
import android.util.TimingLogger;

import com.lanretix.market.util.KLog;

/**
 * ダイアログ管理基底クラス
 */
public class DialogManagerBase {
    private static final String TAG = "DialogManagerBase";
    /** ログ用のストップウォッチ. */
    private static TimingLogger mTimingLogger;
    /** アクティビティ. */
    private Activity activity = null;
    /** 現在開いているダイアログ. (閉じる, Activityが同じか判定するため保持) */
    private DialogBase nowOpen = null;
    /** アプリ中断中かどうか falseは中断中でない, trueは中断中 デフォルト中断していないのでfalse */
    public boolean isSuspenedNow = false;

    /**
     * Activityを取得します。
     * @return activityが返ります。
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * 表示中のダイアログを取得します。
     * @return ダイアログが返ります。
     */
    public DialogBase getCurrentDialog() {
        return nowOpen;
    }

    /**
     * Activityを設定します。
     * @param        activity Activity
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * ダイアログ表示元のActivityを保持しているか取得します。<br>
     * @return Activityを保持している場合はtrueが返ります。<br>
     *       Activityが既に終了している場合、もともとActivityがない場合はfalseが返ります。
     */
    public boolean hasActivity() {
        // Returns false both when no Activity was set and when the stored Activity is finishing.
        return activity != null && !activity.isFinishing();
    }

    /**
     * ダイアログを表示します。
     * @param    type    表示するダイアログ種別
     * @param    callback         各種イベント発生時にコールバックを受けるオブジェクト
     *                            (コールバックを受け取らないダイアログを生成する場合はnullを指定してください)
     * @param    param             ダイアログ作成にあたり渡したいパラメータ
     *    KEY_EXCEPTION             : ログ出力に使用する例外などを渡したい時に渡します。
     *    KEY_LOGIC_TYPE            : ロジックのタイプを渡したい時に渡します。
     *    KEY_LOGIC_CALLBACK        : ロジックのコールバックを渡したい時に渡します。
     *    KEY_LOGIC_PARAM           : ロジックのパラメータを渡したい時に渡します。
     */
    public void showDialog(DialogType type, DialogCallback callback, DialogParameter param) {
        KLog.funcIn("DialogManagerBase", "showDialog", "type", type);

        // The stopwatch is kept in a static field and set back to null at the end of this method,
        // so each call times only its own display.
        mTimingLogger = KLog.startSimpleSubstanceTimingLogger("DIALOG_DISPLAY");

        // The type creates the concrete dialog class. initialize then gets the Activity, type,
        // callback, parameters and this manager before anything is shown.
        DialogBase object = type.createIns();
        object.initialize(activity, type, callback, param, this);

        //同じActivityですでにダイアログが開いている場合、現在開いているダイアログを閉じてから次を開く
        if (null != nowOpen && nowOpen.activity == activity) {
            // Only a dialog on the same Activity is closed first. A dialog from another Activity
            // is left open, but nowOpen is replaced in both branches.
            nowOpen.closeDialog();
            // The suspended flag is passed through unchanged to the dialog's own showDialog.
            object.showDialog(activity, param, isSuspenedNow);
            nowOpen = object;
        } else {
            object.showDialog(activity, param, isSuspenedNow);
            nowOpen = object;
        }

        //ダイアログの表示後処理を呼び出し
        object.onShowDialog(object.getAd());

        KLog.funcOut("DialogManagerBase", "showDialog");

        // 終了ログ
        KLog.putSimpleSubstanceTimingLogger(mTimingLogger, "ダイアログ表示");
        // The logger is ended and then cleared, so a later call never reuses a finished stopwatch.
        KLog.endSimpleSubstanceTimingLogger(mTimingLogger);
        mTimingLogger = null;
    }


    /**
     * 全ダイアログをキャンセルします。<br>
     * できるだけ使用を控えてください。
     */
    public void cancelAll() {
        KLog.funcIn("DialogManagerBase", "cancelAll");

        // Closes without clearing nowOpen, so reOpen and continueable still see the closed dialog
        // afterwards.
        if (null != nowOpen && nowOpen.activity == activity) {
            nowOpen.closeDialog();
        }

        KLog.funcOut("DialogManagerBase", "cancelAll");
    }


    /**
     * 指定のActivityが開いているダイアログを閉じる。<br>
     * できるだけ使用を控えてください。
     */
    public void cancelAll(Activity activity) {
        // Compares references: a call from any Activity other than the stored one does nothing.
        if (activity != this.activity) {
            return;
        }

        cancelAll();
    }

    /**
     * 現在表示中のダイアログを閉じます。(コールバッククラスは呼び出さない)
     * <br>
     * できるだけ使用を控えてください。
     */
    public void forceCloseDialog() {
        // Closes whatever is recorded, regardless of Activity, and like cancelAll it keeps the
        // nowOpen reference.
        if (nowOpen != null) {
            nowOpen.closeDialog();
        }
    }

    /**
     * 現在開いているダイアログを再度開きます。<br>
     * 現在開いているダイアログを取得するためには、{@link DialogManager#showDialog}でダイアログを開いている必要があります。
     * @return 再度開いたダイアログの種別。開いているダイアログがない場合はDialogType.NONE
     */
    public DialogType reOpen() {
        // This also works on a dialog closed by cancelAll or forceCloseDialog, because those leave
        // nowOpen set. Only finished and initialize clear it.
        if (nowOpen != null) {
            nowOpen.reOpenDialog();

            return nowOpen.type;
        } else {
            return DialogType.NONE;
        }
    }

    /**
     * 処理を続行可能か否か
     * @return trueで処理の続行可能 / falseで処理を一端中断
     */
    public boolean continueable() {
        if (nowOpen != null) {
            return nowOpen.continuable;
        }

        // No recorded dialog counts as not continuable.
        return false;
    }

    /**
     * 指定されたダイアログを破棄します。
     */
    public void finished(DialogType type) {
        KLog.funcIn("DialogManagerBase", "finished");
        // The dialog is closed and forgotten only when its type matches. A call for any other type
        // leaves the current dialog open and recorded.
        if (nowOpen != null && nowOpen.type == type) {
            nowOpen.closeDialog();
            nowOpen = null;
        }
        KLog.funcOut("DialogManagerBase", "finished");
    }


    /**
     * 初期化を行います。
     * 現在開いているダイアログの参照をクリアします。
     */
    public void initialize() {
        // Drops the reference without calling closeDialog on the recorded dialog.
        nowOpen = null;
    }

}
