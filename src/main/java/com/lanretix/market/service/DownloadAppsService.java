/*
 * A started service that reads a referer id and an app list from its start intent and queues a
 * DOWNLOAD_APPS task through LogicManager. It stops quietly when the installer is absent or
 * disabled. onStartCommand delegates to onStart and returns START_NOT_STICKY, so the system does
 * not restart the service after killing it. The task's end callback does nothing; a cancel reports
 * to the listener held by DataManager.
 */
package com.lanretix.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.ApkInstaller;
import com.lanretix.market.device.KddiInstaller;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;

import java.util.ArrayList;

/**
 * 連携サービスからのリクエストによりアプリをダウンロードするための情報を受け取る。
 */
public class DownloadAppsService extends Service {

    public static final String KEY_REFERER_ID = "KEY_REFERER_ID";
    public static final String KEY_SUPPORT_APP_INFOS = "KEY_SUPPORT_APP_INFOS";
    private LogicManager mLogicManager;
    private ApkInstaller installer = null;

    public DownloadAppsService() {
        // Created once per service instance, but initialized in onStart on each start, and only
        // after both installer checks pass.
        mLogicManager = new LogicManager();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        DownloadHelper helper = new DownloadHelper(getApplicationContext());
        if (!helper.hasKddiInstaller()) {
            return;
        }

        installer = new KddiInstaller();
        if (!installer.isEnabled(getApplicationContext())) {
            return;
        }

        DataManager.getInstance().setDialogRetry(false);
        mLogicManager.initialize(getApplicationContext());

        LogicParameter lParam = new LogicParameter();
        // The extras are stored under "referer_id" and "app_list". Missing extras come back as
        // null and are stored as null.
        lParam.put("referer_id", intent.getStringExtra(KEY_REFERER_ID));
        ArrayList applist = (ArrayList) intent
                .getSerializableExtra(KEY_SUPPORT_APP_INFOS);
        lParam.put("app_list", applist);

        mLogicManager.isSuspenedNow = false;
        mLogicManager.interruptStart(LogicType.DOWNLOAD_APPS, mLogicCallback, lParam);
    }

    LogicCallback mLogicCallback = new LogicCallback() {

        @Override
        public void taskEndCallback(LogicType _logicType, LogicParameter _lParam) throws AppException {
        }

        @Override
        public void taskCancelCallback(LogicType processType, LogicParameter lParam) {
            // Only notified when a listener is registered in DataManager at cancel time; otherwise
            // the cancel is silent.
            ActivityTopAndRecommends.MarketDownLoadServiceListener listener = DataManager.getInstance()
                    .getMarketDownLoadServiceListener();
            if (listener != null) {
                listener.onError("MARKET_DOWNLOAD_SERVICE_FINISH");
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers must start the service.
        return null;
    }

}
