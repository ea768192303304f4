package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lanretix.market.data.ApplicationPackData;
import com.lanretix.market.data.AutoVersionUpInfo;
import com.lanretix.market.data.CpAppUpdateTimeManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.device.MarketAuthManager;
import com.lanretix.market.device.uniqueinfo.DeviceUniqueInfoUtil;
import com.lanretix.market.log.LogReceiver;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.service.ApkInstallManager;
import com.lanretix.market.service.CheckLifeLogNotificationReceiver;
import com.lanretix.market.service.CheckMarketUpdateInfo;
import com.lanretix.market.service.CheckNewPackAppReceiver;
import com.lanretix.market.service.CheckUpdateReceiver;
import com.lanretix.market.service.RestartActionReceiver;
import com.lanretix.market.service.SilentUpdateAppService;
import com.lanretix.market.service.UninstallationService;
import com.lanretix.market.startup.SetAlarmService;
import com.lanretix.market.util.AuthChecker;
import com.lanretix.market.util.KPreferenceUtil;
import com.lanretix.market.util.KSLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.CoreTelegrams;
import stubs.MarketServer;

/**
 * The background jobs, each started by the intent that its alarm or sender delivers, on a device
 * where the user has signed in before. The login library keeps its state in static singletons, so
 * these tests run in a Robolectric sandbox of their own (a distinct instrumentedPackages entry).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "isolated.background")
public class BackgroundTest {

    private Application app;

    @Before
    public void setUp() throws Throwable {
        // Each test is a new process.
        Start.newProcess(true);
        app = RuntimeEnvironment.getApplication();
        // An earlier start saved the device's unique info and the server's settings (CheckVersion:
        // the market's CP key), and the user logged in with the login library, and so to the market.
        DeviceUniqueInfoUtil.getDeviceUniqueInfo(app);
        KSLUtil.resetKSL(app);
        serverAnswer(LogicType.UPDATE);
        Steps.storedLogin(Steps.ID);
        MarketAuthManager marketAuth = new MarketAuthManager();
        marketAuth.initialize(app);
        Boolean[] signedIn = new Boolean[1];
        new AuthChecker().isAuthorized(app, marketAuth, (AuthChecker.AuthCallback) result -> signedIn[0] = result);
        Start.await(() -> signedIn[0] != null);
        assertTrue(signedIn[0]);
    }

    @After
    public void tearDown() throws Exception {
        consent("0");
        MarketServer.lastRequests.clear();
        MarketServer.purchased.clear();
        MarketServer.downloaded.clear();
        MarketServer.member = false;
        CoreTelegrams.memberStatus = null;
        ApkInstallManager.death();
    }

    /** Fires the alarm that the app armed for the receiver, as the system would. */
    private void fireAlarm(Class<?> receiver) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(Steps.alarm(receiver));
    }

    /** Whether the job has ended: the wake lock that its start took is released. */
    private boolean wakeLockReleased() {
        return !ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    /** The text of the notification shown with the title, or null. */
    private String notificationText(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    /** What the server answers to a telegram that the app sends in the background (a test's setting up). */
    private LogicParameter serverAnswer(LogicType type) throws Exception {
        LogicParameter[] answer = new LogicParameter[1];
        LogicManager manager = new LogicManager();
        manager.initialize(app);
        LogicParameter request = new LogicParameter();
        request.isSilentMode = true;
        manager.interruptStart(type, new LogicCallback() {
            public void taskEndCallback(LogicType t, LogicParameter result) {
                answer[0] = result;
            }

            public void taskCancelCallback(LogicType t, LogicParameter result) {
                throw new AssertionError(type + " failed");
            }
        }, request);
        manager.startQueue();
        Start.await(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void dailyCheckUpdatesTheSilentAppAndNotifiesTheOtherUpdate() throws Exception {
        // Memo Pad (downloaded, 11) may update silently; Star Map (bought, 200) waits for the user.
        Steps.install("org.sample.memopad", 11, null);
        Steps.install("org.sample.starmap", 200, null);
        MarketServer.downloaded.add("1000000000001");
        MarketServer.purchased.add("1000000000002");
        CheckUpdateReceiver.setAlarm(app, System.currentTimeMillis());

        // The first check learns the update windows and re-arms itself there (and the busy-time
        // Wi-Fi update, which may come first); the next daily check updates.
        fireAlarm(CheckUpdateReceiver.class);
        Start.await(this::wakeLockReleased);
        assertNull(Start.service(SilentUpdateAppService.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (CheckUpdateReceiver.KDDI_ACTION_CHECK_APPS_VERSION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        Start.await(this::wakeLockReleased);

        assertEquals(12, Steps.versionCode("org.sample.memopad"));
        assertEquals(200, Steps.versionCode("org.sample.starmap"));
        assertEquals("1 apps can be updated", notificationText("App updates"));
    }

    @Test
    public void dailyCheckAbroadWithWifiOnButJoinedToNoNetworkAsksTheServerNothing() throws Exception {
        // An earlier check at home saved the update windows; now the device roams abroad on
        // mobile data, its Wi-Fi switched on but joined to no network.
        CpAppUpdateTimeManager.getInstance().save(app, serverAnswer(LogicType.GET_MARKET_UPDATE_TIME));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        MarketServer.lastRequests.clear();
        CheckUpdateReceiver.setAlarm(app, System.currentTimeMillis());

        fireAlarm(CheckUpdateReceiver.class);
        Start.await(this::wakeLockReleased);
        assertTrue(MarketServer.lastRequests.keySet().toString(), MarketServer.lastRequests.isEmpty());
    }

    @Test
    public void autoUpdateAlarmDeliveredTwiceLetsTheDeviceSleepOnceChecked() throws Exception {
        CheckMarketUpdateInfo.setAlarm(app, System.currentTimeMillis(), 86400000);
        fireAlarm(CheckMarketUpdateInfo.class);
        fireAlarm(CheckMarketUpdateInfo.class);
        // Both checks have ended once nothing new has started for three seconds.
        Start.follow(new Start.End(null, null), 3000, null);
        assertTrue(MarketServer.lastRequests.containsKey("GetMarketUpdateTime"));
        assertTrue(wakeLockReleased());
    }

    @Test
    public void suspendedMembershipRemovesThePassAppThenChecksThePacks() throws Throwable {
        CoreTelegrams.memberStatus = "99";
        Steps.install("org.sample.recipebook", 31, MarketServer.find("1000000000003", null).get("certificate"));
        Steps.install("org.sample.memopad", 12, null);

        // As the silent update hands on to it, after the update check readied the installer.
        LogicManager logicManager = new LogicManager();
        logicManager.initialize(app);
        ApkInstallManager.getInstance().init(app, logicManager);
        app.startService(new Intent(app, UninstallationService.class).putExtra(UninstallationService.KEY_NEED_GET_BU_STATUS, true)
                .putExtra(UninstallationService.FROM_SILENT_UPDATE_FLAG, true));
        Start.await(() -> MarketServer.lastRequests.containsKey("GetNewPacApp"));

        assertEquals(-1, Steps.versionCode("org.sample.recipebook"));
        assertEquals(12, Steps.versionCode("org.sample.memopad"));
        assertEquals(Arrays.asList("1000000000003"), MarketServer.lastRequests.get("StartBuAppDelete").params("application_id[]"));
        assertEquals(Arrays.asList("1000000000003"), MarketServer.lastRequests.get("FinishBuAppDelete").params("application_id[]"));
    }

    @Test
    public void restartArmsEveryAlarmAgain() throws Exception {
        // An earlier start saved the update windows and the usage-log time; then the process ended
        // and the alarms went with it, all but the restarter's.
        LogicParameter windows = serverAnswer(LogicType.GET_MARKET_UPDATE_TIME);
        CpAppUpdateTimeManager.getInstance().save(app, windows);
        CpAppUpdateTimeManager.getInstance().saveMostPeak(app, windows);
        AutoVersionUpInfo.saveData(app, windows);
        serverAnswer(LogicType.GET_BU_CONTRACT_STATUS);
        ShadowAlarmManager.reset();
        RestartActionReceiver.setAlarm(app);

        fireAlarm(RestartActionReceiver.class);
        Start.await(() -> DataManager.getInstance().isInitialized());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Set<String> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            armed.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
        }
        assertEquals(new HashSet<>(Arrays.asList(".service.RestartActionReceiver null",
                ".service.CheckUpdateReceiver " + CheckUpdateReceiver.KDDI_ACTION_CHECK_APPS_VERSION,
                ".service.CheckUpdateReceiver " + CheckUpdateReceiver.KDDI_ACTION_APL_WIFI_UPDATE,
                ".service.CheckMarketUpdateInfo " + CheckMarketUpdateInfo.KDDI_ACTION_MARKET_AUTO_UPDATE,
                ".service.CheckLifeLogNotificationReceiver " + CheckLifeLogNotificationReceiver.KDDI_ACTION_CHECK_LIFE_LOG,
                ".log.LogReceiver null")), armed);
    }

    @Test
    public void alarmSetupStartedWithoutTheVersionAnswerStillArmsTheRestarterAndEnds() throws Exception {
        // Started with no CheckVersion values to hand on: an intent with no extras.
        app.startService(SetAlarmService.createIntent(app, null));
        Start.await(() -> Steps.alarm(RestartActionReceiver.class));
        assertTrue(shadowOf(Start.service(SetAlarmService.class)).isStoppedBySelf());
    }

    /** The user's answer to the usage-log consent, as the consent dialog sends it. */
    private static void consent(String flag) throws Exception {
        new URL(MarketServer.BASE + "api/SetAppLogAgreemnt?applog_flg=" + flag).openStream().close();
    }

    /** An app that the device reports used at the time. */
    private void used(String packageName, long lastTimeUsed) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(lastTimeUsed - 3600000).setLastTimeStamp(System.currentTimeMillis())
                        .setLastTimeUsed(lastTimeUsed).setTotalTimeInForeground(60000).build());
    }

    /** Runs the hourly usage check, then the daily log alarm that the user's status armed. */
    private File collectAndSendUsageLog() throws Exception {
        long now = System.currentTimeMillis();
        used("org.sample.memopad", now - 1000);
        used("org.sample.starmap", now - 3 * 3600000);
        // What the checks of yesterday recorded.
        File log = new File(app.getFilesDir(), app.getString(R.string.filename_lifelog));
        Files.write(log.toPath(), ("org.sample.recipebook " + day(now - 86400000) + "120000\n").getBytes());
        CheckLifeLogNotificationReceiver.setAlarm(app);
        fireAlarm(CheckLifeLogNotificationReceiver.class);
        shadowOf(Looper.getMainLooper()).idle();
        serverAnswer(LogicType.GET_BU_CONTRACT_STATUS);
        fireAlarm(LogReceiver.class);
        Start.await(this::wakeLockReleased);
        return log;
    }

    private static String day(long time) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }

    @Test
    public void usageIsRecordedHourlyAndSentDailyWithConsent() throws Exception {
        MarketServer.member = true;
        consent("1");
        File log = collectAndSendUsageLog();

        MarketServer.Request sent = MarketServer.lastRequests.get("PostAppUsingLog");
        assertEquals(Arrays.asList("org.sample.recipebook"), sent.params("package_name[]"));
        assertEquals(Arrays.asList(day(System.currentTimeMillis() - 86400000) + "120000"), sent.params("log_date[]"));
        // Today's use waits for tomorrow's sending.
        List<String> kept = Files.readAllLines(log.toPath());
        assertEquals(1, kept.size());
        assertTrue(kept.get(0), kept.get(0).startsWith("org.sample.memopad " + day(System.currentTimeMillis())));
    }

    @Test
    public void withoutConsentTheUsageLogIsDroppedUnsent() throws Exception {
        MarketServer.member = true;
        File log = collectAndSendUsageLog();

        assertTrue(MarketServer.lastRequests.containsKey("GetBuContractStatus"));
        assertFalse(MarketServer.lastRequests.containsKey("PostAppUsingLog"));
        assertFalse(log.exists());
    }

    @Test
    public void newAppOfAHeldPackIsNotified() throws Exception {
        // The user holds the Puzzle Pack; at the last check it had Puzzle Blocks alone.
        MarketServer.purchased.addAll(Arrays.asList("1000000000004", "1000000000005"));
        ApplicationPackData pack = new ApplicationPackData();
        pack.setPack_id("9000000000001");
        pack.setPack_name("Puzzle Pack");
        pack.setPackageNameList(Arrays.asList("org.sample.puzzleblocks"));
        KPreferenceUtil.savePackListByPreference(app, Arrays.asList(pack));

        app.sendBroadcast(new Intent(app, CheckNewPackAppReceiver.class).setAction(CheckNewPackAppReceiver.KDDI_ACTION_CHECK_UPDATE_PACK_APP)
                .putExtra(UninstallationService.FROM_SILENT_UPDATE_FLAG, true));
        // The pack is saved with its apps of now once the check has ended.
        Start.await(() -> KPreferenceUtil.getPackListByPreference(app).get(0).getPackageNameList().size() == 2);
        assertEquals("1 new apps have joined the pack", notificationText("New apps in Puzzle Pack"));
    }
}
