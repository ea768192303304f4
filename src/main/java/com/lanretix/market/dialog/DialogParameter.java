package com.lanretix.market.dialog;

import java.util.HashMap;

/**
 * ダイアログ表示引数
 */
@SuppressWarnings("serial")
public class DialogParameter extends HashMap<String, Object> {

    /** 例外オブジェクト */
    public static final String KEY_EXCEPTION = "KEY_EXCEPTION";
    /** ロジックコールバック */
    public static final String KEY_LOGIC_CALLBACK = "KEY_LOGIC_CALLBACK";
    /** ロジックパラメータ */
    public static final String KEY_LOGIC_PARAM = "KEY_LOGIC_PARAM";
    /** ロジックタイプ */
    public static final String KEY_LOGIC_TYPE = "KEY_LOGIC_TYPE";
    /** ダイアログタイトル */
    public static final String KEY_DIALOG_TITLE = "KEY_DIALOG_TITLE";
    /** ダイアログメッセージ */
    public static final String KEY_DIALOG_MESSAGE = "KEY_DIALOG_MESSAGE";
    /** ダイアログラベル「了解」などのラベル */
    public static final String KEY_DIALOG_POSITIVE_BUTTON = "KEY_DIALOG_POSITIVE_BUTTON";
    /** ダイアログクラス名 */
    public static final String KEY_DIALOG_CLASS_NAME = "KEY_DIALOG_CLASS_NAME";

    /** お知らせ情報リスト */
    public static final String KEY_NOTICE_INFO = "KEY_NOTICE_IFNO";
}
