/*
 * Robolectric tests that drive the market app the way other apps do: a test broadcasts a request
 * carrying the caller's package and result-receiver class, waits until the app broadcasts an
 * answer back to that component, and then checks the extras of the answers in the order they were
 * sent. The helpers request, sent, sentStates and statuses build those requests and scan the
 * shadow application's list of sent broadcasts. That list keeps growing within a test, so counts
 * and orders include earlier answers to the same action. Tests steer the stub server through
 * static fields (purchased, downloaded, version values), which tearDown resets. Tests that need a
 * logged-in user call signedIn first, and both easy-setting tests share easySettingRun before
 * triggering the restore by the night alarm or by Wi-Fi.
 */
package com.lanretix.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.market.activity.ActivityShortcutAppList;
import com.lanretix.market.backupapp.download.BackupAppDownloadManager;
import com.lanretix.market.backupapp.stopdownload.BackupAppStopDownloadManager;
import com.lanretix.market.easysetting.DialogWiFiRecommendation;
import com.lanretix.market.easysetting.DownloadRestoreAppSelectionActivity;
import com.lanretix.market.easysetting.EasySettingNightTimeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.CooperationTelegrams;
import stubs.CoreTelegrams;
import stubs.MarketServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The cooperation jobs: other apps ask the market, by broadcast, for app lists and downloads. */
@RunWith(RobolectricTestRunner.class)
public class CooperationTest {

    /**
     * The return address put into every request; sent asserts that the first matching answer
     * targets exactly this package and class, so a reply aimed at another component fails the test
     * instead of being passed over.
     */
    private static final String CALLER = "org.sample.caller";
    private static final String CALLER_CLASS = "org.sample.caller.ResultReceiver";

    /**
     * Set in setUp after the new process is started, so it is the application of the current
     * test's process.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Called before getApplication so that the application read on the next line belongs to
        // the freshly started process.
        Start.newProcess(true);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetStandIn() {
        // These are static, so they outlive a test; a purchase or a version left set would change
        // the server's replies in every later test, for example a non-null marketVersion turns the
        // market version-up request into a download.
        MarketServer.purchased.clear();
        MarketServer.downloaded.clear();
        CoreTelegrams.marketVersion = null;
        CooperationTelegrams.initialSettingVersion = null;
    }

    /**
     * The user has opened the market once (the start command's run) and logged in on the login
     * screen that the market's setting menu opens.
     */
    private void signedIn() throws Exception {
        // The start is run with an empty URI and followed until its end reports a hand-off, and
        // only then is the login driven through the setting menu.
        Start.run("", end -> end.handedOff != null);
        Steps.logInThroughSettingMenu();
    }

    /** A request as another app sends it: the action, for this app, with the caller's return address. */
    private Intent request(String action) {
        // setPackage keeps delivery inside this app, and the two extras are the address the app
        // answers to; for example request("x") yields action x with KEY_PACKAGE set to CALLER and
        // KEY_CLASS_NAME set to CALLER_CLASS.
        return new Intent(action).setPackage(app.getPackageName())
                .putExtra("KEY_PACKAGE", CALLER).putExtra("KEY_CLASS_NAME", CALLER_CLASS);
    }

