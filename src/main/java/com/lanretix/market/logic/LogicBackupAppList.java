/*
 * Asks the server for backup details of the given application IDs in one request and converts each
 * returned entry to an ApplicationInfo. The list is stored back into the incoming parameter under
 * KEY_BACKUP_APP_LIST, and that same object goes to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramBackupAppList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

public class LogicBackupAppList extends LogicBase {
    public static final String KEY_APPLICATION_ID_LIST  = "KEY_APPLICATION_ID_LIST";
    public static final String KEY_BACKUP_APP_LIST      = "KEY_BACKUP_APP_LIST";

    public LogicBackupAppList() {
        super();
    }

    @Override
    protected void onPreExecuteLogic() { }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
            throws AppException {
        @SuppressWarnings("unchecked")
        List<String> apps = (ArrayList<String>)param.get(KEY_APPLICATION_ID_LIST);

        // A null or empty ID list fails before any request is sent.
        if (apps == null || apps.isEmpty())
            throw new TelegramException();

        TelegramBackupAppList telegram =
            new TelegramBackupAppList(context, param);

        XRoot xroot = telegramService.getXMLOverConnection(context, telegram);

        List<ApplicationInfo> backupInfoList = new ArrayList<ApplicationInfo>();
        List<XApplication> xappList = xroot.applications.applications;
        for (int i = 0; i < xappList.size(); ++i) {
        	XApplication xapp = xappList.get(i);
        	// Null entries are skipped, and the order of the rest is kept.
        	if ( xapp != null ) {
                backupInfoList.add(ApplicationInfo.createFromXApplication(xapp));
        	}
        }

        // The input parameter is reused as the result, so the ID list and any other keys the
        // caller set remain in it.
        param.put(KEY_BACKUP_APP_LIST, backupInfoList);
        return param;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result) throws AppException {
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic() {

    }

}
