/*
 * Looks up server package info for a list of package names and adds it to the caller's own
 * parameter. doInBackgroundLogic reads the names from KEY_PACKAGE_NAME_LIST, sends them through
 * TelegramPackageInfoList, converts each non-null returned XApplication to ApplicationInfo, and
 * stores the list under KEY_PACKAGE_INFO_LIST. A TelegramException is thrown when no names are
 * given, the response has no applications element, or no usable entries come back.
 * onPostExecuteLogic passes the filled parameter to callTaskEnd.
 */
package com.lanretix.market.logic;

import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.telegram.TelegramPackageInfoList;
import com.lanretix.market.xml.XApplication;
import com.lanretix.market.xml.XApplications;
import com.lanretix.market.xml.XRoot;

import java.util.ArrayList;
import java.util.List;

public class LogicPackageInfoList extends LogicBase {
    public static final String KEY_PACKAGE_INFO_LIST = "KEY_PACKAGE_INFO_LIST";
    public static final String KEY_PACKAGE_NAME_LIST = "KEY_PACKAGE_NAME_LIST";

    public LogicPackageInfoList() {
    }

    @Override
    protected void onPreExecuteLogic()
    {
    }

    @Override
    protected LogicParameter doInBackgroundLogic(LogicParameter param)
        throws AppException
    {
        // The value must be an ArrayList of strings; a value of another type makes this cast throw
        // ClassCastException.
        @SuppressWarnings("unchecked")
        final ArrayList<String> packageNameList =
            (ArrayList<String>)param.get(KEY_PACKAGE_NAME_LIST);

        // An absent or empty name list fails before any request is sent.
        if ((packageNameList == null) || (packageNameList.size() == 0)) {
            throw new TelegramException();
        }

        final ArrayList<ApplicationInfo> modelList = new ArrayList<ApplicationInfo>();
        final TelegramPackageInfoList ins = new TelegramPackageInfoList(context, param);

        final XRoot root = telegramService.getXMLOverConnection(context, ins);

        if ((root == null) || (root.applications == null)) {
            throw new TelegramException();
        }

        final XApplications xapps = root.applications;
        final List<XApplication> list = xapps.applications;

        for (int i = 0; i < list.size(); ++i) {
            final XApplication app = list.get(i);
            
            if (app != null) {
                modelList.add(ApplicationInfo.createFromXApplication(app));
            }
        }
        
        // A response whose entries are all null counts as a failure, the same as a missing one.
        if (modelList.size() == 0) {
            throw new TelegramException();
        }

        // The input param is returned, so the callback sees the original keys next to the new
        // list.
        param.put(KEY_PACKAGE_INFO_LIST, modelList);

        return param;
    }

    @Override
    protected void onPostExecuteLogic(LogicParameter result)
        throws AppException
    {
        callTaskEnd(result);
    }

    @Override
    protected void onCancelledLogic()
    {
    }
}
