/*
 * Wraps the permission list fetch so that a not-found result code from the server gives an empty
 * LogicParameter instead of an error, while every other TelegramException is rethrown.
 */
package com.lanretix.market.logic;

import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.util.KLog;
import com.lanretix.market.xml.XResult;

/**
 * 許諾状態取得(一括)
 * null以外を返す場合がある
 */
public class LogicGetPermissionListLump extends LogicGetPermissionList {

    /** ログ用タグ */
    private static final String TAG = "LogicGetPermissionListLump";

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter inParam) throws AppException {
        LogicParameter outParam;
        try {
            // The superclass returns the input parameter filled with status and permissions.
            outParam = super.doInBackgroundLogic(inParam);
        } catch (TelegramException e) {
            // 404エラーの場合は空のパラメータを返す
            if (e.serverResultCode == XResult.RESULT_CODE_NOT_FIND) {
                // The empty parameter carries none of the input keys, unlike the success path.
                outParam = new LogicParameter();
                KLog.d(TAG, "LogicGetPermissionListLumpdoInBackgroundLogic:404返却");
            } else {
                // 404以外はエラー
                KLog.d(TAG, "LogicGetPermissionListLumpdoInBackgroundLogic:404以外");
                throw e;
            }
        }
        return outParam;
    }
}
