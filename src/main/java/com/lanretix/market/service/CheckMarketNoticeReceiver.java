package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanretix.market.R;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.data.NoticeInfo;
import com.lanretix.market.logic.LogicAppNotificationInfo;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * マーケットお知らせ確認用ブロードキャスト<br>
 * Each alarm fetches the market notices (APP_NOTIFICATION_INFO). Notices whose IDs are not in the
 * stored notice-ID list are announced by a notification that opens them in the market
 * (ActivityMain.ACTION_NOTICE_INFO). The ID list is stored once the notices are shown.
 */
public class CheckMarketNoticeReceiver extends BroadcastReceiver implements LogicCallback {

    public static final String ACTION_CHECK_MARKET_NOTICE = "action_check_market_notice";

    /** お知らせ通知ID */
    private static final int ID_MARKET_NOTICE = 3000;

    private LogicManager mLogicManager = new LogicManager();

    private Context mContext = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (!ACTION_CHECK_MARKET_NOTICE.equals(intent.getAction())) return;

        mContext = context.getApplicationContext();
        KStaticInfo.initialize(mContext);
        mLogicManager.initialize(mContext);

        LogicParameter param = new LogicParameter();
        param.isSilentMode = true;
        mLogicManager.interruptStart(LogicType.APP_NOTIFICATION_INFO, this, param);
        mLogicManager.startQueue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void taskEndCallback(LogicType type, LogicParameter response) {
        List<NoticeInfo> list = (List<NoticeInfo>) response.get(LogicAppNotificationInfo.KEY_NOTICE_LIST);

        // With no notice at all, the notification and the stored IDs go.
        if (list.isEmpty()) {
            removeNotification(mContext);
            KPreferenceUtil.deleteNoticeIdListByPreference(mContext);
            return;
        }

        // Matching relies on NoticeInfo.equals.
        List<NoticeInfo> newList = new ArrayList<NoticeInfo>(list);
        newList.removeAll(KPreferenceUtil.getNoticeIdListByPreference(mContext));
        if (!newList.isEmpty()) {
            notifyNotice(newList.get(0).getNoticeTitle());
        }
    }

    @Override
    public void taskCancelCallback(LogicType type, LogicParameter response) {
        // 次回のアラームで再確認する
        KLog.d("CheckMarketNoticeReceiver", "APP_NOTIFICATION_INFO cancelled");
    }

    /**
     * 未読のお知らせがある事をNotificationBarに通知する
     *
     * @param text 最新のお知らせのタイトル
     */
    private void notifyNotice(String text) {
        Intent intent = new Intent(ActivityMain.ACTION_NOTICE_INFO);
        intent.setClass(mContext, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));

        String title = mContext.getString(R.string.dig_title_notice);
        Notification notification = new Notification();
        notification.tickerText = title;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification = NotificationBuilderUtilWrapper.createNotificationInfo(mContext, title, text, pendingIntent,
                notification, R.drawable.market_icon_notify, null);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ID_MARKET_NOTICE, notification);
    }

    /**
     * お知らせ通知を削除する
     */
    public static void removeNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(ID_MARKET_NOTICE);
    }

    /**
     * お知らせ確認用アラームセット
     *
     * @param intervalMillis 確認間隔(ミリ秒)
     */
    public static void setAlarm(Context context, long intervalMillis) {
        // The same request code, component and action replace an earlier alarm instead of adding
        // one. The first check comes one interval from now.
        Intent intent = new Intent(context, CheckMarketNoticeReceiver.class);
        intent.setAction(ACTION_CHECK_MARKET_NOTICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, intervalMillis, sender);
    }
}
