/*
 * Runs a background check for packs that have gained apps the user has neither installed nor seen
 * in the saved list, and posts a notification for such packs. onReceive starts the CHECK_PAC_APP
 * logic with this object as its callback. taskEndCallback then either saves the pack list as the
 * first baseline or passes the saved and new lists to CheckNewPacTask on its own thread. For each
 * pack with new apps, the task starts GET_PAC_APP_LIST and waits on the shared mWait flag;
 * getPackAppListCallback clears that flag after deciding whether to notify. The task then saves
 * the new list as the next baseline, and the check's end points call
 * CheckUpdateReceiver.releaseWakeLock.
 */
package com.lanretix.market.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.ApiDifferencesUtil;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KStaticInfo;
import com.lanretix.market.util.NotificationBuilderUtilWrapper;

import java.util.List;

public class CheckNewPackAppReceiver extends BroadcastReceiver implements LogicCallback {

    /** 新着パックアプリ確認用アクション */
    public static final String KDDI_ACTION_CHECK_UPDATE_PACK_APP = "kddi_action_check_update_pack_app";

    /** マーケット認証更新不要フラグのキー */
    public static String KEY_IS_NO_NEED_UPDATE_MARKET_AUTH = "isNeedUpdateMarketAuth";

    /**
     * Added to the pack's index in the new list to form the notification id. For example, index 2
     * gives 1002, so each pack position has its own notification.
     */
    private static final int ID_CHECK_NEW_PACK = 1000; // NotificationIDのベース

    private LogicManager mLogicManager = new LogicManager();
    private NotificationManager mNotificationManager = null;

    private Context mContext = null;

    // Notification用テンプレート
    private String mNotificationTickerTemplate = null;
    private String mNotificationTitle = null;
    private String mNotificationTextTemplate = null;
    
    /**
     * Set by taskEndCallback from the CHECK_PAC_APP result. CheckNewPacTask receives the same list
     * through its constructor.
     */
    List<ApplicationPackData> packApplist = null;
    
    /**
     * The task sets it to true before starting GET_PAC_APP_LIST. getPackAppListCallback sets it to
     * false on end, on cancel, or on a null response. It is volatile because the task thread polls
     * it while the callbacks write it.
     */
    private volatile boolean mWait = false;

