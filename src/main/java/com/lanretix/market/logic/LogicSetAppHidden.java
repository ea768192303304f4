/*
 * Sends an app's hidden or shown setting to the server behind a progress dialog and returns the
 * server's result code. The input goes to TelegramSetAppHidden, and the reply's result code, if
 * present, is copied into a fresh LogicParameter.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSetAppHidden;
import com.lanretix.market.xml.XRoot;

/**
 * アプリの非表示・表示設定
 */
public class LogicSetAppHidden extends LogicBase {

    public static final String APP_ID = "application_id";
    /** resultコード */
    public static final String KEY_CODE = "KEY_CODE";

    @Override
    protected void onPreExecuteLogic() {
        DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
    }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {

        TelegramSetAppHidden telegram = new TelegramSetAppHidden(context, input);
        XRoot root = telegramService.getXMLOverConnection(context, telegram);
        LogicParameter lp = new LogicParameter();

        // When the reply or its result block is missing, an empty parameter without a result code
        // is returned, never null.
        if ((root != null) && (root.result != null)) {
            lp.setResultCode(root.result.code);
        }

        return lp;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        // The dialog is dismissed before callTaskEnd so that it is closed by the time the caller
        // handles the result.
        DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {
    }
}
