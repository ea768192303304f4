package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityTopAndRecommends;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubs.MarketServer;
import stubs.ast.SignIn;

/**
 * The detail part's jobs from the start command's run: an app's details, downloading and
 * installing it, the purchase steps, the batch download link and cancelling a download.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /** The catalogue's free app, its paid app and its member-only app. */
    private static final String MEMO_PAD = "1000000000001";
    private static final String STAR_MAP = "1000000000002";
    private static final String RECIPE_BOOK = "1000000000003";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetEarlierRequests() {
        MarketServer.lastRequests.clear();
        MarketServer.downloaded.clear();
    }

    @Test
    public void detailByIdShowsTheAppWithItsImagesFromTheServer() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        String shown = texts(detail.getWindow().getDecorView());
        for (String text : new String[] {"Memo Pad", "Sample Works", "Free", "Download", "1.2.0",
                "Write short notes and keep them in lists.", "Storage", "Read and write the notes on the device."}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        assertNotNull(((ImageView) detail.findViewById(R.id.detail_icon)).getDrawable());
        LinearLayout screenshots = detail.findViewById(R.id.screenshot);
        assertNotNull(((ImageView) screenshots.getChildAt(0)).getDrawable());
    }

    @Test
    public void detailByPackageShowsThePriceAndAnUnknownIdClosesTheScreen() throws Exception {
        String shown = texts(detail("auonemkt://details?package=org.sample.starmap").getWindow().getDecorView());
        assertTrue(shown, shown.contains("Star Map") && shown.contains("300 yen (tax incl. 330 yen)"));

        Start.End end = start("auonemkt://details?id=1000000009999",
                e -> e.activity instanceof ActivityDetail && shown("The application was not found.") != null);
        answer("The application was not found.", DialogInterface.BUTTON_POSITIVE);
        await(() -> end.activity.isFinishing() ? true : null);
    }

    @Test
    public void freeAppIsDownloadedInstalledOpenedAndUninstalled() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        logInOnDownload(detail);
        download(detail);
        await(() -> installed("org.sample.memopad") ? true : null);
        await(() -> detail.findViewById(R.id.detail_uninstall).isShown() ? true : null);
        assertTrue(MarketServer.downloaded.contains(MEMO_PAD));

        detail.findViewById(R.id.detail_installed_action_button).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals("org.sample.memopad.Main", open.getComponent().getClassName());

        detail.findViewById(R.id.detail_uninstall).performClick();
        answer("Uninstall this app?", DialogInterface.BUTTON_POSITIVE);
        await(() -> !installed("org.sample.memopad") && detail.findViewById(R.id.detail_download_behind).isShown() ? true : null);
    }

    @Test
    public void paidAppGoesFromTheAgreementAndPasswordToTheWalletUnpaidAndMemberAppAsksToJoin() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + STAR_MAP);
        logInOnDownload(detail);
        detail.findViewById(R.id.right_pane).performClick();
        answer("Permissions", DialogInterface.BUTTON_POSITIVE);
        Dialog consent = await(() -> shown("Approximate location"));
        // The consent can be given once it has been read to its end.
        ((ListView) consent.findViewById(R.id.dlg_consent_listview)).scrollListBy(10000);
        answer("Approximate location", DialogInterface.BUTTON_POSITIVE);
        answer("Download this app?", DialogInterface.BUTTON_POSITIVE);
        answer("Star Map: 300 yen", DialogInterface.BUTTON_POSITIVE);

        View password = await(() -> detail.findViewById(R.id.pw_auth) != null && detail.findViewById(R.id.pw_auth).isShown()
                ? detail.findViewById(R.id.pw_auth) : null);
        String shown = texts(password);
        assertTrue(shown, shown.contains("Star Map") && shown.contains("300 yen (tax incl. 330 yen)") && shown.contains("Night Sky Labs"));
        ((TextView) detail.findViewById(R.id.pw_auth_password)).setText("Sakura2024");
        detail.findViewById(R.id.pw_auth_ok).performClick();
        await(() -> detail.findViewById(R.id.wallet_select_payment_layout).isShown() ? true : null);
        assertEquals("Sakura2024", MarketServer.lastRequests.get("PostAppDownloadFg").param("security_pass"));

        detail.findViewById(R.id.select_payment_button_next).performClick();
        answer("The payment was not made.", DialogInterface.BUTTON_POSITIVE);
        detail.findViewById(R.id.select_payment_button_cancel).performClick();
        await(() -> detail.findViewById(R.id.detail_download_behind).isShown() ? true : null);
        assertTrue(!installed("org.sample.starmap"));

        Activity member = detail("auonemkt://details?id=" + RECIPE_BOOK);
        member.findViewById(R.id.right_pane).performClick();
        assertNotNull(await(() -> shown("Not now")));
        assertEquals(STAR_MAP, MarketServer.lastRequests.get("PostAppDownloadFg").param("application_id"));
    }

    @Test
    public void batchLinkDownloadsAndInstallsTheKnownApps() throws Exception {
        logInOnDownload(detail("auonemkt://details?id=" + MEMO_PAD));
        Start.End end = start("auonemkt://download?id=" + MEMO_PAD + ",1000000009999",
                e -> shown("These apps will be downloaded.") != null);
        assertTrue(end.activity instanceof ActivityTopAndRecommends);
        assertTrue(texts(end.dialog().getWindow().getDecorView()).contains("Memo Pad"));
        answer("Memo Pad", DialogInterface.BUTTON_POSITIVE);
        Start.follow(end, 15000, e -> installed("org.sample.memopad") && shown("Installed") != null);
        assertTrue(installed("org.sample.memopad") && MarketServer.downloaded.contains(MEMO_PAD));
        answer("Installed", DialogInterface.BUTTON_NEGATIVE);
        await(() -> end.activity.isFinishing() ? true : null);
    }

    @Test
    public void cancelledDownloadIsResumedWithRangeAndInstalled() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        logInOnDownload(detail);
        CountDownLatch transfer = new CountDownLatch(1);
        MarketServer.holdNext(MEMO_PAD, transfer);
        download(detail);
        View cancel = detail.findViewById(R.id.detail_dl_cancel);
        await(() -> cancel.isShown() ? true : null);
        cancel.performClick();
        transfer.countDown();
        await(() -> detail.findViewById(R.id.detail_download_behind).isShown() ? true : null);
        assertTrue(!installed("org.sample.memopad"));

        download(detail);
        await(() -> installed("org.sample.memopad") ? true : null);
        assertTrue(MarketServer.lastRequests.get(MEMO_PAD).header("Range").startsWith("bytes=0-"));
    }

    private static Start.End start(String uri, Start.Until until) throws Exception {
        return Start.run(Start.intent(uri), true, 10000, until);
    }

    /** The detail screen of the link, once its icon and first screenshot (if any) have come. */
    private static Activity detail(String uri) throws Exception {
        return start(uri, e -> e.activity instanceof ActivityDetail
                && ((ImageView) e.activity.findViewById(R.id.detail_icon)).getDrawable() != null
                && !(((LinearLayout) e.activity.findViewById(R.id.screenshot)).getChildAt(0) instanceof ViewGroup)).activity;
    }

    /**
     * Taps Download without a login: the app opens the login screen, where the user logs in with
     * the stand-in's first account as the login pages do it, and comes back.
     */
    private static void logInOnDownload(Activity detail) throws Exception {
        detail.findViewById(R.id.right_pane).performClick();
        LoginActivity login = (LoginActivity) Start.follow(new Start.End(detail, null), 10000,
                e -> e.activity instanceof LoginActivity).activity;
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
        await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:onSaved(") ? true : null);
        request(page, "native://applicationContinue?callback=onContinue");
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the login screen brings the market back
        }
    }

    /** Taps Download and confirms the permissions and the download. */
    private static void download(Activity detail) throws Exception {
        detail.findViewById(R.id.right_pane).performClick();
        answer("Permissions", DialogInterface.BUTTON_POSITIVE);
        answer("Download this app?", DialogInterface.BUTTON_POSITIVE);
    }

    private boolean installed(String packageName) {
        return app.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    private static void request(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Presses a button of the dialog that shows the text, once it shows. */
    private static void answer(String text, int button) throws Exception {
        ((AlertDialog) await(() -> shown(text))).getButton(button).performClick();
    }

    /** The dialog on top if it is showing the text, else null. */
    private static Dialog shown(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text) ? dialog : null;
    }

    /** The texts of the visible views, one a line. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Runs the main looper until the value is there, for fifteen seconds at most. */
    private static <T> T await(Callable<T> value) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.call();
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }
}
