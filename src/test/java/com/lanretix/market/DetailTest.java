/*
 * Drives the app detail screen end to end under Robolectric. Each test opens a link with Start.run
 * and waits on a predicate over the activity or dialog it reaches. It then taps views and answers
 * dialogs, found by their text, through Steps. MarketServer serves the catalogue and records
 * requests and downloads, and the @Before step empties those records so each test sees only its
 * own traffic. The private helpers chain in a fixed order: detail() waits for the screen's images,
 * logInOnDownload() passes the login that the first Download tap leads to, and download() confirms
 * the dialogs before the transfer. An app counts as installed when the package manager has a
 * launch intent for it.
 */
package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityMain;
import com.lanretix.market.activity.ActivityTopAndRecommends;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DownloadRecommendsViewManager;
import com.lanretix.market.exception.CriticalException;
import com.lanretix.market.ui.FlickImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubs.MarketServer;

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

    /**
     * Robolectric's application, used for string resources and for the package manager in
     * installed().
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test: MarketServer's records are static, so without clearing them a
     * request or download from an earlier test could satisfy a later check such as
     * MarketServer.downloaded.contains(MEMO_PAD).
     */
    @Before
    public void forgetEarlierRequests() {
        MarketServer.lastRequests.clear();
        MarketServer.downloaded.clear();
    }

    @Test
    public void detailByIdShowsTheAppWithItsImagesFromTheServer() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        // Steps.texts gathers every text under the decor view into one string, so each check below
        // is a substring test, and a failure message carries everything that was shown.
        String shown = Steps.texts(detail.getWindow().getDecorView());
        for (String text : new String[] {"Memo Pad", "Sample Works", "Free", "Download", "1.2.0",
                "Write short notes and keep them in lists.", "Storage", "Read and write the notes on the device."}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        assertNotNull(((ImageView) detail.findViewById(R.id.detail_icon)).getDrawable());
        LinearLayout screenshots = detail.findViewById(R.id.screenshot);
        // detail() already waited until the strip's first child stopped being a ViewGroup, so here
        // it is an ImageView that must hold a drawable.
        assertNotNull(((ImageView) screenshots.getChildAt(0)).getDrawable());
    }

    @Test
    public void detailByPackageShowsThePriceAndAnUnknownIdClosesTheScreen() throws Exception {
        // A package name link reaches the same screen as an id link; the price line carries both
        // the price and the tax-inclusive amount.
        String shown = Steps.texts(detail("auonemkt://details?package=org.sample.starmap").getWindow().getDecorView());
        assertTrue(shown, shown.contains("Star Map") && shown.contains("300 yen (tax incl. 330 yen)"));

        // An id the catalogue lacks still opens ActivityDetail, which shows a not-found dialog;
        // the run stops once both hold.
        Start.End end = Start.run("auonemkt://details?id=1000000009999",
                e -> e.activity instanceof ActivityDetail && Steps.shown("The application was not found.") != null);
        Steps.answer("The application was not found.", DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog has to finish the activity; await polls for it.
        Start.await(() -> end.activity.isFinishing());
    }

    @Test
    public void freeAppIsDownloadedInstalledOpenedAndUninstalled() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        // The first Download tap only leads to the login, so the download itself needs the second
        // tap made in download().
        logInOnDownload(detail);
        download(detail);
        // Installation, the uninstall button and the server's download record may come in any
        // order, so each is awaited on its own.
        Start.await(() -> installed("org.sample.memopad"));
        Start.await(() -> detail.findViewById(R.id.detail_uninstall).isShown());
        Start.await(() -> MarketServer.downloaded.contains(MEMO_PAD));

        // With the app installed, this button opens it: the next started intent names the app's
        // main activity class.
        detail.findViewById(R.id.detail_installed_action_button).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals("org.sample.memopad.Main", open.getComponent().getClassName());

        detail.findViewById(R.id.detail_uninstall).performClick();
        Steps.answer("Uninstall this app?", DialogInterface.BUTTON_POSITIVE);
        // Uninstalling must both remove the launch intent and bring the download button back.
        Start.await(() -> !installed("org.sample.memopad") && detail.findViewById(R.id.detail_download_behind).isShown());
    }

    @Test
    public void paidAppGoesFromTheAgreementAndPasswordToTheWalletUnpaidAndMemberAppAsksToJoin() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + STAR_MAP);
        logInOnDownload(detail);
        // The tap is made here rather than through download(), because a paid app puts a consent
        // dialog between Permissions and the download confirmation.
        detail.findViewById(R.id.right_pane).performClick();
        Steps.answer("Permissions", DialogInterface.BUTTON_POSITIVE);
        Dialog consent = Start.await(() -> Steps.shown("Approximate location"));
        // The consent can be given once it has been read to its end.
        ((ListView) consent.findViewById(R.id.dlg_consent_listview)).scrollListBy(10000);
        Steps.answer("Approximate location", DialogInterface.BUTTON_POSITIVE);
        // After the download confirmation comes the price dialog, which names the app and its
        // price.
        Steps.answer("Download this app?", DialogInterface.BUTTON_POSITIVE);
        Steps.answer("Star Map: 300 yen", DialogInterface.BUTTON_POSITIVE);

        // The password view may be absent or hidden at first, so the await yields it only when it
        // is both present and shown.
        View password = Start.await(() -> detail.findViewById(R.id.pw_auth) != null && detail.findViewById(R.id.pw_auth).isShown()
                ? detail.findViewById(R.id.pw_auth) : null);
        String shown = Steps.texts(password);
        assertTrue(shown, shown.contains("Star Map") && shown.contains("300 yen (tax incl. 330 yen)") && shown.contains("Night Sky Labs"));
        ((TextView) detail.findViewById(R.id.pw_auth_password)).setText("Sakura2024");
        detail.findViewById(R.id.pw_auth_ok).performClick();
        Start.await(() -> detail.findViewById(R.id.wallet_select_payment_layout).isShown());
        // The typed password reaches the server as the security_pass parameter of the
        // PostAppDownloadFg request.
        assertEquals("Sakura2024", MarketServer.lastRequests.get("PostAppDownloadFg").param("security_pass"));

        // Next on the payment selector leads to the not-made error; after it is dismissed, Cancel
        // returns the screen to its download state without installing anything.
        detail.findViewById(R.id.select_payment_button_next).performClick();
        Steps.answer("The payment was not made.", DialogInterface.BUTTON_POSITIVE);
        detail.findViewById(R.id.select_payment_button_cancel).performClick();
        Start.await(() -> detail.findViewById(R.id.detail_download_behind).isShown());
        assertTrue(!installed("org.sample.starmap"));

        Activity member = detail("auonemkt://details?id=" + RECIPE_BOOK);
        member.findViewById(R.id.right_pane).performClick();
        // Declining the join sends no download request, so the last PostAppDownloadFg still
        // carries STAR_MAP's id.
        Steps.answer("Not now", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(STAR_MAP, MarketServer.lastRequests.get("PostAppDownloadFg").param("application_id"));

        // The membership's name in the member text links to the join, which the market's link handling opens.
        TextView join = member.findViewById(R.id.detail_buy_other);
        // The member text holds exactly one link span; clicking it passes the TextView as the
        // widget.
        assertEquals(1, join.getUrls().length);
        join.getUrls()[0].onClick(join);
        String title = app.getString(R.string.dialog_registration_title);
        // Follows on from the member screen, with no dialog, until the main screen shows the
        // registration dialog's title.
        Start.End main = Start.follow(new Start.End(member, null), e -> e.activity instanceof ActivityMain && Steps.shown(title) != null);
        assertTrue(main.activity instanceof ActivityMain && Steps.shown(title) != null);
    }

    @Test
    public void batchLinkDownloadsAndInstallsTheKnownApps() throws Exception {
        // Logs in through a detail screen first, so the batch link runs signed in.
        logInOnDownload(detail("auonemkt://details?id=" + MEMO_PAD));
        // The batch link lists one known and one unknown id; the run stops at the confirmation
        // dialog, and only Memo Pad is checked to appear in it.
        Start.End end = Start.run("auonemkt://download?id=" + MEMO_PAD + ",1000000009999",
                e -> Steps.shown("These apps will be downloaded.") != null);
        assertTrue(end.activity instanceof ActivityTopAndRecommends);
        assertTrue(Steps.texts(end.dialog().getWindow().getDecorView()).contains("Memo Pad"));
        Steps.answer("Memo Pad", DialogInterface.BUTTON_POSITIVE);
        Start.follow(end, 15000, e -> installed("org.sample.memopad") && Steps.shown("Installed") != null);
        Start.await(() -> installed("org.sample.memopad") && MarketServer.downloaded.contains(MEMO_PAD));
        // Dismissing the Installed dialog with its negative button has to close the batch screen.
        Steps.answer("Installed", DialogInterface.BUTTON_NEGATIVE);
        Start.await(() -> end.activity.isFinishing());
    }

    @Test
    public void recommendedAppsViewOfTheBatchLinksScreenSwitchesToLoadingAndError() throws Exception {
        logInOnDownload(detail("auonemkt://details?id=" + MEMO_PAD));
        Start.End end = Start.run("auonemkt://download?id=" + MEMO_PAD + ",1000000009999",
                e -> Steps.shown("These apps will be downloaded.") != null);
        // Built straight on the batch screen with null for its other two arguments; only its view
        // and switchView are exercised.
        DownloadRecommendsViewManager recommends = new DownloadRecommendsViewManager(end.activity, null, null);
        // The manager's root view is the private field view, read by reflection so its children
        // can be checked.
        Field field = DownloadRecommendsViewManager.class.getDeclaredField("view");
        field.setAccessible(true);
        View view = (View) field.get(recommends);
        recommends.switchView(1); // VIEW_TYPE_LOADING
        // Each switch shows one child and hides the one shown before: loading hides main, then
        // error hides loading.
        assertEquals(View.VISIBLE, view.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.main).getVisibility());
        recommends.switchView(2); // VIEW_TYPE_ERROR
        assertEquals(View.VISIBLE, view.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void generalErrorWithTheCallersParameterShowsItsException() throws Exception {
        // The detail screen is up before the error is raised; the dialog is then found by the
        // exception's message alone.
        detail("auonemkt://details?id=" + MEMO_PAD);
        // Passes null as the second argument and a fresh DialogParameter; the dialog text is
        // expected to be the exception's message.
        DialogManager.showGeneralError(new CriticalException("The notes could not be read."), null, new DialogParameter());
        assertNotNull(Steps.shown("The notes could not be read."));
    }

    @Test
    public void cancelledDownloadIsResumedWithRangeAndInstalled() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + MEMO_PAD);
        logInOnDownload(detail);
        // MarketServer.holdNext gets this latch for MEMO_PAD; the test counts it down only after
        // tapping cancel.
        CountDownLatch transfer = new CountDownLatch(1);
        MarketServer.holdNext(MEMO_PAD, transfer);
        download(detail);
        View cancel = detail.findViewById(R.id.detail_dl_cancel);
        Start.await(() -> cancel.isShown());
        cancel.performClick();
        // Released after the cancel tap, so the held transfer can only end once the download has
        // been cancelled.
        transfer.countDown();
        Start.await(() -> detail.findViewById(R.id.detail_download_behind).isShown());
        assertTrue(!installed("org.sample.memopad"));

        download(detail);
        Start.await(() -> installed("org.sample.memopad"));
        // The second download's request for MEMO_PAD carries a Range header that begins at byte 0.
        assertTrue(MarketServer.lastRequests.get(MEMO_PAD).header("Range").startsWith("bytes=0-"));
    }

    @Test
    public void screenshotViewerTakesKeysAndSwipesBeforeItHasImagesAndSettlesAfterShortDrags() throws Exception {
        Activity detail = detail("auonemkt://details?id=" + STAR_MAP);
        FlickImageView viewer = detail.findViewById(R.id.flick_image_view);
        // Before a screenshot is opened the viewer has no images: a D-pad key and a swipe left do nothing.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Both the key and the swipe go to the viewer before it has any image and must not throw.
        drag(viewer, -100);

        LinearLayout screenshots = detail.findViewById(R.id.screenshot);
        // Waits for a second screenshot in the strip, so the viewer has more than one image once
        // opened.
        Start.await(() -> screenshots.getChildAt(1) instanceof ImageView);
        screenshots.getChildAt(0).performClick();
        // The width must be positive before drawn() is called, since a bitmap of zero width cannot
        // be made.
        Start.await(() -> viewer.isShown() && viewer.getWidth() > 0);
        // Drags too short to turn the page: the first screenshot slides back to the same place either way.
        View window = detail.getWindow().getDecorView();
        // A 20-pixel drag right, a second of main-looper time, then the drawing is recorded; after
        // a 10-pixel drag left and another second, the drawing must be the same.
        drag(window, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String shown = drawn(viewer);
        drag(window, -10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, drawn(viewer));
    }

    /** The detail screen of the link, once its icon and first screenshot (if any) have come. */
    private static Activity detail(String uri) throws Exception {
        // Stops at an ActivityDetail whose icon has a drawable and whose first screenshot slot is
        // not a ViewGroup. With no screenshot at all, getChildAt(0) is null, so that last check
        // passes too.
        return Start.run(uri, e -> e.activity instanceof ActivityDetail
                && ((ImageView) e.activity.findViewById(R.id.detail_icon)).getDrawable() != null
                && !(((LinearLayout) e.activity.findViewById(R.id.screenshot)).getChildAt(0) instanceof ViewGroup)).activity;
    }

    /** Taps Download without a login: the app opens the login screen, where the user logs in. */
    private static void logInOnDownload(Activity detail) throws Exception {
        detail.findViewById(R.id.right_pane).performClick();
        // Follows from the detail screen, with no dialog, until a LoginActivity is in front; the
        // predicate makes the cast hold.
        Steps.logIn((LoginActivity) Start.follow(new Start.End(detail, null), e -> e.activity instanceof LoginActivity).activity);
    }

    /** Taps Download and confirms the permissions and the download. */
    private static void download(Activity detail) throws Exception {
        detail.findViewById(R.id.right_pane).performClick();
        Steps.answer("Permissions", DialogInterface.BUTTON_POSITIVE);
        Steps.answer("Download this app?", DialogInterface.BUTTON_POSITIVE);
    }

    /** Puts a finger down on the view and lifts it dx pixels to the side at once. */
    private static void drag(View view, int dx) {
        // Both events carry one timestamp, so the finger lifts with no time passing; only the
        // start at 200,200 and the dx offset set the drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
    }

    /** What the view draws: Robolectric's canvas notes each bitmap and where it goes. */
    private static String drawn(View view) {
        // An ARGB_8888 bitmap of the view's current size; a zero width or height fails here.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Robolectric's shadow bitmap describes the draws made on it, so equal strings mean the
        // same images at the same places.
        return shadowOf(bitmap).getDescription();
    }

    private boolean installed(String packageName) {
        // An installed package that has no launcher activity would also give null here and count
        // as not installed.
        return app.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }
}
