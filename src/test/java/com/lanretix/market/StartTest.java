package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanretix.market.activity.ActivityPermissionCheckForeground;
import com.lanretix.market.activity.ActivityPreference;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.activity.NoticeInfoActivity;
import com.lanretix.market.data.DataManager;
import com.lanretix.market.service.CheckMarketNoticeReceiver;
import com.lanretix.market.service.RestartActionReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.CoreTelegrams;
import stubs.MarketServer;

/** The start part's jobs, each from the start command's run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIn() {
        CoreTelegrams.marketVersion = null;
        MarketServer.member = false;
    }

    @Test
    @Config(instrumentedPackages = "isolated.launcher") // the login library's singletons stay its own
    public void launcherStartHandsTheTopPageToTheBrowserThenChecksTheAccountAndArmsTheAlarms() throws Exception {
        MarketServer.member = true;
        Steps.logInThroughSettingMenu();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Both conditions are needed because the account check and the alarm setup carry on after
        // the browser hand-off. Without an Until, follow would return at the first hand-off,
        // before the alarms exist.
        Start.End end = Start.run("", e -> e.handedOff != null && !alarms.getScheduledAlarms().isEmpty());

        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());
        assertTrue(end.activity.isFinishing());
        // Behind the browser: market auth, then the contract status (a member).
        assertEquals("1", DataManager.getInstance().getBuFlag());
        assertNotNull(Steps.alarm(RestartActionReceiver.class));
    }

    @Test
    public void missingPermissionsOpenThePermissionScreen() throws Exception {
        // Passing grant as false leaves the runtime permissions ungranted, so the start goes to
        // the permission screen instead of the top page.
        Start.End end = Start.run(Start.intent(""), false, 10000,
                e -> e.activity instanceof ActivityPermissionCheckForeground);
        assertTrue(end.activity instanceof ActivityPermissionCheckForeground);
    }

    @Test
    public void newerMarketVersionOffersTheUpdateThenSelfVersionUp() throws Exception {
        CoreTelegrams.marketVersion = "7.1.0";
        Start.run("", showing("Version 7.1.0"));

        Steps.answer("Version 7.1.0", DialogInterface.BUTTON_POSITIVE);

        // The activity start is read straight from the shadow and not passed to Start.follow,
        // because follow would take the intent off the queue and create the activity.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySelfVersionUp.class.getName(), next.getComponent().getClassName());
        assertEquals(MarketServer.BASE + "apk/market", next.getStringExtra("url"));
        assertEquals("7.1.0", next.getStringExtra("version"));
    }

    @Test
    public void declinedUpdateGoesOnToTheTopPageAndIsNotOfferedAgain() throws Exception {
        CoreTelegrams.marketVersion = "7.1.0";
        Start.End end = Start.run("", showing("Version 7.1.0"));
        Steps.answer("Version 7.1.0", DialogInterface.BUTTON_NEGATIVE);
        // After the update is declined, the same process goes on to the browser hand-off.
        end = Start.follow(end, e -> e.handedOff != null);
        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());

        // The run stops at either a dialog or a hand-off, so a repeated update offer would be
        // caught here before the browser start.
        end = Start.run("", e -> e.handedOff != null || e.dialog() != null);
        assertNull(end.dialog());
        assertNotNull(end.handedOff);
    }

    @Test
    public void marketNoticesAreAnnouncedThenListedAndRead() throws Exception {
        MarketServer.start();
        CheckMarketNoticeReceiver.setAlarm(app, 1000);
        // Robolectric does not fire scheduled alarms, so the alarm's saved intent is taken from
        // its PendingIntent and broadcast by hand below.
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(alarm);
        awaitNotification(notifications);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Maintenance on Sunday", shadowOf(notification).getContentText());

        // The notification's content intent is the start intent. The check waits for list rows
        // because the list fills after the activity is created.
        Start.End end = Start.run(shadowOf(notification.contentIntent).getSavedIntent(), true, 10000,
                e -> e.activity instanceof NoticeInfoActivity
                        && ((ListView) e.activity.findViewById(R.id.notice_list)).getCount() > 0);
        String shown = Steps.texts(end.activity.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Maintenance on Sunday") && shown.contains("New puzzle apps"));
        // Opening the notice list has removed the notification.
        assertEquals(0, shadowOf(notifications).size());

        // Once read, the same notices announce nothing.
        app.sendBroadcast(alarm);
        // When nothing is posted, this loop runs its full five seconds before the count is
        // checked.
        awaitNotification(notifications);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    @Config(instrumentedPackages = "isolated.logsetting") // the login library's singletons stay its own
    public void logSettingLinkAsksForConsentAndSendsTheAnswer() throws Exception {
        MarketServer.member = true;
        Steps.logInThroughSettingMenu();
        // A member who has not seen the important notice gets it first.
        Start.End end = Start.run("auonemkt://log_setting", showingPage(MarketServer.BASE + "web/important.html"));
        Steps.pageLoaded(end.dialog());
        Steps.answer(MarketServer.BASE + "web/important.html", DialogInterface.BUTTON_POSITIVE);

        end = Start.follow(end, showingPage(MarketServer.BASE + "web/applog.html"));
        Steps.pageLoaded(end.dialog());
        Steps.answer(MarketServer.BASE + "web/applog.html", DialogInterface.BUTTON_POSITIVE);

        // The activity finishing marks that the consent answer has been handled.
        Start.follow(end, e -> e.activity.isFinishing());
        assertEquals("1", DataManager.getInstance().getAppLogFlag());

        // Once shown and answered, a second link opens the consent page at once: no notice before it.
        end = Start.run("auonemkt://log_setting", showingPage(MarketServer.BASE + "web/applog.html"));
        assertEquals(MarketServer.BASE + "web/applog.html", Steps.page(end.dialog().getWindow().getDecorView()).getUrl());
        // Nor does the settings link, whose start asks for the consent, ask again.
        end = Start.run("auonemkt://mktapp_setting", e -> e.activity instanceof ActivityPreference);
        assertTrue(end.activity instanceof ActivityPreference);
    }

    @Test
    public void userAgreementLinkShowsTheConsentDetails() throws Exception {
        Start.End end = Start.run("auonemkt://user_agreement?id=1000000000002", e -> e.dialog() != null);
        String shown = Steps.texts(end.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Approximate location") && shown.contains("Night Sky Labs"));
    }

    @Test
    public void unknownHostGoesToTheBrowser() throws Exception {
        Start.End end = Start.run("auonemkt://no_such_screen?x=1", e -> e.handedOff != null);
        assertEquals(MarketServer.BASE + "web/top.html", end.handedOff.getDataString());
    }

    /** Reached once the dialog shown last holds the text. */
    private static Start.Until showing(String text) {
        // The check is met when Steps.shown returns a dialog for the text, not null.
        return e -> Steps.shown(text) != null;
    }

    /** Reached once the dialog shown last holds the page, loaded or not. */
    private static Start.Until showingPage(String url) {
        return e -> {
            Dialog dialog = Steps.shown("");
            WebView page = dialog == null ? null : Steps.page(dialog.getWindow().getDecorView());
            // The comparison is made against the WebView's current URL.
            return page != null && url.equals(page.getUrl());
        };
    }

    /** Runs the main looper until a notification is posted, or for five seconds. */
    private static void awaitNotification(NotificationManager notifications) throws InterruptedException {
        // 100 rounds with a 50 ms sleep each give the five-second limit. idle runs only the
        // messages that are already due and does not move the clock forward.
        for (int i = 0; i < 100 && shadowOf(notifications).size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
