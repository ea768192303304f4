/*
 * Singleton dialog manager on top of DialogManagerBase. The instance is created when the class
 * loads; death drops it, and the next getInstance builds a new one under a class lock.
 */
package com.lanretix.market.dialog;

/**
 * ダイアログ表示管理クラス
 */
public class DialogALMLManager extends DialogManagerBase {



    private static DialogALMLManager ins = new DialogALMLManager();

    /**
     * コンストラクタ
     */
    private DialogALMLManager() {
    }

    /**
     * インスタンスを取得する
     *
     * @return
     */
    public static DialogALMLManager getInstance() {
        // The double-checked creation only comes into play after death has set ins to null.
        if (ins == null) {
            synchronized (DialogALMLManager.class) {
                if (ins == null) {
                    ins = new DialogALMLManager();
                }
            }
        }
        return ins;
    }

    /**
     * オブジェクトの解放
     */
    public static void death() {
        ins = null;
    }
}
