/*
 * Debugging helpers for the market app. They copy databases, the lifelog and KSL data to a market
 * folder under the app's external files dir, and copy a log back in. Other helpers fire receivers
 * with explicit broadcasts, schedule alarms, and test tokens, logout, parallel init and a setting
 * screen. getMarketDebugDir and the shared copy routine carry every file transfer, and the three
 * token fields are the state changeAuOneTokenTest works on. onReceive returns at once while the
 * isDebuggable constant is false.
 */
package com.lanretix.market.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanretix.market.App;
import com.lanretix.market.R;
import com.lanretix.market.auth.ast.ActivityAstCore;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.data.KslFile;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.easysetting.EasySettingNightTimeReceiver;
import com.lanretix.market.log.LogReceiver;
import com.lanretix.market.service.CheckLifeLogNotificationReceiver;
import com.lanretix.market.service.CheckMarketUpdateInfo;
import com.lanretix.market.service.CheckUpdateReceiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DebugActionReceiver extends BroadcastReceiver {

    /**
     * !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
     * 必ずreleaseビルドのときはfalseにすること
     */
    private static final boolean isDebuggable = false;
    /**
     * The token fields start as null; within this class only changeAuOneTokenTest assigns one of
     * them, kslAuOneToken, from the value it reads back.
     */
    private String newAuOneToken = null;
    private String oldAuOneToken = null;
    private String kslAuOneToken = null;

    /**
     * Delivers a broadcast straight to CheckLifeLogNotificationReceiver by naming its class, with
     * the given action string attached; the next three helpers follow the same pattern with their
     * own targets and actions.
     */
    private void startDirectCheckLifeLogNotificationReceiver(Context context) {
        Intent intent = new Intent(context, CheckLifeLogNotificationReceiver.class);
        intent.setAction("kddi_action_check_life_log");
        context.sendBroadcast(intent);
    }

    private void startDirectCheckMarketUpdateInfo(Context context) {
        Intent intent = new Intent(context, CheckMarketUpdateInfo.class);
        intent.setAction("KDDI_ACTION_MARKET_AUTO_UPDATE");
        context.sendBroadcast(intent);
    }

    private void startDirectCheckUpdateReceiver(Context context) {
        Intent intent = new Intent(context, CheckUpdateReceiver.class);
        intent.setAction("kddi_action_check_apps_version");
        context.sendBroadcast(intent);
    }

    /**
     * Unlike the sibling helpers, no action is set here, so LogReceiver gets an intent whose
     * getAction() returns null.
     */
    private void startDirectLogReceiver(Context context) {
        Intent intent = new Intent(context, LogReceiver.class);
        context.sendBroadcast(intent);
    }

    private void startDirectEasySettingNightTimeReceiver(Context context) {
        Intent intent = new Intent(context, EasySettingNightTimeReceiver.class);
        intent.setAction("kddi_action_easy_setting_night_time");
        context.sendBroadcast(intent);
    }

    /**
     * Stops silently when storage is not mounted or the db folder can't be made, so nothing
     * signals a skipped export.
     */
    private void exportDb(Context context) {
        /** DB ファイルを外部ストレージにコピーをして ADBで取り出す */
        File extDir = getMarketDebugDir(context);
        if (extDir == null) {
            return;
        }
        File dbDir = new File(extDir, "db");

        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return;
            }
        }
        // Each database file is copied under its own name because copy receives a null name, and
        // an earlier copy with the same name is replaced.
        String[] dbList = context.databaseList();
        if (dbList != null) {
            for (String file : dbList) {
                File src = context.getDatabasePath(file);
                copy(src, dbDir, null);
            }
        }
    }

    /**
     * Copies the internal lifelog file, named by R.string.filename_lifelog, into market/log; a
     * missing source is skipped without error. The local named dbDir holds the log folder here.
     */
    private void exportLog(Context context) {
        // ライフログのファイルを外部にコピーをして ADBで取り出す
        File extDir = getMarketDebugDir(context);
        if (extDir == null) {
            return;
        }
        File dbDir = new File(extDir, "log");
        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return;
            }
        }
        File src = new File(context.getFilesDir(), context.getString(R.string.filename_lifelog));
        if (src.exists()) {
            copy(src, dbDir, null);
        }
    }

    /**
     * Writes two dumps to market/ksl: whatever a freshly built KSLUtil reads, saved under the name
     * from R.string.filename_ksldata, then market_license_auth.ksf from the app data dir, saved as
     * Ksl_Lisence.txt.
     */
    private void exportKsl(Context context) {
        KSLUtil kslUtil = new KSLUtil(context);
        exportKsl(context, kslUtil, context.getString(R.string.filename_ksldata));

        // market_license_auth.ksfも出力
        kslUtil = new KSLUtil(context);
        kslUtil.setFilePath(String.format("/data/data/%s/market_license_auth.ksf", context.getPackageName()));
        exportKsl(context, kslUtil, "Ksl_Lisence.txt");
    }

    /**
     * Reads the bytes with readAgain and decodes them with the platform default charset, then
     * writes the text as UTF-8 to market/ksl/fileName. A read failure or missing storage ends the
     * method before any file is touched.
     */
    private void exportKsl(Context context, KSLUtil kslUtil, String fileName) {
        String csl = null;
        try {
            byte[] data = kslUtil.readAgain();
            csl = new String(data);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        File extDir = getMarketDebugDir(context);
        if (extDir == null) {
            return;
        }

        File dbDir = new File(extDir, "ksl");
        if (!dbDir.exists()) {
            if (!dbDir.mkdirs()) {
                return;
            }
        }
        File dst = new File(dbDir, fileName);
        // The old dump is deleted first because the stream below opens in append mode; without
        // this the new text would follow the previous contents.
        if (dst.exists()) {
            dst.delete();
        }

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dst, true), "UTF-8"));
            bw.write(csl);
            // The close inside try and the one in finally can both run; closing an already closed
            // BufferedWriter does nothing, and the finally covers a write that throws.
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Copies src into dstDir under name, or under src's own name when name is null or empty; for
     * example copy(f, dir, null) with f ending in app.db writes dir/app.db. Errors are printed and
     * swallowed, so callers get no signal of failure.
     */
    private static void copy(File src, File dstDir, String name) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            if (TextUtils.isEmpty(name)) {
                name = src.getName();
            }
            File dstFile = new File(dstDir, name);
            // An existing target is replaced by a fresh empty file before the channel writes to
            // it.
            if (dstFile.exists()) {
                dstFile.delete();
                dstFile.createNewFile();
            }

            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dstFile).getChannel();
            // transferTo is asked for the whole source size, starting at offset 0, in one call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inChannel.close();
            outChannel.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally closes both channels again; this also closes the input channel when
            // opening the output stream throws, and a second close on a closed channel does
            // nothing.
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the market folder under the external files dir, creating it when needed. It returns
     * null when external storage is not mounted or mkdirs fails; every export and the import start
     * from this folder.
     */
    private static File getMarketDebugDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        File extDir = context.getExternalFilesDir(null);
        File dir = new File(extDir, "market");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Copies market/log_import/log.txt over the internal lifelog file. A missing folder or file
     * ends it quietly; the current lifelog is replaced because copy deletes the target first.
     */
    private static void importLog(Context context) {
        File dir = getMarketDebugDir(context);
        if (dir == null) {
            return;
        }

        File logImportDir = new File(dir, "log_import");
        if (!logImportDir.exists()) {
            return;
        }

        File logFile = new File(logImportDir, "log.txt");
        if (!logFile.exists()) {
            return;
        }

        File dstDir = new File(context.getFilesDir().getAbsolutePath());
        copy(logFile, dstDir, context.getString(R.string.filename_lifelog));
    }

    /**
     * Sets CheckUpdateReceiver's alarm for five seconds from now: current epoch milliseconds plus
     * 5000.
     */
    private static void startArarm(Context context) {
        CheckUpdateReceiver.setAlarm(context, new Date().getTime() + 5000L);
    }

    /**
     * Saves kslAuOneToken under KEY_LAST_AUONE_TOKEN_ into market.ksf in the app data dir and
     * reads the key back into the same field. It then passes all three token fields to DataManager
     * and logs what isChangedAuOneToken returns. An IOException from the save or read propagates
     * to the caller.
     */
    private  void changeAuOneTokenTest(Context context) throws IOException {
        File file = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
        Map<String, String> map = new HashMap<>();
        map.put("KEY_LAST_AUONE_TOKEN_", kslAuOneToken);
        KslFile.save(context, file, map);
        // Reading back gives DataManager the token as the file now holds it, rather than the
        // field's earlier value.
        kslAuOneToken = new KSLUtil(context).readToKsfHashMapSimple("KEY_LAST_AUONE_TOKEN_");
        DataManager.getInstance().setKslAuOneToken(kslAuOneToken);
        DataManager.getInstance().setAuOneToken(newAuOneToken);
        DataManager.getInstance().setOldAuOneToken(oldAuOneToken);
        KLog.d("DEBUG_ACTION_RECEIVER","return　" + DataManager.getInstance().isChangedAuOneToken(context));

    }

    public static final String TAG = DebugActionReceiver.class.getSimpleName();
    private static DebugActionReceiver mReceiver;

    /**
     * Action path strings whose names match helpers in this class, such as ACTION_EXPORT_DB and
     * exportDb.
     */
    public static String ACTION_EXPORT_DB = "/export_db";
    public static String ACTION_EXPORT_LOG = "/export_log";
    public static String ACTION_EXPORT_KSL = "/export_ksl";
    public static String ACTION_IMPORT_LOG = "/import_log";
    public static String ACTION_D_START_LOG_RECEIVER = "/d_start_LogReceiver";
    public static String ACTION_D_START_CHECK_LIFELOG_NOTIFICATION_RECEIVER = "/d_start_CheckLifeLogNotificationReceiver";
    public static String ACTION_D_START_CHECK_MARKET_UPDATE_INFO = "/d_start_CheckMarketUpdateInfo";
    public static String ACTION_D_START_CHECK_UPDATE_RECEIVER = "/d_start_CheckUpdateReceiver";
    public static String ACTION_D_START_EASY_SETTING_NIGHT_TIME_RECEIVER = "/d_start_EasySettingNightTimeReceiver";
    public static String ACTION_START_ARARM = "/start_ararm";
    public static String ACTION_GET_FILELIST = "/get_filelist";
    public static String ACTION_AU_ONE_TOKEN = "/au_one_token";
    public static String ACTION_EASY_LOGIN_IDPW = "/easy_login_idpw";
    public static String ACTION_SET_SEND_LOG = "/set_send_log";
    public static String ACTION_BREAK_KSL = "/break_ksl";
    public static final String ACTION_ACORE_PRARELL_INIT_TEST = "/acore_pararell_init_test";
    public static final String ACTION_ACORE_DEBUGL_SHOW_SETTING_MENU = "/action_acore_debugl_show_setting_menu";

    /**
     * A public no-argument constructor lets the system create the receiver from its class.
     */
    public DebugActionReceiver() {
        // NOP
    }

    /**
     * Returns immediately while isDebuggable is false, and no step follows the check, so a
     * delivered broadcast has no effect here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isDebuggable) {
            return;
        }
    }

    /**
     * Calls deleteDefaultFile on a fresh KSLUtil, then writes market.ksf in the app data dir.
     * FileWriter truncates the file, so it ends up holding only the line MARKET and a line
     * separator. Write errors are only printed.
     */
    private void createDummyKslFile(Context context) {
        // 空のKSLファイルを作成
        KLog.d(ACTION_BREAK_KSL, "空のKSLファイル作成");
        File file = new File(String.format("/data/data/%s/market.ksf", context.getPackageName()));
        KSLUtil kslUtil = new KSLUtil(context);
        kslUtil.deleteDefaultFile();

        try {
            file.createNewFile();
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.println("MARKET");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a repeating RTC_WAKEUP alarm for LogReceiver that first fires at the current time
     * and then every AlarmManager.INTERVAL_DAY.
     */
    private void setSendLog(Context context) {
        // ログを送信
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        int requestCode = 10670;
        // 1日ごとにアラームを繰り返し設定
        Intent intent = new Intent(context, LogReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, ApiDifferencesUtil.getPendingIntentFlag(0));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling a PendingIntent with the same request code 10670 and target first replaces
        // any earlier schedule instead of adding a second one.
        am.cancel(pendingIntent);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Walks the folder depth-first and calls execute, which logs the path, on each entry, on a
     * directory before its contents. Order within one folder is whatever listFiles returns. A null
     * listing, which comes from a non-directory or an I/O error, ends that branch.
     */
    public void readFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Skips entries that vanished between listing and visiting; entries that are neither
            // file nor directory are skipped too.
            if (!file.exists()) {
                continue;
            }
            if (file.isDirectory()) {
                execute(file);
                readFolder(file);
            } else if (file.isFile()) {
                execute(file);
            }
        }
    }

    public void execute(File file) {
        KLog.d(TAG, file.getPath());
    }

    /**
     * Starts an activity for a VIEW intent with a custom-scheme URI; FLAG_ACTIVITY_NEW_TASK lets
     * the launch work from a context that is not an Activity.
     */
    private void startAuIdSetting() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("Control-auoneidSetting://application.start"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }

    private void aCoreLogout() {
        AstManager.getInstance().logout();
    }

    public static String ACTION_ACORE_LOGOUT = "/acore_logout";

    /**
     * Needs a calling thread that has a Looper, since a null looper makes the Handler constructor
     * throw. Each worker thread only posts to a handler on the caller's looper, so both acoreInit
     * calls run there one after the other, in the order the threads post.
     */
    private void aCorePararellInitTest(final Context context) {
        final Handler handler = new Handler(Looper.myLooper());
        final Handler handler2 = new Handler(Looper.myLooper());
        Thread thread01 = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        acoreInit(context);
                    }
                });
            }
        });
        thread01.start();

        Thread thread02 = new Thread(new Runnable() {
            @Override
            public void run() {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        acoreInit(context);
                    }
                });
            }
        });
        thread02.start();

    }

    /**
     * Builds and initializes a new MarketAuthManager, then asks AuthChecker for the authorization
     * state without a reload. The callback ignores its result, so only the effects of the check
     * itself remain.
     */
    private void acoreInit(Context context) {
        MarketAuthManager authManager = new MarketAuthManager();
        authManager.initialize(context);

        AuthChecker.AuthCallback callback = new AuthChecker.AuthCallback() {
            @Override
            public void onCheck(boolean isAuthorized) {

            }
        };

        /** 認証結果チェックの生成 */
        AuthChecker authChecker = new AuthChecker();
        authChecker.isAuthorizedWithoutReload(context, authManager, callback);
    }

    /**
     * Builds the intent with ActivityAstCore.createIntent, type KEY_TYPE_DEBUG_AST_SHOW_SETTING
     * and a null third argument, and starts it from the given context.
     */
    private void showSettingMenu(Context context) {
        Intent intent = ActivityAstCore.createIntent(context, "KEY_TYPE_DEBUG_AST_SHOW_SETTING", null);
        context.startActivity(intent);
    }

    public static void setReceiver(Context context) {
    }
}
