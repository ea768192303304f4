package com.lanretix.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.lanretix.market.service.ApkDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.RuntimeEnvironment;

import android.app.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The cooperation jobs: other apps ask the market, by broadcast, for app lists and downloads. */
@RunWith(RobolectricTestRunner.class)
public class CooperationTest {

    private static final String CALLER = "org.sample.caller";
    private static final String CALLER_CLASS = "org.sample.caller.ResultReceiver";

    Application app;

    @Before
    public void setUp() throws Exception {
        stubs.MarketServer.start();
        stubs.ast.ResourceServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0cafe");
        Intent bind = new Intent(app, ApkDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.setupService(ApkDownloadService.class).onBind(bind));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
    }

    /** Puts an app on the device, as if it came preinstalled. */
    void install(String packageName, int versionCode) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.versionCode = versionCode;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    int versionCode(String packageName) throws Exception {
        return app.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    /** A request as another app sends it: the action, for this app, with the caller's return address. */
    Intent request(String action) {
        return new Intent(action).setPackage(app.getPackageName())
                .putExtra("KEY_PACKAGE", CALLER).putExtra("KEY_CLASS_NAME", CALLER_CLASS);
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Runs the services that the app started, as the system would, reusing one still running. */
    void runServices() throws Exception {
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                services.put(name, running);
            }
            running.withIntent(start).startCommand(0, services.size());
        }
    }

