/*
 * Fetches the permission list and consent status for an application and writes them into the input
 * parameter. That same parameter is returned as the result and passed to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.telegram.TelegramGetPermissionList;
import com.lanretix.market.xml.XRoot;

public class LogicGetPermissionList extends LogicBase {

    /**
     * 入力キー
     */

    /** 提供対象 */
    public static final String KEY_PROVIDE_TARGET = "KEY_PROVIDE_TARGET";

    /** アプリ情報 */
    public static final String KEY_APPLI_ID = "KEY_APPLI_ID";

    /**
     * 出力キー
     */

    /** 許諾ステータス */
    public static final String KEY_STATUS = "KEY_STATUS";

    /** パーミッションリンク一覧 */
    public static final String KEY_PERMISSION_LIST = "KEY_PERMISSION_LIST";

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        // Telegram生成
        TelegramGetPermissionList telegram = new TelegramGetPermissionList(context, inParam);

        XRoot xRoot = telegramService.getXMLOverConnection(context, telegram);

        // 出力パラメータ
        LogicParameter outParam = inParam;
        // The output is the input object itself, so any keys the caller put in stay in the result,
        // and the caller's parameter is modified.
        outParam.put(KEY_STATUS, xRoot.status.kddiCertified);
        // The response's permission list is stored as that same list object.
        outParam.put(KEY_PERMISSION_LIST, xRoot.permissions.permissions);

        return outParam;
    }

    @Override
    protected void onPreExecuteLogic() {
        // Do Nothing
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter outParam) throws AppException {
        callTaskEnd(outParam);
    }

    @Override
    protected void onCancelledLogic() {
        // Do Nothing
    }
}
