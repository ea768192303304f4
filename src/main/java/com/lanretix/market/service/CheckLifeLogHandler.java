package com.lanretix.market.service;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.lanretix.market.R;
import com.lanretix.market.logic.LogicPostAppUsingLog;
import com.lanretix.market.util.KFileUtil;
import com.lanretix.market.util.KLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * アプリ利用ログ収集処理.
 * 前回の収集(1時間ごとのアラーム)以降に使われたアプリを、"パッケージ名 yyyyMMddHHmmss" の行で
 * アプリ利用ログファイルに追記する.
 */
public class CheckLifeLogHandler {

    /** 収集間隔(アラームと同じ1時間) */
    private static final long CHECK_INTERVAL = 60 * 60 * 1000L;

    private final Context mContext;

    public CheckLifeLogHandler(Context context) {
        mContext = context;
    }

    /**
     * アプリ利用ログ収集開始
     */
    public void startChecking() {
        UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - CHECK_INTERVAL, now);
        if (stats == null) {
            return;
        }
        String path = new File(mContext.getFilesDir(), mContext.getString(R.string.filename_lifelog)).getPath();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        for (UsageStats usage : stats) {
            if (usage.getLastTimeUsed() < now - CHECK_INTERVAL || usage.getTotalTimeInForeground() <= 0) {
                continue;
            }
            KLog.d("APP_LOG", "利用ログ: " + usage.getPackageName());
            KFileUtil.dumpAppLog(mContext, path, usage.getPackageName() + LogicPostAppUsingLog.LOG_EXPER
                    + format.format(new Date(usage.getLastTimeUsed())) + '\n');
        }
    }
}