    /** Runs the main looper until the app sends the caller a broadcast with the action. */
    Intent awaitResult(String action) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (action.equals(intent.getAction())) {
                    assertEquals(CALLER, intent.getComponent().getPackageName());
                    assertEquals(CALLER_CLASS, intent.getComponent().getClassName());
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void basicHomeGetsPackageInfo() throws Exception {
        app.sendBroadcast(request("com.lanretix.market.getpackageinfo").putExtra("KEY_REQUESTOR", "home")
                .putExtra("KEY_PACKAGES", new String[] {"org.sample.memopad", "org.sample.unknown"}));
        Intent result = awaitResult("com.lanretix.market.getpackageinfo.result");
        assertEquals("0", result.getStringExtra("MARKET_GET_PACKAGE_INFO_STATE"));
        assertEquals("home", result.getStringExtra("KEY_REQUESTOR"));
        assertArrayEquals(new String[] {"org.sample.memopad", "org.sample.unknown"}, result.getStringArrayExtra("KEY_PACKAGE"));
        assertArrayEquals(new String[] {"1000000000001", null}, result.getStringArrayExtra("KEY_APPLICATION_ID"));
        assertArrayEquals(new String[] {"1", "0"}, result.getStringArrayExtra("KEY_APP_STATE"));
    }

    @Test
    public void backupDownloadAndStopAreRefusedWithoutTheMarketSignature() throws Exception {
        Intent download = request("com.lanretix.market.downloadcpapp").putExtra("KEY_APPLICATION_ID", new String[] {"1000000000001"});
        Intent stop = request("com.lanretix.market.stopdownloadcpapp");
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(download, 0).size());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(stop, 0).size());
        app.sendBroadcast(download);
        app.sendBroadcast(stop);
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNull(shadowOf(app).getNextStartedService());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(sent.getAction(), sent.getAction().contains("cpapp."));
        }
    }

    @Test
    public void easySettingAppUpdatesThePresetAppsAndAsksForMarketVersionUp() throws Exception {
        install("org.sample.memopad", 1);
        app.sendBroadcast(request("com.lanretix.market.easysetting.presetversionup"));
        long end = System.currentTimeMillis() + 20000;
        while (versionCode("org.sample.memopad") != 12 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
        }
        assertEquals(12, versionCode("org.sample.memopad"));

        app.sendBroadcast(request("com.lanretix.market.easysetting.aumarketversionup"));
        Intent state = awaitResult("com.lanretix.market.easysetting.aumarketversionup.state");
        assertEquals(1, state.getIntExtra("MARKET_APP_DOWNLOAD_STATE", -1));
    }

    private static final String INITIAL = "com.lanretix.market.auinitialsetting.";

    @Test
    public void initialSettingAppGetsListsContentsLayoutAndVersionAnswers() throws Exception {
        app.sendBroadcast(request(INITIAL + "downloadapplist").putExtra("KEY_DELIVERY_TYPE", 1).putExtra("KEY_REFERER", "init"));
        Intent list = awaitResult(INITIAL + "downloadapplist.result");
        assertEquals(0, list.getIntExtra("MARKET_GET_CP_APP_LIST_STATE", -1));
        assertArrayEquals(new String[] {"org.sample.memopad"}, list.getStringArrayExtra("MARKET_PACKAGE"));
        assertArrayEquals(new int[] {12}, list.getIntArrayExtra("MARKET_VERSION_CODE"));

        app.sendBroadcast(request(INITIAL + "cpappconsent").putExtra("KEY_APPLICATION_ID", "1000000000002"));
        Intent consent = awaitResult(INITIAL + "cpappconsent.result");
        assertEquals(0, consent.getIntExtra("MARKET_GET_CP_APP_CONSENT_RESULT", -1));
        assertEquals("Terms of use of Star Map", consent.getStringExtra("MARKET_USER_AGREEMENT"));

        app.sendBroadcast(request(INITIAL + "personalizedlayout").putExtra("KEY_LAYOUT_TYPE", 2));
        assertEquals("staging", awaitResult(INITIAL + "personalizedpattern.result").getStringExtra("MARKET_PERSONALIZED_LAYOUT"));

        app.sendBroadcast(request(INITIAL + "auinitialsettingversionup").putExtra("KEY_APP_VERSION_CODE", 1));
        assertEquals(1, awaitResult(INITIAL + "auinitialsettingversionup.state").getIntExtra("MARKET_INITIALSETTING_APP_DOWNLOAD_STATE", -1));

        app.sendBroadcast(request(INITIAL + "getpackageinfo").putExtra("KEY_PACKAGES", new String[] {"org.sample.starmap"}));
        Intent info = awaitResult(INITIAL + "getpackageinfo.result");
        assertArrayEquals(new String[] {"1000000000002"}, info.getStringArrayExtra("KEY_APPLICATION_ID"));
        assertArrayEquals(new String[] {"0"}, info.getStringArrayExtra("KEY_DOWNLOAD_PROPRIETY"));
    }

    /** The statuses of a download that the app reported to the caller, in order. */
    private int[] statuses(String applicationId) {
        List<Integer> states = new java.util.ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((INITIAL + "downloadcpapp.status").equals(sent.getAction())
                    && applicationId.equals(sent.getStringExtra("MARKET_APPLICATION_ID"))) {
                states.add(sent.getIntExtra("MARKET_DOWNLOAD_CP_APP_STATE", -1));
            }
        }
        int[] array = new int[states.size()];
        for (int i = 0; i < array.length; i++) array[i] = states.get(i);
        return array;
    }

    @Test
    public void initialSettingAppInstallsStopsAndUninstallsApps() throws Exception {
        String ga = "0123456789abcdef0123456789abcdef";
        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000001")
                .putExtra("KEY_DELIVERY_TYPE", 1).putExtra("KEY_GA", ga).putExtra("KEY_REFERER", "init"));
        long end = System.currentTimeMillis() + 20000;
        while (statuses("1000000000001").length < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
        }
        assertArrayEquals(new int[] {0, 4, 5}, statuses("1000000000001"));
        assertEquals(12, versionCode("org.sample.memopad"));

        // A stop while one download runs and another waits: the waiting one is reported stopped.
        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000002")
                .putExtra("KEY_DELIVERY_TYPE", 2).putExtra("KEY_GA", ga).putExtra("KEY_REFERER", "init"));
        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000003")
                .putExtra("KEY_DELIVERY_TYPE", 2).putExtra("KEY_GA", ga).putExtra("KEY_REFERER", "init"));
        app.sendBroadcast(request(INITIAL + "stopdownloadcpapp").putExtra("KEY_STOP_DOWNLOAD_TYPE", 2));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        assertArrayEquals(new int[] {0, 2}, statuses("1000000000003"));

        app.sendBroadcast(request(INITIAL + "uninstallcpapp").putExtra("KEY_UNINSTALL_PACKAGE", "org.sample.memopad"));
        awaitResult(INITIAL + "uninstallcpapp.state");
        end = System.currentTimeMillis() + 20000;
        while (app.getPackageManager().getInstalledPackages(0).stream().anyMatch(p -> p.packageName.equals("org.sample.memopad"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        int last = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((INITIAL + "uninstallcpapp.state").equals(sent.getAction())) {
                last = sent.getIntExtra("MARKET_APP_UNINSTALL_STATE", -1);
            }
        }
        assertEquals(2, last);
    }
}
