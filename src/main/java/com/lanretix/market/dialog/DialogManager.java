package com.lanretix.market.dialog;

import com.lanretix.market.exception.CriticalException;

/**
 * ダイアログマネージャクラス
 */
public class DialogManager extends DialogManagerBase {
    /** シングルトン. */
    private static DialogManager ins = new DialogManager();

    /**
     * コンストラクタ
     */
    private DialogManager() {
        super();
    }

    /**
     * DialogManager のインスタンスを取得します。<br>
     * 内部でnullチェックを行います。
     * @return DialogManagerのインスタンス
     */
    public static DialogManager getInstance() {
        // The static initializer already creates the instance, so this branch runs only after
        // death() has cleared it.
        if (ins == null) {
            synchronized (DialogManager.class) {
                if (ins == null) {
                    ins = new DialogManager();
                }
            }
        }
        return ins;
    }

    /**
     * DialogManager のインスタンスをクリアします。
     */
    public static void death() {
        // Clears the singleton. The next getInstance() builds a fresh manager with no Activity and
        // no tracked dialog.
        ins = null;
    }

    /**
     * 汎用エラーを表示します。
     * showDialogメソッドに比べ使い勝手の良いラッパーメソッドになります。
     * 必ずDialogType.ERRORで表示します。
     */
    public static void showGeneralError() {
        // 標準エラー表示準備
        CriticalException e = new CriticalException();
        // 呼び出し元の位置を取得
        e.setErrorId(CriticalException.makeErrorId(e.getStackTrace()[1]));
        // The error id is made from stack frame 1 of a trace created in this method. That frame is
        // the caller of showGeneralError, so the id points where the error was raised, not at this
        // wrapper.
        DialogParameter param = new DialogParameter();
        param.put(DialogParameter.KEY_EXCEPTION, e);
        getInstance().showDialog(DialogType.ERROR, null, param);
    }

    /**
     * 汎用エラーを表示します。
     * showDialogメソッドに比べ使い勝手の良いラッパーメソッドになります。
     * 必ずDialogType.ERRORで表示します。
     * @param        th 発生した例外もしくはエラー
     */
    public static void showGeneralError(Throwable th) {
        // th must not be null. Frame 0 of th's own trace is where it was thrown, so a wrapped
        // exception still takes its id from the original throwable.
        CriticalException e;
        if (th instanceof CriticalException) {
            // 重要例外の場合にはそのまま使う
            e = (CriticalException) th;
        } else {
            // それ以外の重要でない例外の場合は重要例外に変換
            e = new CriticalException(th);
        }
        // スタックの新しい位置のみを使う
        e.setErrorId(CriticalException.makeErrorId(th.getStackTrace()[0]));

        DialogParameter param = new DialogParameter();
        param.put(DialogParameter.KEY_EXCEPTION, e);
        getInstance().showDialog(DialogType.ERROR, null, param);
    }

    /**
     * 汎用エラーを表示します。
     * showDialogメソッドに比べ使い勝手の良いラッパーメソッドになります。
     * 必ずDialogType.ERRORで表示します。
     * 発生した例外を判定し、重要例外型に自動変換します。
     * @param        th 発生した例外もしくはエラー
     * @param    callback ダイアログコールバック
     */
    public static void showGeneralError(Throwable th, DialogCallback callback) {
        // Same conversion as showGeneralError(Throwable). The callback receives the error dialog's
        // events.
        CriticalException e;
        if (th instanceof CriticalException) {
            // 重要例外の場合にはそのまま使う
            e = (CriticalException) th;
        } else {
            // それ以外の重要でない例外の場合は重要例外に変換
            e = new CriticalException(th);
        }
        // スタックの新しい位置のみを使う
        e.setErrorId(CriticalException.makeErrorId(th.getStackTrace()[0]));
        DialogParameter param = new DialogParameter();
        param.put(DialogParameter.KEY_EXCEPTION, e);
        getInstance().showDialog(DialogType.ERROR, callback, param);
    }

    /**
     * 汎用エラーを表示します。
     * showDialogメソッドに比べ使い勝手の良いラッパーメソッドになります。
     * 必ずDialogType.ERRORで表示します。
     * 発生した例外を判定し、重要例外型に自動変換します。
     * @param        th 発生した例外もしくはエラー
     * @param    callback ダイアログコールバック
     * @param        param ダイアログパラメータ
     */
    public static void showGeneralError(Throwable th, DialogCallback callback, DialogParameter param) {
        // The caller's param goes to showDialog with the converted exception put under
        // KEY_EXCEPTION, as the other overloads do. A null param is replaced by a new one.
        CriticalException e;
        if (th instanceof CriticalException) {
            // 重要例外の場合にはそのまま使う
            e = (CriticalException) th;
        } else {
            // それ以外の重要でない例外の場合は重要例外に変換
            e = new CriticalException(th);
        }
        // スタックの新しい位置のみを使う
        e.setErrorId(CriticalException.makeErrorId(th.getStackTrace()[0]));
        if (param == null) {
            param = new DialogParameter();
        }
        param.put(DialogParameter.KEY_EXCEPTION, e);
        getInstance().showDialog(DialogType.ERROR, callback, param);
    }

}