    /** パック一覧取得終了通知受信 */
    private LogicCallback getPackAppListCallback = new LogicCallback() {
        
        @Override
        public void taskEndCallback(LogicType type, LogicParameter response) throws AppException {

            // A null response still clears mWait, so the waiting task stops polling at once
            // instead of using up its ten-second limit.
            if (response == null) {
                mWait = false;
                return;
            }
            
            List<ApplicationInfo> apps = (List<ApplicationInfo>)response.get("KEY_APPLICATIONS");
            String packId = (String)response.get("KEY_PAC_ID");
            String pacName = (String)response.get("KEY_PAC_NAME");
            Integer updatePackAppCount = (Integer)response.get("KEY_UPDATE_PACK_APP_COUNT");
            Integer notifyId = (Integer)response.get("KEY_NOTIFY_ID");
            int flg_monthly = 0;
            int flg_other = 0;
            // Counts apps whose monthly account flag is "2" and those whose flag is "3". Any other
            // value counts toward neither.
            for (int i = 0; apps != null && i < apps.size(); i++) {
                String flg = apps.get(i).getPacMonthlyAccountFlg();
                if (flg.equals("2")) {
                    flg_monthly++;
                } else if(flg.equals("3")){
                    flg_other++;
                }
            }
            if (apps!=null && !apps.isEmpty()){
                // Notifies only if every app has the same flag, all "2" or all "3". Flags 2,2,2
                // give flg_monthly 3, which equals size 3, so a notification carrying "2" is
                // posted. Flags 2,2,3 give counts of 2 and 1, so nothing is posted.
                if(apps.size() == flg_monthly || apps.size() == flg_other) {
                   viewUpdateNewPack(packId, apps.get(0).getPacMonthlyAccountFlg(), pacName, updatePackAppCount, notifyId);                                
                }
            }
            // Cleared after any notification is posted, so the task thread moves on only once
            // posting is done.
            mWait = false;
            
        }

        @Override
        public void taskCancelCallback(LogicType requstedType, LogicParameter message) {

            mWait = false;
        }

    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // メッセージ(Intent)のチェック
        if(intent == null || intent.getBooleanExtra("from_silent_update_flag", false)) {
            // Only a null intent, or one with from_silent_update_flag set, runs the check. Any
            // other delivery goes to the else branch.
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            SaveData.getInstance().load(context);
            // A nonzero packapplicationAddSet in the loaded SaveData skips the check and releases
            // the wake lock at once.
            if(SaveData.getInstance().packapplicationAddSet != 0) {
                CheckUpdateReceiver.releaseWakeLock();
                return;
            }

            // 初期化
            mContext = context;
            // Kept in mContext because CheckNewPacTask and the notification code use it after
            // onReceive has returned.
            mLogicManager.initialize(context);
            KStaticInfo.initialize(context);

            // テンプレート取得
            mNotificationTickerTemplate = context.getString(R.string.check_new_pac_app_ticker);
            mNotificationTitle = context.getString(R.string.check_new_pac_app_title);
            // These are format templates. The ticker takes the pack name and the app count, the
            // title takes the pack name, and the text takes the count.
            mNotificationTextTemplate = context.getString(R.string.check_new_pac_app_updates);

            LogicParameter message = new LogicParameter();
            message.isSilentMode = true;  // バックグランドだと伝える
            message.put("fromBg", true);
            message.put(KEY_IS_NO_NEED_UPDATE_MARKET_AUTH, true);
            message.isBgDomain = true;
            
            // ロジック開始
            mLogicManager.interruptStart(LogicType.CHECK_PAC_APP, this, message);
            // CHECK_PAC_APP is started with this receiver as its callback, and its result arrives
            // in taskEndCallback.
            mLogicManager.startQueue();
        } else {
            // An intent that meets neither condition cancels this receiver's pack-app alarm and is
            // otherwise ignored.
            CheckNewPackAppReceiver.cancelAlarm(context);  // パックアプリアラーム解除
            KLog.d("CheckNewPackAppReceiver", "#onReceive old_pending_intent");
        }
    }

    /**
     * ロジック中断時の通知.
     * @param requestType ロジックタイプ
     * @param message 中断メッセージ
     */
    @Override
    public void taskCancelCallback(LogicType requestType, LogicParameter message) {
        // ＷｏｋｅＬｏｃｋ解除
        CheckUpdateReceiver.releaseWakeLock();
    }

    /**
     *
     * ロジック終了時の通知（サブスレッド上で動作）.
     * 
     * @param requstType
     *            終了したロジックのタイプ
     * @param data
     *            返却データ
     * @throws AppException
     */
    @Override
    public void taskEndCallback(LogicType requstType, LogicParameter data) throws AppException {
        // No data leaves nothing to compare, so the wake lock is released and the saved list is
        // left untouched.
        if(data == null) {
            CheckUpdateReceiver.releaseWakeLock();
            return;
        }
        if(LogicType.CHECK_PAC_APP == requstType) {
            // データの受け取りの処理
            packApplist = (List<ApplicationPackData>)data.get("KEY_PACS");

            // A missing or empty pack list ends the check without changing the saved list.
            if (packApplist != null && !packApplist.isEmpty()) {

                /* Preferenceから取得 */
                List<ApplicationPackData> packListByPreference = KPreferenceUtil.getPackListByPreference(mContext);

                // With a saved list, the comparison runs on its own thread because it may wait up
                // to ten seconds per pack. Without one, the new list is stored as the baseline and
                // no notification is posted on this first run.
                if (packListByPreference != null && !packListByPreference.isEmpty()) {
                    new Thread(new CheckNewPacTask(packListByPreference, packApplist)).start();
                } else {
                    // 保存
                    KPreferenceUtil.savePackListByPreference(mContext, packApplist);
                    // ＷｏｋｅＬｏｃｋ解除
                    CheckUpdateReceiver.releaseWakeLock();
                }            
            } else {
                // ＷｏｋｅＬｏｃｋ解除
                CheckUpdateReceiver.releaseWakeLock();
            }        
        }
    }

