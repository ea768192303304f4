/*
 * Handles the result of a notice-list request for StartupConfigurationManager. On success it
 * starts the manager's comparison of server notices against stored ones on a new thread. On cancel
 * it skips notices by posting 1200, the manager's MSG_SYNC value.
 */
package com.lanretix.market.startup;

import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;

import java.util.List;

class NoticeListCallback implements LogicCallback {
    final StartupConfigurationManager manager;
    NoticeListCallback(final StartupConfigurationManager manager){
        this.manager = manager;
    }

    @Override
    public void taskEndCallback(LogicType logicType, LogicParameter response) throws AppException {
        @SuppressWarnings("unchecked")
        List<NoticeInfo> list = (List<NoticeInfo>)response.get("KEY_NOTICE_LIST");

        // The inner-class instance shares the manager's state and reports back only through the
        // manager's handler.
        StartupConfigurationManager.DiffNotificationInfo diffNotificationInfo = manager.new DiffNotificationInfo(list);
        Thread th = new Thread(diffNotificationInfo);
        th.start();
    }

    @Override
    public void taskCancelCallback(LogicType logicType, LogicParameter response) {
        // お知らせ通知を表示せず、次の処理に移行する
        manager.mHandler.sendEmptyMessage(1200);
    }
}
