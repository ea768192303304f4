/*
 * Runs the settings screens, the bad report form, self-update and membership flows end to end
 * under Robolectric, reaching them by deep links through Start.run and Start.follow, which return
 * a Start.End once a given screen or dialog condition holds. Tests tap views or answer dialogs
 * through Steps, then check what was saved (SaveData, AutoUpdateSetting, KPreferenceUtil), the
 * intents that were started and the requests MarketServer recorded. CoreTelegrams.marketVersion
 * and MarketServer.member are static switches that change the server's answers; resetStandIn
 * restores them after every test so that one test's values do not leak into the next. The static
 * helpers page, text and fromDetail hold the view lookups shared by the tests.
 */
package com.lanretix.market.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanretix.market.R;
import com.lanretix.market.Start;
import com.lanretix.market.Steps;
import com.lanretix.market.activity.ActivityAgreement;
import com.lanretix.market.activity.ActivityBadReport;
import com.lanretix.market.activity.ActivityCoolingoff;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityHelp;
import com.lanretix.market.activity.ActivityPreference;
import com.lanretix.market.activity.ActivitySelfVersionUp;
import com.lanretix.market.data.AutoUpdateSetting;
import com.lanretix.market.data.SaveData;
import com.lanretix.market.service.CheckMarketUpdateInfo;
import com.lanretix.market.service.MarketUpdateService;
import com.lanretix.market.util.KPreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.CoreTelegrams;
import stubs.MarketServer;
import stubs.SettingsTelegrams;