    /**
     * 端末に保存されたパック情報のバージョンチェック
     *
     */
    private class CheckNewPacTask implements Runnable {
        private List<ApplicationPackData> oldPackList = null; // 以前のバージョンのパック一覧
        private List<ApplicationPackData> newPackAppList = null; // 新しいパック一覧

        /**
         * コンストラクタ
         *
         * @param oldPackList
         *            以前のバージョンのパック一覧
         * @param newPackList
         *            新しいパック一覧
         */ 
        public CheckNewPacTask(List<ApplicationPackData> oldPackList, List<ApplicationPackData> newPackList) {
            // The task cannot run without both lists, so the wake lock is released here before the
            // exception reaches the caller.
            if(oldPackList == null || newPackList == null) {
                // 古いバージョンと、新しいバージョンの両方が揃わないと処理を終了
                CheckUpdateReceiver.releaseWakeLock();
                throw new IllegalArgumentException();
            }
            this.oldPackList = oldPackList;
            this.newPackAppList = newPackList;
        }
        @Override
        public void run() {
            
            
            // パック用
            KPackageManager packagemanager = null;
            // 初期化
            packagemanager = new KPackageManager(mContext);
            // 端末チェック

            if (newPackAppList.isEmpty()) {
                // ＷｏｋｅＬｏｃｋ解除
                CheckUpdateReceiver.releaseWakeLock();
                return;
            }
            for (int iNewPack = 0; iNewPack < newPackAppList.size(); iNewPack++) {
                ApplicationPackData newPack = newPackAppList.get(iNewPack);
                // An empty old list ends the task without saving the new list.
                if (1 > oldPackList.size()) {
                    // ＷｏｋｅＬｏｃｋ解除
                    CheckUpdateReceiver.releaseWakeLock();
                    return;
                }
                
                for (int iOldPack = 0; iOldPack < oldPackList.size(); iOldPack++) {
                    ApplicationPackData oldPack = oldPackList.get(iOldPack);
                    // pack_idの一致するもののみ比較
                    if (oldPack.getPack_id().equals(newPack.getPack_id())) {
                        // Only the first old pack with the same pack_id is compared, because of
                        // the break below. A new pack with no match in the old list produces no
                        // count and no notification.
                        int updatePackAppCount = 0;

                        for (String packageName : newPack.getPackageNameList()) {
                            // 端末インストール済み && 端末内に新着パックアプリリストが存在するかチェック (両方ともBGチェック)
                            if (!packagemanager.existsPackageWithStub(packageName, true)
                                    && !oldPack.existsPackageNameByPackageNameList(packageName)) {
                                // A package counts only if it is not installed and was not in the
                                // old pack's list. For example, new pack A, B, C gives a count of
                                // 1 when A is installed and B was already listed.
                                updatePackAppCount++;
                            }
                        }
                        if (updatePackAppCount > 0) {

                            // Set before the request starts, so a quick callback cannot clear it
                            // before the wait loop first reads it.
                            mWait = true;
                            // パック一覧情報取得
                            getPackAppListStart(newPack, updatePackAppCount, iNewPack, newPackAppList);
                            // ロジック終了待ち
                            for (int waitCount = 0; waitCount < 10 && mWait; waitCount++) {
                                // Polls at most 10 times at one-second steps, so the task moves on
                                // after about ten seconds even if no callback clears mWait. An
                                // interrupt only ends that sleep early.
                                try {
                                    Thread.sleep(1000); // 1秒ごとに終了したかチェック
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        // Ends the search of the old list once this new pack's pack_id has
                        // matched.
                        break;
                    }
                }
            }
            // 保存
            KPreferenceUtil.savePackListByPreference(mContext, newPackAppList);
            // ＷｏｋｅＬｏｃｋ解除
            CheckUpdateReceiver.releaseWakeLock();
        }
    }

    /**
     * パック一覧取得を開始
     *
     * @param newPack
     *         新しいパック
     * @param updatePackAppCount
     *         アップデートが必要なアプリ数
     * @param notifyId
     *         パック一覧と、ひもづく通知ID
     * @param newPackAppList
     *         新しいパックアプリの一覧
     */
    private void getPackAppListStart(
            ApplicationPackData newPack, int updatePackAppCount, int notifyId,
            List<ApplicationPackData> newPackAppList) {

        // パック用
        LogicParameter data = new LogicParameter();
        // getPackAppListCallback reads keys of these same names from its response, so these names
        // and the callback's must stay the same.
        data.put("KEY_PAC_ID", newPack.getPack_id());
        data.put("KEY_UPDATE_PACK_APP_COUNT", updatePackAppCount);
        // notifyId is the pack's index in newPackAppList, which later becomes the offset of the
        // notification id.
        data.put("KEY_NOTIFY_ID", notifyId);
        data.put("KEY_NEW_PACK_APP_LIST", newPackAppList);
        data.isSilentMode = true;  // サイレントモードだと伝える
        data.isBgDomain = true;
        data.put("fromBg", true);

        // ロジック開始
        mLogicManager.interruptStart(LogicType.GET_PAC_APP_LIST, getPackAppListCallback, data);
        mLogicManager.startQueue();
    }

    /**
     * 新しいパック情報に対する通知を行う
     * @param packId
     * @param packMontlyAccountFlg
     * @param packName
     * @param updatePackAppCount
     * @param notifyId
     */
    private void viewUpdateNewPack(String packId, String packMontlyAccountFlg, String packName, int updatePackAppCount, int notifyId) {
        // 通知
        if (updatePackAppCount > 0) {
            notifyUpdateNewPackApp(packId, packMontlyAccountFlg, packName, updatePackAppCount, notifyId);
        }
    }


    /**
     * 新しいパックアプリのアップデートがある事をNotificationBarに通知する
     *
     * @param packId
     * バージョンアップのあるノードのID
     * @param packName
     * バージョンアップのあるノードの名前
     * @param updatePackAppCount
     * バージョンアップがあるアプリケーション数
     */
    private void notifyUpdateNewPackApp(String packId, String packMontlyAccountFlg, String packName, int updatePackAppCount, int notificationKey) {
        // Cancelling the same id first removes any earlier notice for this pack position before
        // the new one is posted.
        mNotificationManager.cancel(notificationKey + ID_CHECK_NEW_PACK);

        // タイトル, 本文作成
        String tickerText = String.format(mNotificationTickerTemplate, packName, updatePackAppCount);
        String title = String.format(mNotificationTitle, packName);
        String text = String.format(mNotificationTextTemplate, updatePackAppCount);

        // The link passes packId and the monthly account flag as query parameters to whatever
        // activity handles this scheme.
        Uri uri = Uri.parse("auonemkt://packlist?"+
                "packId" + "=" + packId+"&"+
                "packMontlyAccountFlg" +"="+ packMontlyAccountFlg);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared, but PendingIntent matching compares the intent data. A
        // different packId or flag therefore yields a separate PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // 通知
        Notification notification = new Notification();
        // 共通情報
        notification.tickerText = tickerText;
        // The badge number is set only below Android N (API 24).
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT){
            notification.number = updatePackAppCount;
        }
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // 通知情報
        notification = NotificationBuilderUtilWrapper.createNotificationInfo(mContext, title, text, pendingIntent,
                notification, R.drawable.market_icon_notify, null);

        // Uses the same id as the cancel above. For example, index 0 posts as 1000.
        mNotificationManager.notify(notificationKey + ID_CHECK_NEW_PACK, notification);
    }

    /**
     * パックアプリアラームキャンセル
     *
     */
    public static final void cancelAlarm(Context context) {
        // cancel removes an alarm only if its PendingIntent matches this one, which is built from
        // this component and the pack-app action.
        Intent intent = new Intent(context, CheckNewPackAppReceiver.class);
        intent.setAction(KDDI_ACTION_CHECK_UPDATE_PACK_APP);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
