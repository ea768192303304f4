package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.market.activity.ActivityPermissionCheckForeground;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.activity.NoticeInfoActivity;
import com.lanretix.market.auth.ast.AstManager;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.service.CheckMarketNoticeReceiver;
import com.lanretix.market.service.RestartActionReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.CoreTelegrams;
import stubs.MarketServer;
import stubs.ast.SignIn;

/** The start part's jobs, each from the start command's run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIn() {
        CoreTelegrams.marketVersion = null;
        MarketServer.member = false;
    }

    private static Start.End start(String uri, Start.Until until) throws Exception {
        return Start.run(Start.intent(uri), true, 10000, until);
    }

    @Test
    @Config(instrumentedPackages = "isolated.launcher") // the login library's singletons stay its own
    public void launcherStartHandsTheTopPageToTheBrowserThenChecksTheAccountAndArmsTheAlarms() throws Exception {
        MarketServer.member = true;
        loggedIn();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Start.End end = start("", e -> e.handedOff != null && !alarms.getScheduledAlarms().isEmpty());

        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());
        assertTrue(end.activity.isFinishing());
        // Behind the browser: market auth, then the contract status (a member).
        assertEquals("1", DataManager.getInstance().getBuFlag());
        boolean restarter = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            restarter |= shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(RestartActionReceiver.class.getName());
        }
        assertTrue(restarter);
    }

    @Test
    public void missingPermissionsOpenThePermissionScreen() throws Exception {
        Start.End end = Start.run(Start.intent(""), false, 10000,
                e -> e.activity instanceof ActivityPermissionCheckForeground);
        assertTrue(end.activity instanceof ActivityPermissionCheckForeground);
    }

    @Test
    public void newerMarketVersionOffersTheUpdateThenSelfVersionUp() throws Exception {
        CoreTelegrams.marketVersion = "7.1.0";
        Start.End end = start("", showing("Version 7.1.0"));

        click((AlertDialog) end.dialog(), DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySelfVersionUp.class.getName(), next.getComponent().getClassName());
        assertEquals(MarketServer.BASE + "apk/market", next.getStringExtra("url"));
        assertEquals("7.1.0", next.getStringExtra("version"));
    }

    @Test
    public void declinedUpdateGoesOnToTheTopPageAndIsNotOfferedAgain() throws Exception {
        CoreTelegrams.marketVersion = "7.1.0";
        Start.End end = start("", showing("Version 7.1.0"));
        click((AlertDialog) end.dialog(), DialogInterface.BUTTON_NEGATIVE);
        end = Start.follow(end, 10000, e -> e.handedOff != null);
        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());

        end = start("", e -> e.handedOff != null || e.dialog() != null);
        assertNull(end.dialog());
        assertNotNull(end.handedOff);
    }

    @Test
    public void marketNoticesAreAnnouncedThenListedAndRead() throws Exception {
        MarketServer.start();
        CheckMarketNoticeReceiver.setAlarm(app, 1000);
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(alarm);
        awaitNotification(notifications);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Maintenance on Sunday", shadowOf(notification).getContentText());

        Start.End end = Start.run(shadowOf(notification.contentIntent).getSavedIntent(), true, 10000,
                e -> e.activity instanceof NoticeInfoActivity
                        && ((ListView) e.activity.findViewById(R.id.notice_list)).getCount() > 0);
        String shown = texts(end.activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Maintenance on Sunday") && shown.contains("New puzzle apps"));
        assertEquals(0, shadowOf(notifications).size());

        // Once read, the same notices announce nothing.
        app.sendBroadcast(alarm);
        awaitNotification(notifications);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    @Config(instrumentedPackages = "isolated.logsetting") // the login library's singletons stay its own
    public void logSettingLinkAsksForConsentAndSendsTheAnswer() throws Exception {
        MarketServer.member = true;
        loggedIn();
        // A member who has not seen the important notice gets it first.
        Start.End end = start("auonemkt://log_setting", showing(MarketServer.BASE + "web/important.html"));
        pageLoaded((AlertDialog) end.dialog());
        click((AlertDialog) end.dialog(), DialogInterface.BUTTON_POSITIVE);

        end = Start.follow(end, 10000, showing(MarketServer.BASE + "web/applog.html"));
        click((AlertDialog) end.dialog(), DialogInterface.BUTTON_POSITIVE);

        Start.follow(end, 10000, e -> e.activity.isFinishing());
        assertEquals("1", DataManager.getInstance().getAppLogFlag());
    }

    @Test
    public void userAgreementLinkShowsTheConsentDetails() throws Exception {
        Start.End end = start("auonemkt://user_agreement?id=1000000000002", e -> e.dialog() != null);
        String shown = texts(end.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Approximate location") && shown.contains("Night Sky Labs"));
    }

    @Test
    public void unknownHostGoesToTheBrowser() throws Exception {
        Start.End end = start("auonemkt://no_such_screen?x=1", e -> e.handedOff != null);
        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());
    }

    /** The user logs in with the stand-in's first account, on the login pages of the settings menu. */
    private void loggedIn() throws Exception {
        stubs.ast.ResourceServer.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AstManager.getInstance().init(app, "stub-consumer-key");
        AstManager.getInstance().showSettingMenu(caller, (description, code) -> { });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                await(() -> shadowOf(caller).getNextStartedActivity())).setup().get();
        WebView page = login.findViewById(com.lanretix.android.ast.R.id.astacore_webview_for_client);
        WebView core = login.findViewById(com.lanretix.android.ast.R.id.astacore_webview_for_core);
        request(page, "native://auIDLogin?id=taro.lanretix&pw=Sakura2024&captchaPW=&callback=onLogin");
        String twoStep = await(() -> {
            String url = shadowOf(core).getLastLoadedUrl();
            return url != null && url.startsWith(SignIn.BASE) ? url : null;
        });
        HttpURLConnection connection = (HttpURLConnection) new URL(twoStep).openConnection();
        connection.setInstanceFollowRedirects(false);
        request(core, connection.getHeaderField("Location"));
        await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onLogin(") ? true : null);
        request(page, "native://saveAuID?callback=onSaved");
        request(page, "native://applicationContinue?callback=onContinue");
        await(() -> AstManager.getInstance().isLogin() ? true : null);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the login screen brought the caller back
        }
    }

    private static void request(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Runs the main looper until the value is there, for ten seconds at most. */
    private static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.call();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Reached once the dialog shown last holds the text (or shows the page). */
    private static Start.Until showing(String text) {
        return e -> e.dialog() != null && texts(e.dialog().getWindow().getDecorView()).contains(text);
    }

    /** What the WebView reports when its page has loaded, which Robolectric never loads. */
    private static void pageLoaded(AlertDialog dialog) {
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
    }

    /** Runs the main looper until a notification is posted, or for five seconds. */
    private static void awaitNotification(NotificationManager notifications) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texts(View v) {
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof WebView) {
            out.append(((WebView) v).getUrl()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