/** The settings part's jobs, each from the start command's run or the alarm that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Used for stored settings, package info and the record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIn() {
        // null and false are the values every test expects to start from.
        CoreTelegrams.marketVersion = null;
        MarketServer.member = false;
    }

    @Test
    public void settingsShowTheLoginIdStoreTheChoicesAndCheckTheVersion() throws Throwable {
        // Logging in first is what makes the settings screen show the login ID, and the run waits
        // until that text is taro.lanretix.
        Steps.logInThroughSettingMenu();
        Start.End end = Start.run("auonemkt://mktapp_setting",
                e -> e.activity instanceof ActivityPreference && text(e.activity, R.id.preference_auone_id).equals("taro.lanretix"));
        Activity pref = end.activity;
        assertEquals("ID settings", text(pref, R.id.preference_change_id_button));

        // Each checkbox click is written through at once: SaveData read from the file straight
        // after already has both flags at 1.
        pref.findViewById(R.id.preference_packApp_search_checkbox).performClick();
        pref.findViewById(R.id.preference_download_confirmation_checkbox).performClick();
        SaveData stored = SaveData.readSaveDataFromFile(app);
        assertEquals(1, stored.packapplicationAddSet);
        assertEquals(1, stored.downloadConfirmation);

        // A click before the listener is attached would do nothing, so the test waits for it.
        Start.await(() -> pref.findViewById(R.id.preference_auto_update).hasOnClickListeners());
        pref.findViewById(R.id.preference_auto_update).performClick();
        AlertDialog picker = (AlertDialog) Start.await(() -> Steps.shown("Automatic updates"));
        ((ListView) picker.findViewById(R.id.auto_update_setting_radio)).setItemChecked(
                AutoUpdateSetting.convertFileSettingToRadioPosition(AutoUpdateSetting.AUTO_UPDATE_OFF), true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button before the setting and the label are read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoUpdateSetting.AUTO_UPDATE_OFF, AutoUpdateSetting.load(app));
        assertEquals("Off", text(pref, R.id.preference_auto_update_disp_text));
        // With automatic updates off, the install setting item is hidden.
        assertEquals(View.GONE, pref.findViewById(R.id.preference_item_install_setting).getVisibility());

        // With marketVersion at 7.1.0 the version item offers 7.1.0, and answering yes starts
        // ActivitySelfVersionUp with the version and the market APK address.
        CoreTelegrams.marketVersion = "7.1.0";
        pref.findViewById(R.id.preference_market_version).performClick();
        Steps.answer("Version 7.1.0", DialogInterface.BUTTON_POSITIVE);
        // Robolectric records started activities; this takes the next one from that record.
        Intent selfUpdate = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySelfVersionUp.class.getName(), selfUpdate.getComponent().getClassName());
        assertEquals("7.1.0", selfUpdate.getStringExtra(ActivitySelfVersionUp.PARAM_VERSION));
        assertEquals(MarketServer.BASE + "apk/market", selfUpdate.getStringExtra(ActivitySelfVersionUp.PARAM_URL));
    }

    @Test
    public void helpAgreementAndCoolingOffPagesLoadTheStandInsAddresses() throws Exception {
        // The help button sits in the screen footer; follow waits until the help screen's web view
        // has loaded an address.
        Start.End end = Start.run("auonemkt://mktapp_setting", e -> e.activity instanceof ActivityPreference);
        end.activity.findViewById(R.id.footer_help_button).performClick();
        end = Start.follow(end, e -> e.activity instanceof ActivityHelp && page(e.activity) != null);
        assertEquals(MarketServer.BASE + "web/help.html", page(end.activity));

        // Both pages are opened from application 1000000000002's detail screen, and each address
        // carries that ID.
        end = fromDetail(R.id.detail_agreement, ActivityAgreement.class);
        assertEquals(MarketServer.BASE + "web/terms_1000000000002.html", page(end.activity));
        end = fromDetail(R.id.detail_about_coolingoff, ActivityCoolingoff.class);
        assertEquals(MarketServer.BASE + "web/coolingoff_1000000000002.html", page(end.activity));
    }

    @Test
    public void badReportFromTheDetailScreenIsConfirmedThenSent() throws Exception {
        // Logging in makes the bad report item visible on the detail screen.
        Steps.logInThroughSettingMenu();
        Start.End end = Start.run("auonemkt://details?id=1000000000002",
                e -> e.activity instanceof ActivityDetail && e.activity.findViewById(R.id.detail_bad_report).isShown());
        end.activity.findViewById(R.id.detail_bad_report).performClick();
        Activity report = Start.follow(end, e -> e.activity instanceof ActivityBadReport).activity;
        View confirm = report.findViewById(R.id.badreport_button);
        RadioGroup reasons = report.findViewById(R.id.badreport_radio_group);

        ((RadioButton) reasons.getChildAt(2)).setChecked(true);
        assertFalse(confirm.isEnabled());
        ((EditText) report.findViewById(R.id.badreport_detail)).setText("It stops at the start screen.");
        assertTrue(confirm.isEnabled());
        // Yesterday is used because a future date is refused (see the next test).
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        ((DatePicker) report.findViewById(R.id.bad_report_datepicker)).updateDate(
                yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
        confirm.performClick();
        assertTrue(report.findViewById(R.id.bad_report_confirm_view).isShown());
        // The preview shows the Japanese label of the third reason.
        assertEquals("アプリに不具合がある", text(report, R.id.badreport_confirm_id_preview));

        report.findViewById(R.id.badreport_send_button).performClick();
        Start.await(() -> report.findViewById(R.id.bad_report_complete_view).isShown());
        MarketServer.Request sent = MarketServer.lastRequests.get("SendBadReport");
        assertEquals("1000000000002", sent.param("application_id"));
        // The third reason goes out as report ID 93.
        assertEquals("93", sent.param("report_id"));
        assertEquals("It stops at the start screen.", sent.param("report_detail"));
        // Only the first eight characters of issue_date, the yyyyMMdd part, are compared; the time
        // after them is not checked.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(yesterday.getTime()), sent.param("issue_date").substring(0, 8));
    }

    @Test
    public void badReportRefusesAFutureDateAndShowsMonthsAsNumbers() {
        // The form is built straight from an Intent, without the detail screen or a login.
        Intent intent = new Intent(app, ActivityBadReport.class)
                .putExtra(ActivityBadReport.ID_APPLICATION, "1000000000002").putExtra(ActivityBadReport.PROVIDE_FORM, "1");
        DatePicker picker = Robolectric.buildActivity(ActivityBadReport.class, intent).setup().get()
                .findViewById(R.id.bad_report_datepicker);
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = (Calendar) today.clone();
        tomorrow.add(Calendar.DATE, 1);

        // Asking for tomorrow leaves the picker on today's day.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        assertEquals(today.get(Calendar.DATE), picker.getDayOfMonth());
        // The month spinner is found through the platform's own "month" ID.
        NumberPicker month = picker.findViewById(Resources.getSystem().getIdentifier("month", "id", "android"));
        // The shown text sits at value minus minValue in the displayed values; for April,
        // Calendar.MONTH is 3, so the expected text is "4".
        assertEquals(String.valueOf(today.get(Calendar.MONTH) + 1), month.getDisplayedValues()[month.getValue() - month.getMinValue()]);
    }

    @Test
    public void badReportWithALaterHourTodayConfirmsNoIssueDateAsItIsSent() {
        Intent intent = new Intent(app, ActivityBadReport.class)
                .putExtra(ActivityBadReport.ID_APPLICATION, "1000000000002").putExtra(ActivityBadReport.PROVIDE_FORM, "1");
        Activity report = Robolectric.buildActivity(ActivityBadReport.class, intent).setup().get();
        ((RadioButton) ((RadioGroup) report.findViewById(R.id.badreport_radio_group)).getChildAt(2)).setChecked(true);
        ((EditText) report.findViewById(R.id.badreport_detail)).setText("It stops at the start screen.");
        TimePicker time = report.findViewById(R.id.bad_report_timepicker);
        // 23:59 today lies later than the current time whenever the test is not run in that very
        // minute.
        time.setHour(23);
        time.setMinute(59);
        report.findViewById(R.id.badreport_button).performClick();
        // A time later than now gives the empty issue date text in the preview instead of a date.
        assertEquals(app.getString(R.string.badreport_confirm_issue_date_empty), text(report, R.id.badreport_confirm_issue_date_preview));
    }

    /** Opens Star Map's detail screen, taps the link and follows to the page screen that it opens. */
    static Start.End fromDetail(int link, Class<? extends Activity> screen) throws Exception {
        // Waits until the link is shown on the detail screen, taps it and follows until the wanted
        // screen class has loaded an address.
        Start.End detail = Start.run("auonemkt://details?id=1000000000002",
                e -> e.activity instanceof ActivityDetail && e.activity.findViewById(link).isShown());
        detail.activity.findViewById(link).performClick();
        return Start.follow(detail, e -> screen.isInstance(e.activity) && page(e.activity) != null);
    }

    @Test
    public void selfUpdateDownloadsTheNewMarketAndInstallsIt() throws Exception {
        // A newer market version makes the plain start offer the self-update dialog.
        CoreTelegrams.marketVersion = "7.1.0";
        // As on a device, the APK arrives after the screen is up (its installer gets ready on resume).
        CountDownLatch shown = new CountDownLatch(1);
        // The APK handler blocks on the latch for up to 10 seconds; the latch is released when
        // follow first sees ActivitySelfVersionUp, so the APK arrives after the screen is up. If
        // the wait runs out, await's false result is ignored and the APK is served anyway.
        MarketServer.register("market", request -> {
            shown.await(10, TimeUnit.SECONDS);
            return SettingsTelegrams.marketApk(request);
        });
        // An empty link is a plain start; it ends once a dialog is up.
        Start.End end = Start.run("", e -> e.dialog() != null);
        ((AlertDialog) end.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A longer limit of 20000 is given, and the flow counts as done when ActivitySelfVersionUp
        // is finishing.
        end = Start.follow(end, 20000, e -> {
            if (e.activity instanceof ActivitySelfVersionUp) {
                shown.countDown();
            }
            return e.activity instanceof ActivitySelfVersionUp && e.activity.isFinishing();
        });
        assertEquals("The market app is up to date.", text(end.activity, R.id.self_vu_status));
        // The installed versionName must now read 7.1.0.
        assertEquals("7.1.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
    }

    @Test
    public void marketUpdateServiceUpdatesTheMarketFromItsAlarm() throws Exception {
        // A plain start schedules the CheckMarketUpdateInfo alarm; the version is raised only
        // afterwards, so the update has to come from the alarm.
        Start.run("", e -> Steps.alarm(CheckMarketUpdateInfo.class) != null);
        CoreTelegrams.marketVersion = "7.1.0";
        // Fires the alarm by sending the intent saved in its PendingIntent.
        app.sendBroadcast(shadowOf(Steps.alarm(CheckMarketUpdateInfo.class).operation).getSavedIntent());
        // Waits until MarketUpdateService exists and has stopped itself.
        Start.await(() -> Start.service(MarketUpdateService.class) != null && shadowOf(Start.service(MarketUpdateService.class)).isStoppedBySelf());
        assertEquals("7.1.0", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
    }

    @Test
    public void joiningTheMembershipAsksForTheAgreementThenEndsUnpaid() throws Exception {
        Steps.logInThroughSettingMenu();
        Start.run("auonemkt://regist_aPass_member", e -> e.dialog() != null);
        Steps.answer(app.getString(R.string.dialog_registration_title), DialogInterface.BUTTON_POSITIVE);
        Steps.answer("Join the membership?", DialogInterface.BUTTON_POSITIVE);

        // The join request carries agreement=1, yet the flow ends with the payment message and no
        // membership.
        Start.await(() -> Steps.shown("The payment was not made."));
        assertEquals("1", MarketServer.lastRequests.get("ContractPremium").param("agreement"));
        assertFalse(MarketServer.member);
    }

    @Test
    public void leavingTheMembershipEndsIt() throws Exception {
        Steps.logInThroughSettingMenu();
        // Making the account a member first gives the leave flow something to cancel.
        MarketServer.member = true;
        Start.run("auonemkt://unsubscribe_aPass_member", e -> e.dialog() != null);
        Steps.answer("cancel your membership?", DialogInterface.BUTTON_POSITIVE);

        Start.await(() -> Steps.shown("Your membership has been cancelled."));
        assertFalse(MarketServer.member);
        // Leaving is sent to CancelContBu with mode 5.
        assertEquals("5", MarketServer.lastRequests.get("CancelContBu").param("mode"));
    }

    @Test
    public void selfUpdateCountsAsRunningUntilTheNewPackageReplacesTheOld() {
        // Status DOWNLOADING with a target version counts as running.
        KPreferenceUtil.setInt(app, ActivitySelfVersionUp.KEY_SELF_VERSIONUP_STATUS, ActivitySelfVersionUp.STATUS_DOWNLOADING);
        KPreferenceUtil.setString(app, ActivitySelfVersionUp.KEY_SELF_VERSIONUP_VERSION, "7.1.0");
        assertTrue(ActivitySelfVersionUp.updating(app));

        // The package-replaced broadcast, delivered once the main looper is idled, ends that
        // state.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ActivitySelfVersionUp.updating(app));
    }

    /** The address that the screen's web view loaded. */
    static String page(Activity activity) {
        // Takes the last child of web_group as the web view; getLastLoadedUrl is null until an
        // address is loaded, which is why the follow conditions test it against null.
        ViewGroup group = activity.findViewById(R.id.web_group);
        WebView web = (WebView) group.getChildAt(group.getChildCount() - 1);
        return shadowOf(web).getLastLoadedUrl();
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with that ID is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