    /** The first broadcast with the action that the app sent the caller (to its return address). */
    private Intent sent(String action) {
        // Broadcasts are scanned in send order, so with several answers of one action only the
        // earliest is returned.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // The address is checked on the first match only, and a mismatch fails here rather
                // than moving on to a later broadcast.
                assertEquals(CALLER, intent.getComponent().getPackageName());
                assertEquals(CALLER_CLASS, intent.getComponent().getClassName());
                return intent;
            }
        }
        // Null when nothing with the action has been sent yet; awaitResult hands this method to
        // Start.await, which keeps running the app until a result appears.
        return null;
    }

    /** The int extra of every broadcast with the action that the app sent, in order. */
    private List<Integer> sentStates(String action, String key) {
        // Every matching broadcast counts, including answers to earlier requests in the same test,
        // so callers compare the list size with the total number of answers they expect.
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // A missing extra is recorded as -1 rather than skipped, so an answer without the
                // key still shows up in the count and fails the expected list.
                states.add(intent.getIntExtra(key, -1));
            }
        }
        return states;
    }

    /** Runs the app until it sends the caller a broadcast with the action. */
    private Intent awaitResult(String action) throws Exception {
        return Start.await(() -> sent(action));
    }

    @Test
    public void basicHomeGetsPackageInfo() throws Exception {
        // One installed and one unknown package; the answer's arrays are parallel to KEY_PACKAGES,
        // so the unknown package gets a null application ID and state "0" while the installed one
        // gets state "1". Here the states are strings, unlike the int states of the
        // initial-setting answers.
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
        // Exactly one receiver must match each request, which shows that the missing answers come
        // from the refusal and not from intents that reached no receiver.
        Intent download = request("com.lanretix.market.downloadcpapp").putExtra("KEY_APPLICATION_ID", new String[] {"1000000000001"});
        Intent stop = request("com.lanretix.market.stopdownloadcpapp");
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(download, 0).size());
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(stop, 0).size());
        app.sendBroadcast(download);
        app.sendBroadcast(stop);
        // One second of main-looper time lets both receivers run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The refusal must also start no service, since the backup services are what would
        // download.
        assertNull(shadowOf(app).getNextStartedService());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // String.valueOf turns a null action into "null", so contains cannot throw; every
            // result of these requests would have an action containing "cpapp.", such as
            // downloadcpapp.result or stopdownloadcpapp.finish.
            String action = String.valueOf(sent.getAction()); // an installer's result has none
            assertFalse(action, action.contains("cpapp."));
        }
    }

    @Test
    public void easySettingAppUpdatesThePresetAppsAndTheMarket() throws Exception {
        // Installed at version 1 so that the preset version-up has something older to replace; the
        // wait ends when the installed copy reaches version 12.
        Steps.install("org.sample.memopad", 1, null);
        app.sendBroadcast(request("com.lanretix.market.easysetting.presetversionup"));
        Start.await(() -> Steps.versionCode("org.sample.memopad") == 12);

        // A newer market is out: it is downloaded (3), then installed over this one (2).
        CoreTelegrams.marketVersion = "7.1.0";
        app.sendBroadcast(request("com.lanretix.market.easysetting.aumarketversionup"));
        String state = "com.lanretix.market.easysetting.aumarketversionup.state";
        // Two state broadcasts are awaited before their order is checked, then the running
        // package's versionName must equal the version set in marketVersion above.
        Start.await(() -> sentStates(state, "MARKET_APP_DOWNLOAD_STATE").size() == 2);
        assertEquals(Arrays.asList(3, 2), sentStates(state, "MARKET_APP_DOWNLOAD_STATE"));
        assertEquals("7.1.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
    }

    /**
     * Prefix of every initial-setting action; the answers append a suffix such as ".result",
     * ".state" or ".status" to the request's action.
     */
    private static final String INITIAL = "com.lanretix.market.auinitialsetting.";

    @Test
    public void initialSettingAppGetsListsContentsLayoutAndVersionAnswers() throws Exception {
        // Delivery type 1 with a referer gets state 0 and one package at version code 12.
        app.sendBroadcast(request(INITIAL + "downloadapplist").putExtra("KEY_DELIVERY_TYPE", 1).putExtra("KEY_REFERER", "init"));
        Intent list = awaitResult(INITIAL + "downloadapplist.result");
        assertEquals(0, list.getIntExtra("MARKET_GET_CP_APP_LIST_STATE", -1));
        assertArrayEquals(new String[] {"org.sample.memopad"}, list.getStringArrayExtra("MARKET_PACKAGE"));
        assertArrayEquals(new int[] {12}, list.getIntArrayExtra("MARKET_VERSION_CODE"));
        // With delivery type 9 the answer is state 2; because sentStates also counts the first
        // answer, the wait is for two and the list reads 0 then 2.
        app.sendBroadcast(request(INITIAL + "downloadapplist").putExtra("KEY_DELIVERY_TYPE", 9));
        Start.await(() -> sentStates(INITIAL + "downloadapplist.result", "MARKET_GET_CP_APP_LIST_STATE").size() == 2);
        assertEquals(Arrays.asList(0, 2), sentStates(INITIAL + "downloadapplist.result", "MARKET_GET_CP_APP_LIST_STATE"));

        // The consent answer for the Star Map ID carries that app's terms as
        // MARKET_USER_AGREEMENT.
        app.sendBroadcast(request(INITIAL + "cpappconsent").putExtra("KEY_APPLICATION_ID", "1000000000002"));
        Intent consent = awaitResult(INITIAL + "cpappconsent.result");
        assertEquals(0, consent.getIntExtra("MARKET_GET_CP_APP_CONSENT_RESULT", -1));
        assertEquals("Terms of use of Star Map", consent.getStringExtra("MARKET_USER_AGREEMENT"));

        // The answer's action is personalizedpattern.result, not a ".result" added to the
        // request's personalizedlayout action.
        app.sendBroadcast(request(INITIAL + "personalizedlayout").putExtra("KEY_LAYOUT_TYPE", 2));
        assertEquals("staging", awaitResult(INITIAL + "personalizedpattern.result").getStringExtra("MARKET_PERSONALIZED_LAYOUT"));

        // With no newer initial-setting app offered, one request yields a single state 1.
        app.sendBroadcast(request(INITIAL + "auinitialsettingversionup").putExtra("KEY_APP_VERSION_CODE", 1));
        assertEquals(1, awaitResult(INITIAL + "auinitialsettingversionup.state").getIntExtra("MARKET_INITIALSETTING_APP_DOWNLOAD_STATE", -1));
        // A newer initial-setting app is out: it is downloaded (2), then installed over the old one (4).
        Steps.install("com.lanretix.android.auinitialsetting", 1, null);
        // The first request's state 1 is still in the broadcast list, so three states mean this
        // second request sent two: 2 for the download and 4 for the install, after which version
        // code 5 is installed.
        CooperationTelegrams.initialSettingVersion = 5;
        app.sendBroadcast(request(INITIAL + "auinitialsettingversionup").putExtra("KEY_APP_VERSION_CODE", 1));
        String versionUp = INITIAL + "auinitialsettingversionup.state";
        Start.await(() -> sentStates(versionUp, "MARKET_INITIALSETTING_APP_DOWNLOAD_STATE").size() == 3);
        assertEquals(Arrays.asList(1, 2, 4), sentStates(versionUp, "MARKET_INITIALSETTING_APP_DOWNLOAD_STATE"));
        assertEquals(5, Steps.versionCode("com.lanretix.android.auinitialsetting"));

        // The initial-setting variant of the package query also answers KEY_DOWNLOAD_PROPRIETY,
        // one entry per requested package.
        app.sendBroadcast(request(INITIAL + "getpackageinfo").putExtra("KEY_PACKAGES", new String[] {"org.sample.starmap"}));
        Intent info = awaitResult(INITIAL + "getpackageinfo.result");
        assertArrayEquals(new String[] {"1000000000002"}, info.getStringArrayExtra("KEY_APPLICATION_ID"));
        assertArrayEquals(new String[] {"0"}, info.getStringArrayExtra("KEY_DOWNLOAD_PROPRIETY"));
    }

    @Test
    public void initialSettingAppIsToldToUpdateWhenTheVersionCheckAsksForIt() throws Exception {
        // Only the next CheckVersion reply is the error with code 530, and the list request then
        // answers state 1 instead of 0.
        MarketServer.replyNext("CheckVersion", MarketServer.error(530, "version"));
        app.sendBroadcast(request(INITIAL + "downloadapplist").putExtra("KEY_DELIVERY_TYPE", 1));
        assertEquals(1, awaitResult(INITIAL + "downloadapplist.result").getIntExtra("MARKET_GET_CP_APP_LIST_STATE", -1));
    }

    /** The statuses of an initial-setting download that the app reported to the caller, in order. */
    private List<Integer> statuses(String applicationId) {
        // Filters on both action and MARKET_APPLICATION_ID, since several downloads report on the
        // same action; a missing state is recorded as -1.
        List<Integer> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((INITIAL + "downloadcpapp.status").equals(sent.getAction())
                    && applicationId.equals(sent.getStringExtra("MARKET_APPLICATION_ID"))) {
                states.add(sent.getIntExtra("MARKET_DOWNLOAD_CP_APP_STATE", -1));
            }
        }
        return states;
    }

    @Test
    public void initialSettingAppInstallsStopsAndUninstallsApps() throws Exception {
        // A 32-character value sent as KEY_GA with every download request in this test.
        String ga = "0123456789abcdef0123456789abcdef";
        // Download only (the secure action): the caller gets the APK as a content URI. This request
        // and the next leave out the optional referer, and each is answered.
        app.sendBroadcast(request(INITIAL + "downloadcpapp.secure").putExtra("KEY_APPLICATION_ID", "1000000000001")
                .putExtra("KEY_DELIVERY_TYPE", 1).putExtra("KEY_GA", ga));
        // Earlier secure status broadcasts for the same app are passed over; the lambda returns
        // null until an answer with state 7 appears, and that answer carries the APK's URI.
        Intent downloaded = Start.await(() -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((INITIAL + "downloadcpapp.secure.status").equals(sent.getAction()) && sent.getIntExtra("MARKET_DOWNLOAD_CP_APP_STATE", -1) == 7) {
                    return sent;
                }
            }
            return null;
        });
        // The URI comes as a string extra; reading it through the content resolver and comparing
        // byte counts with the stub's APK file shows that the caller can read the whole file.
        Uri apk = Uri.parse(downloaded.getStringExtra("MARKET_DL_APPLICATION_URI"));
        assertEquals(MarketServer.apk(MarketServer.find("1000000000001", null)).length(),
                app.getContentResolver().openInputStream(apk).readAllBytes().length);

        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000001")
                .putExtra("KEY_DELIVERY_TYPE", 1).putExtra("KEY_GA", ga));
        // Three statuses for the plain download, 0 then 4 then 5, after which the package is at
        // version code 12.
        Start.await(() -> statuses("1000000000001").size() == 3);
        assertEquals(Arrays.asList(0, 4, 5), statuses("1000000000001"));
        assertEquals(12, Steps.versionCode("org.sample.memopad"));

        // A stop while one download runs and another waits: the waiting one is reported stopped.
        // Star Map was bought, so its download runs (unbought, the server refuses it at once and
        // the waiting one moves up); the caller stops once it has been told that it started.
        MarketServer.purchased.add("1000000000002");
        // Both requests use delivery type 2 and a referer; the second is queued behind the first.
        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000002")
                .putExtra("KEY_DELIVERY_TYPE", 2).putExtra("KEY_GA", ga).putExtra("KEY_REFERER", "init"));
        app.sendBroadcast(request(INITIAL + "downloadcpapp").putExtra("KEY_APPLICATION_ID", "1000000000003")
                .putExtra("KEY_DELIVERY_TYPE", 2).putExtra("KEY_GA", ga).putExtra("KEY_REFERER", "init"));
        // The stop is sent only once the running download has reported 0, so it arrives while
        // 1000000000002 runs and 1000000000003 waits.
        Start.await(() -> statuses("1000000000002").contains(0));
        app.sendBroadcast(request(INITIAL + "stopdownloadcpapp").putExtra("KEY_STOP_DOWNLOAD_TYPE", 2));
        // The waiting download had already reported 0 when it was queued, so its list reads 0 then
        // 2.
        Start.await(() -> statuses("1000000000003").size() == 2);
        assertEquals(Arrays.asList(0, 2), statuses("1000000000003"));
        // Star Map's download ends too: stopped, or installed if it was already downloaded.
        Start.await(() -> statuses("1000000000002").contains(2) || statuses("1000000000002").contains(5));

        // Uninstall reports 1 then 2, and the package must then be gone from the installed list.
        app.sendBroadcast(request(INITIAL + "uninstallcpapp").putExtra("KEY_UNINSTALL_PACKAGE", "org.sample.memopad"));
        Start.await(() -> sentStates(INITIAL + "uninstallcpapp.state", "MARKET_APP_UNINSTALL_STATE").size() == 2);
        assertEquals(Arrays.asList(1, 2), sentStates(INITIAL + "uninstallcpapp.state", "MARKET_APP_UNINSTALL_STATE"));
        assertTrue(app.getPackageManager().getInstalledPackages(0).stream().noneMatch(p -> p.packageName.equals("org.sample.memopad")));
    }

    @Test
    public void backupAppsAreListedInBothModes() throws Exception {
        signedIn();
        // "bad" matches no app, and both answers leave it out: names in the first mode, IDs in the
        // second.
        String[] ids = {"1000000000001", "1000000000002", "bad"};
        app.sendBroadcast(request("com.lanretix.market.getcpapplist").putExtra("KEY_APPLICATION_ID", ids));
        Intent result = awaitResult("com.lanretix.market.getcpapplist.result");
        assertEquals("0", result.getStringExtra("MARKET_GET_CP_APP_LIST_STATE"));
        assertArrayEquals(new String[] {"Memo Pad", "Star Map"}, result.getStringArrayExtra("KEY_APPLICATION_NAME"));

        app.sendBroadcast(request("com.lanretix.market.auinitialsetting.getcpapplist").putExtra("KEY_APPLICATION_ID", ids));
        result = awaitResult("com.lanretix.market.auinitialsetting.getcpapplist.result");
        assertEquals("0", result.getStringExtra("MARKET_GET_CP_APP_LIST_STATE"));
        assertArrayEquals(new String[] {"1000000000001", "1000000000002"}, result.getStringArrayExtra("KEY_APPLICATION_ID"));
    }

    /**
     * Behind the signature check (which a rebuild cannot pass, see the test above): the
     * services that the backup receivers start, with the intents they build.
     */
    @Test
    public void backupRestoreReportsEachAppThenStops() throws Exception {
        // The receivers are skipped: the service intent is built by createIntent from a request
        // intent and the caller's address, and started directly.
        signedIn();
        Intent download = request("com.lanretix.market.downloadcpapp").putExtra("KEY_APPLICATION_ID", new String[] {"1000000000001", "1000000000002"});
        app.startService(BackupAppDownloadManager.createIntent(app, download, CALLER, CALLER_CLASS));
        // Waiting for the finish broadcast means the whole run has ended, so the earlier
        // downloadcpapp.result can be read with sent.
        Intent finish = awaitResult("com.lanretix.market.stopdownloadcpapp.finish");
        assertEquals("0", sent("com.lanretix.market.downloadcpapp.result").getStringExtra("MARKET_DOWNLOAD_CP_APP_STATE"));
        assertEquals(2, finish.getIntExtra("KEY_ALL_APPLICATION_COUNT", -1));
        // The free app is downloaded and installed (1); the paid app that was not bought fails (2).
        assertEquals(1, finish.getIntExtra("KEY_INSTALLED_APPLICATION_COUNT", -1));
        // The server's record of the download is awaited before the version check, so the install
        // has been reported first.
        Start.await(() -> MarketServer.downloaded.contains("1000000000001"));
        assertEquals(12, Steps.versionCode("org.sample.memopad"));
        // Statuses are collected as "ID:state" in send order, so the assertion also checks that
        // the apps are handled one after the other, each starting with 0.
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lanretix.market.downloadcpapp.status".equals(sent.getAction())) {
                states.add(sent.getStringExtra("KEY_APPLICATION_ID") + ":" + sent.getStringExtra("MARKET_DOWNLOAD_CP_APP_STATE"));
            }
        }
        assertEquals(Arrays.asList("1000000000001:0", "1000000000001:1", "1000000000002:0", "1000000000002:2"), states);

        // A copy of the stop request with the service class set as its target; the test only
        // checks that a stop result comes back.
        app.startService(new Intent(request("com.lanretix.market.stopdownloadcpapp")).setClass(app, BackupAppStopDownloadManager.class));
        awaitResult("com.lanretix.market.stopdownloadcpapp.result");
    }

    @Test
    public void initialSettingAppGetsThePersonalizedAnswersOfTheSignedInUser() throws Exception {
        signedIn();
        // Ranking type 2 with a referer; the IDs come back in ranking order, Star Map first, with
        // MARKET_RANKING_NO giving 1 and 2.
        app.sendBroadcast(request(INITIAL + "personalizedapplist").putExtra("KEY_RANKING_TYPE", 2).putExtra("KEY_REFERER", "init"));
        Intent ranking = awaitResult(INITIAL + "personalizedapplist.result");
        assertEquals(0, ranking.getIntExtra("MARKET_GET_PERSONALIZED_APP_LIST_STATE", -1));
        assertEquals("standard", ranking.getStringExtra("MARKET_APP_LIST_PLAN"));
        assertArrayEquals(new String[] {"1000000000002", "1000000000001"}, ranking.getStringArrayExtra("MARKET_APPLICATION_ID"));
        assertArrayEquals(new int[] {1, 2}, ranking.getIntArrayExtra("MARKET_RANKING_NO"));

        app.sendBroadcast(request(INITIAL + "personalizedusagestatus").putExtra("KEY_STAR_APES", true));
        Intent usage = awaitResult(INITIAL + "personalizedusagestatus.result");
        assertEquals(0, usage.getIntExtra("MARKET_GET_PERSONALIZED_USAGE_STATUS_STATE", -1));
        assertEquals(0, usage.getIntExtra("MARKET_AU_STAR_USEABLE_AU_ID_POINT", -1));
        // The point-number extra is left out of the answer entirely rather than sent with a
        // default value.
        assertFalse(usage.hasExtra("MARKET_AU_ELECTRIC_SUPPLY_POINT_NUMBER"));

        // The contents whose title holds the keyword; of the books, only those of the unlimited plan.
        app.sendBroadcast(request(INITIAL + "personalizedbookpasscontentslist").putExtra("KEY_KEYWORD", new String[] {"star"})
                .putExtra("KEY_UNLIMITED_FLG", true));
        Intent book = awaitResult(INITIAL + "personalizedbookpasscontentslist.result");
        assertEquals(0, book.getIntExtra("MARKET_GET_PERSONALIZED_BOOKPASS_STATE", -1));
        assertArrayEquals(new String[] {"Star Sailors of the North Sea"}, book.getStringArrayExtra("BOOKPASS_CONTENTS_NAME"));
        app.sendBroadcast(request(INITIAL + "personalizedvideopasscontentslist").putExtra("KEY_KEYWORD", new String[] {"star"})
                .putExtra("KEY_UNLIMITED_FLG", true));
        Intent video = awaitResult(INITIAL + "personalizedvideopasscontentslist.result");
        assertEquals(0, video.getIntExtra("MARKET_GET_PERSONALIZED_VIDEOPASS_STATE", -1));
        assertArrayEquals(new String[] {"Star Station Seven", "Starlight Cooking Class"}, video.getStringArrayExtra("VIDEOPASS_TITLE"));
        assertArrayEquals(new String[] {"Science fiction", "Cooking"}, video.getStringArrayExtra("VIDEOPASS_GENRE1"));
    }

    @Test
    public void shortcutAppListDownloadsTheTickedApps() throws Exception {
        signedIn();
        // More than two children means the header row plus at least two app rows have been laid
        // out.
        Start.End end = Start.run("auonemkt://shortcut_app_list",
                e -> e.activity instanceof ActivityShortcutAppList && ((ListView) e.activity.findViewById(R.id.app_list)).getChildCount() > 2);
        ListView list = end.activity.findViewById(R.id.app_list);
        // Child 0 is the header, so index 1 is the first app, Memo Pad.
        View memoPad = list.getChildAt(1);
        // A tap on the header above the apps opens no app's terms.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The condition never holds, so the screen is run for the whole 2000 before checking that
        // no dialog opened.
        Start.follow(end, 2000, e -> false);
        assertNull(end.dialog());
        assertEquals("Memo Pad", ((TextView) memoPad.findViewById(R.id.appitem_appname)).getText().toString());
        // Cleared so that the PostAppDownloadFg looked for below can only come from this tap.
        MarketServer.lastRequests.clear();
        memoPad.findViewById(R.id.install_check).performClick();
        end.activity.findViewById(R.id.downloadbtn_easysetting).performClick();

        Start.follow(end, e -> MarketServer.lastRequests.containsKey("PostAppDownloadFg"));
        MarketServer.Request download = MarketServer.lastRequests.get("PostAppDownloadFg");
        assertEquals("1000000000001", download.param("application_id"));
        // The referer must equal the app's string resource for this shortcut start, not a value
        // from the caller.
        assertEquals(app.getString(R.string.referer_id_instent_start), download.param("referer"));
        assertTrue(end.activity.isFinishing());
        // It is installed, and the app reports the download to the server.
        Start.follow(end, e -> MarketServer.downloaded.contains("1000000000001"));
        assertEquals(12, Steps.versionCode("org.sample.memopad"));
    }

    /** Ticks the first app of the list on the screen and presses a button. */
    private static void tickFirstAppAndPress(Activity screen, int button) {
        ((ListView) screen.findViewById(R.id.app_list)).getChildAt(1).findViewById(R.id.install_check).performClick();
        // Index 1 skips the header row, as in the shortcut test.
        screen.findViewById(button).performClick();
    }

    private static boolean listed(Start.End end, Class<? extends Activity> screen) {
        // More than one child means at least one app row is shown below the header.
        return screen.isInstance(end.activity) && ((ListView) end.activity.findViewById(R.id.app_list)).getChildCount() > 1;
    }

    /**
     * The easy-setting app's run for a signed-in user who bought Star Map before: the market
     * version-up request, then the restore screen (GetAppRestoreList) and the recommended apps,
     * one app ticked on each, then the Wi-Fi advice. Returns the download that it asked for.
     */
    private MarketServer.Request easySettingRun() throws Exception {
        // Star Map is recorded as bought so that the restore screen lists it.
        signedIn();
        MarketServer.purchased.add("1000000000002");
        app.sendBroadcast(request("com.lanretix.market.easysetting.aumarketversionup"));
        // The version-up request runs first and its state answer is awaited; marketVersion is null
        // after reset here.
        awaitResult("com.lanretix.market.easysetting.aumarketversionup.state");

        // The restore screen is built directly with an explicit intent and wrapped in a Start.End
        // with no dialog so that Start.follow can drive it.
        Activity restore = Robolectric.buildActivity(DownloadRestoreAppSelectionActivity.class,
                new Intent().setClassName(app, DownloadRestoreAppSelectionActivity.class.getName())).setup().get();
        Start.End end = Start.follow(new Start.End(restore, null), e -> listed(e, DownloadRestoreAppSelectionActivity.class));
        // findViewById returns the first app-name view, which must be the bought Star Map.
        assertEquals("Star Map", ((TextView) end.activity.findViewById(R.id.appitem_appname)).getText().toString());
        tickFirstAppAndPress(end.activity, R.id.nextbtn_easysetting);
        end = Start.follow(end, e -> listed(e, ActivityShortcutAppList.class));
        // Cleared before the second tick so that the PostAppDownloadFg read at the end belongs to
        // the recommended app.
        MarketServer.lastRequests.clear();
        tickFirstAppAndPress(end.activity, R.id.nextbtn_easysetting);
        end = Start.follow(end, e -> e.dialog() instanceof DialogWiFiRecommendation);
        end.dialog().findViewById(R.id.closebtn_wifi_recommend).performClick();
        // Waits for both the update-time request and the recommended app's download before taking
        // the request.
        Start.follow(end, e -> MarketServer.lastRequests.containsKey("GetMarketUpdateTime")
                && MarketServer.downloaded.contains("1000000000001"));
        MarketServer.Request download = MarketServer.lastRequests.get("PostAppDownloadFg");
        // Cleared again so callers see only the requests of the later restore, such as
        // PostAppDownloadBg.
        MarketServer.lastRequests.clear();
        return download;
    }

    @Test
    public void easySettingDownloadsTheRecommendedAppsThenRestoresAtNight() throws Exception {
        MarketServer.Request recommended = easySettingRun();
        assertEquals("1000000000001", recommended.param("application_id"));

        // The alarm set for the night receiver is awaited and its PendingIntent fired directly
        // instead of waiting for its time.
        Start.await(() -> Steps.alarm(EasySettingNightTimeReceiver.class)).operation.send();
        Start.await(() -> MarketServer.downloaded.contains("1000000000002"));
        // The restore goes through the background download request and installs Star Map at
        // version code 201.
        assertEquals("1000000000002", MarketServer.lastRequests.get("PostAppDownloadBg").param("application_id"));
        assertEquals(201, Steps.versionCode("org.sample.starmap"));
    }

    @Test
    public void easySettingRestoresWhenWifiComesOn() throws Exception {
        easySettingRun();
        // The active network is made to report a Wi-Fi transport before the broadcast, so any
        // check of the network made while handling the state change already sees Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The broadcast reports Wi-Fi as enabled, which starts the restore of Star Map as the
        // night alarm does in the test above.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Start.await(() -> MarketServer.downloaded.contains("1000000000002"));
        assertEquals("1000000000002", MarketServer.lastRequests.get("PostAppDownloadBg").param("application_id"));
        assertEquals(201, Steps.versionCode("org.sample.starmap"));
    }
}
