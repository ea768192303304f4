/*
 * Sends a report of inappropriate content. A progress dialog is shown, the input parameters are
 * handed whole to TelegramSendBadReport and sent through telegramService, and the dialog is
 * dismissed before callTaskEnd. The server reply is not read, and the input itself is returned as
 * the result.
 */
package com.lanretix.market.logic;

import com.lanretix.market.dialog.DialogALMLManager;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramSendBadReport;
import com.lanretix.market.util.KLog;

/**
 * 不適切報告
 * 
 */
public class LogicSendBadReport extends LogicBase {
    /* ログタグ */
    private static final String TAG = "LogicSendBadReport";

    /** 引数 Key 通報対象アプリケーションID */
    public static final String KEY_LOGIC_APPLICATION_ID = "KEY_LOGIC_APPLICATION_ID";
    /** 引数 Key 問題箇所その他 */
    public static final String KEY_LOGIC_REPORT_DETAIL = "KEY_LOGIC_REPORT_DETAIL";
    /** 引数 Key 通報理由 */
    public static final String KEY_LOGIC_PROVIDE_FORM = "KEY_LOGIC_PROVIDE_FORM";
    /** 引数 Key 報告対象ID */
    public static final String KEY_LOGIC_REPORT_ID = "KEY_LOGIC_REPORT_ID";
    /** 引数 Key 入荷日・購入日 */
    public static final String KEY_LOGIC_ISSUE_DATE = "KEY_LOGIC_ISSUE_DATE";

    @Override
    protected void onPreExecuteLogic() {
        // The DialogALMLManager is used when it has an activity attached; otherwise the progress
        // dialog goes through DialogManager.
        DialogALMLManager dialog = DialogALMLManager.getInstance();
        if (dialog.hasActivity()) {
            dialog.showDialog(DialogType.SEND_PROGRESS, null, null);
        } else {
            DialogManager.getInstance().showDialog(DialogType.SEND_PROGRESS, null, null);
        }
    }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter input) throws AppException {

        // 送信
        TelegramSendBadReport telegram = new TelegramSendBadReport(context, input);
        // The parsed reply is discarded, so success is not checked here.
        telegramService.getXMLOverConnection(context, telegram);
        KLog.i(TAG, "Progress:dismiss");
        // Returning the input lets the caller read back the same report keys it sent.
        return input;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        DialogALMLManager dialog = DialogALMLManager.getInstance();
        // Repeats the activity check from onPreExecuteLogic, so the dismissal goes to whichever
        // manager has an activity at this point.
        if (dialog.hasActivity()) {
            dialog.finished(DialogType.SEND_PROGRESS);
        } else {
            DialogManager.getInstance().finished(DialogType.SEND_PROGRESS);
        }
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {
    }
}
