/*
 * Runs the list screens from links and search intents under Robolectric and checks which apps each
 * list shows, and in what order. Tests shape the server's answers through static settings: page
 * size, member flag, downloaded ids and hidden ids. The @After step puts these back, so the order
 * of the tests does not matter. Helpers read a list through its adapter (names, rows) and tap
 * either by item position or by the row whose text holds an app name. listing() builds the
 * predicate that Start waits on. Member screens need logIn() first, then startAgreeing() to accept
 * the dialogs raised before the screen appears.
 */
package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretix.android.ast.client.login.LoginActivity;
import com.lanretix.market.activity.ActivityApplicationList;
import com.lanretix.market.activity.ActivityDetail;
import com.lanretix.market.activity.ActivityMyDownloads;
import com.lanretix.market.activity.ActivityMyDownloadsTablet;
import com.lanretix.market.activity.ActivityPackAppList;
import com.lanretix.market.activity.ActivitySearch;
import com.lanretix.market.activity.ActivitySearchTablet;
import com.lanretix.market.activity.ActivityServicesApp;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.search.MarketSuggestionsProvider;
import com.lanretix.market.ui.PurchaseAdapter;
import com.lanretix.market.ui.PurchaseAdapterTablet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CoreTelegrams;
import stubs.ListsTelegrams;
import stubs.MarketServer;

/** The lists part's jobs (search, app lists, my apps, pack list, monthly services), each from the start command's run. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Robolectric's application, used for its content resolver in the suggestions query.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * After each test: pageSize goes back to 20, the downloaded and hidden sets are emptied and
     * member goes back to false; tests that set none of these rely on these values.
     */
    @After
    public void resetStandIn() {
        CoreTelegrams.pageSize = 20;
        MarketServer.downloaded.clear();
        MarketServer.member = false;
        ListsTelegrams.hidden.clear();
    }

    @Test
    public void searchIntentListsTheKeywordsAppsPageByPageThenSortsThem() throws Exception {
        // With a page size of 3, Puzzle Tiles is only listed after more() loads the next page.
        CoreTelegrams.pageSize = 3;
        // The keyword travels as the S.query string extra of a SEARCH intent written in Intent URI
        // form.
        Start.End end = Start.run("intent:#Intent;action=android.intent.action.SEARCH;S.query=s;end",
                listing(ActivitySearch.class, R.id.app_list, "Puzzle Blocks"));
        // A row of the other apps, below the two membership apps, opens its detail.
        tap(end, R.id.app_list, "Memo Pad");
        Start.End detail = Start.follow(end, e -> e.activity instanceof ActivityDetail);
        // The detail screen gets the tapped app's catalogue id as its ID_APPLICATION extra.
        assertEquals("1000000000001", detail.activity.getIntent().getStringExtra("ID_APPLICATION"));
        // more() taps the last row, which loads the next page.
        more(end, R.id.app_list);
        Start.follow(end, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        // The membership apps come first, then the others by downloads; the last came with page 2.
        assertEquals(Arrays.asList("Recipe Book", "Yoga Lessons", "Star Map", "Memo Pad", "Puzzle Blocks", "Puzzle Tiles"),
                names(end, R.id.app_list));

        // Picks order 1; the list starts again from its first page, so Star Map only comes back
        // after another more().
        sort(end, R.id.search_result_bar_sort_button, 1);
        List<String> newest = Arrays.asList("Recipe Book", "Yoga Lessons", "Puzzle Blocks", "Puzzle Tiles", "Memo Pad");
        Start.follow(end, e -> names(e, R.id.app_list).equals(newest));
        more(end, R.id.app_list);
        Start.follow(end, listing(ActivitySearch.class, R.id.app_list, "Star Map"));
        assertEquals(Arrays.asList("Recipe Book", "Yoga Lessons", "Puzzle Blocks", "Puzzle Tiles", "Memo Pad", "Star Map"),
                names(end, R.id.app_list));
    }

    @Test
    public void searchWithoutHitsShowsTheEmptyView() throws Exception {
        Start.End end = Start.run("intent:#Intent;action=android.intent.action.SEARCH;S.query=nothing-like-this;end",
                e -> e.activity instanceof ActivitySearch && e.activity.findViewById(R.id.empty).isShown());
        // The empty view shows its text and the adapter holds no rows at all, not even a load-more
        // row.
        assertEquals("No apps found.", ((TextView) end.activity.findViewById(R.id.empty)).getText().toString());
        assertEquals(0, ((AdapterView<?>) end.activity.findViewById(R.id.app_list)).getCount());
    }

    @Test
    public void searchBarSuggestsAppsAndKeepsTheKeywordInTheHistory() throws Exception {
        Start.End end = Start.run("intent:#Intent;action=android.intent.action.SEARCH;S.query=star;end",
                listing(ActivitySearch.class, R.id.app_list, "Star Map"));

        // Touching the keyword opens the search bar; searching opens the results and keeps the
        // keyword, which the bar then offers.
        touch(end, R.id.search_result_bar_textbox, R.id.search_bar_textbox).setText("puzzle");
        end.activity.findViewById(R.id.search_bar_search_button).performClick();
        // Each search replaces end, because later steps read the screen the search led to.
        end = Start.follow(end, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        touch(end, R.id.search_result_bar_textbox, R.id.search_bar_textbox);
        // The first history row is the keyword just searched.
        assertEquals("puzzle", rows(end, R.id.search_list).get(0));

        // Picking the keyword searches again and records it for the system's suggestions.
        AdapterView<?> history = end.activity.findViewById(R.id.search_list);
        // Clicks the first visible child at position 0, the keyword kept above.
        history.performItemClick(history.getChildAt(0), 0, 0);
        end = Start.follow(end, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        assertEquals("puzzle", ((TextView) end.activity.findViewById(R.id.search_result_bar_textbox)).getText().toString());
        // Queries MarketSuggestionsProvider at its suggestion path with puz as the only selection
        // argument; the first row's SUGGEST_COLUMN_TEXT_1 must be the stored keyword.
        Cursor suggestions = app.getContentResolver().query(
                Uri.parse("content://" + MarketSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {"puz"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("puzzle", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Test
    public void appListLinkListsTheGeneralAppsAndSortsThem() throws Exception {
        Start.End end = Start.run("auonemkt://non_aPass_app_list", listing(ActivityApplicationList.class, R.id.app_list, "Puzzle Tiles"));
        // The list as first loaded, before any sort.
        assertEquals(Arrays.asList("Memo Pad", "Star Map", "Puzzle Blocks", "Puzzle Tiles"), names(end, R.id.app_list));

        // Order 0 reorders the same four apps; follow waits until the list shows exactly that
        // order.
        sort(end, R.id.action_bar_sort_button, 0);
        List<String> downloads = Arrays.asList("Star Map", "Memo Pad", "Puzzle Blocks", "Puzzle Tiles");
        Start.follow(end, e -> names(e, R.id.app_list).equals(downloads));
        assertEquals(downloads, names(end, R.id.app_list));
    }

    @Test
    public void updateDeclinedFromTheAppListIsOfferedAgainOnTheNextTap() throws Exception {
        // Memo Pad was downloaded before and is installed at 11; the catalogue has 12.
        MarketServer.downloaded.add("1000000000001");
        Steps.install("org.sample.memopad", 11, null);
        Start.End end = Start.run("auonemkt://non_aPass_app_list", listing(ActivityApplicationList.class, R.id.app_list, "Memo Pad"));
        View content = end.activity.findViewById(android.R.id.content);
        // The first tap on the row's right pane leads to the login screen rather than the update.
        row(content, R.id.app_list, "Memo Pad").findViewById(R.id.right_pane).performClick();
        Steps.logIn((LoginActivity) Start.follow(end, e -> e.activity instanceof LoginActivity).activity);

        // After login the row offers the update. Declining it must not stop the dialog from coming
        // back: the second answer passes only if the same dialog shows again.
        row(content, R.id.app_list, "Memo Pad").findViewById(R.id.right_pane).performClick();
        Steps.answer("Update this app?", DialogInterface.BUTTON_NEGATIVE);
        row(content, R.id.app_list, "Memo Pad").findViewById(R.id.right_pane).performClick();
        Steps.answer("Update this app?", DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void packListLinkShowsThePackAndItsApps() throws Exception {
        Start.End end = Start.run("auonemkt://packlist?packId=9000000000001",
                listing(ActivityPackAppList.class, R.id.packapps_list, "Puzzle Tiles"));
        // The pack's name and its price line, with the tax-inclusive amount, are read from the
        // screen's header views.
        assertEquals("Puzzle Pack", ((TextView) end.activity.findViewById(R.id.packapps_name)).getText().toString());
        assertEquals("Pack price: 500 yen (tax 550 yen)", ((TextView) end.activity.findViewById(R.id.packapps_price)).getText().toString());
        assertEquals(Arrays.asList("Puzzle Blocks", "Puzzle Tiles"), names(end, R.id.packapps_list));
    }

    @Test
    @Config(instrumentedPackages = "isolated.myapps") // the login library's singletons stay its own
    public void myAppsLinkShowsThePanesHidesARowAndOpensADetail() throws Exception {
        MarketServer.member = true;
        MarketServer.downloaded.add("1000000000001");
        MarketServer.downloaded.add("1000000000003");
        Steps.install("org.sample.recipebook", 30, null);
        // Logs in through the same link first, then runs it again to reach the screen.
        logIn("auonemkt://myappli");

        // Waits for the purchases pane, the membership pane's list and its batch update button all
        // to be shown. The button is checked for null first, because findViewById returns null
        // while it is absent.
        Start.End end = startAgreeing("auonemkt://myappli", e -> e.activity instanceof ActivityMyDownloads
                && e.activity.findViewById(R.id.purchases_content).isShown()
                && e.activity.findViewById(R.id.smartpass).findViewById(R.id.myapplication_content).isShown()
                && e.activity.findViewById(R.id.smartpass).findViewById(R.id.myapplication_batch_update) != null
                && e.activity.findViewById(R.id.smartpass).findViewById(R.id.myapplication_batch_update).isShown());
        View downloads = end.activity.findViewById(R.id.myapps);
        // Installed apps come first; the membership pane offers to update the older one.
        assertEquals(Arrays.asList("Recipe Book", "Memo Pad"), names(downloads, R.id.myapplication_list));
        assertEquals(Arrays.asList("Recipe Book"), names(end.activity.findViewById(R.id.smartpass), R.id.myapplication_list));
        // The purchases list has its own order and holds both downloaded apps.
        assertEquals(Arrays.asList("Memo Pad", "Recipe Book"), names(end.activity, R.id.purchases_list));

        // An app that is not installed can be taken off the list.
        row(downloads, R.id.myapplication_list, "Memo Pad").findViewById(R.id.mydownload_list_delete_app).performClick();
        // Waits until one row is left; the hidden id is then on the server's record.
        Start.follow(end, e -> names(downloads, R.id.myapplication_list).size() == 1);
        assertEquals(Arrays.asList("Recipe Book"), names(downloads, R.id.myapplication_list));
        assertTrue(ListsTelegrams.hidden.contains("1000000000001"));

        // A row opens the app's detail.
        AdapterView<?> list = downloads.findViewById(R.id.myapplication_list);
        View recipe = row(downloads, R.id.myapplication_list, "Recipe Book");
        // performItemClick needs the row's position, which getPositionForView finds from the row
        // view.
        list.performItemClick(recipe, list.getPositionForView(recipe), 0);
        end = Start.follow(end, e -> e.activity instanceof ActivityDetail);
        assertEquals("1000000000003", end.activity.getIntent().getStringExtra("ID_APPLICATION"));
    }

    @Test
    @Config(instrumentedPackages = "isolated.services") // the login library's singletons stay its own
    public void servicesLinkListsTheMembersEasyPaymentServices() throws Exception {
        MarketServer.member = true;
        logIn("auonemkt://services_app_lnk");
        // Waits until the easy payment layout holds at least one child.
        Start.End end = startAgreeing("auonemkt://services_app_lnk", e -> e.activity instanceof ActivityServicesApp
                && ((ViewGroup) e.activity.findViewById(R.id.easy_payment_layout)).getChildCount() > 0);
        // Steps.texts ends each text with a newline and keeps layout order, so the whole block is
        // compared at once.
        assertEquals("Puzzle House\nPuzzle Club\nNight Sky Labs\nStar Guide Monthly\n",
                Steps.texts(end.activity.findViewById(R.id.easy_payment_layout)));
        assertEquals("This service has ended.", ((TextView) end.activity.findViewById(R.id.all_payment_message)).getText().toString());

        // A service opens its page in the browser.
        row(end.activity.findViewById(android.R.id.content), R.id.easy_payment_layout, "Puzzle Club")
                .findViewById(R.id.service_app_service_name).performClick();
        assertEquals(MarketServer.BASE + "web/puzzleclub.html", shadowOf(end.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void servicesScreenClosedWithoutAResultLeavesTheScreenThatOpenedItUp() throws Exception {
        Start.End end = Start.run("intent:#Intent;action=android.intent.action.SEARCH;S.query=s;end",
                listing(ActivitySearch.class, R.id.app_list, "Memo Pad"));
        // The services screen's error path closes it with a plain finish(), which returns no data.
        shadowOf(end.activity).callOnActivityResult(2050, Activity.RESULT_CANCELED, null);
        assertFalse(end.activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void searchOnATabletListsTheAppsInItsGrid() throws Exception {
        // The tablet user agent is set before the link runs, and the qualifiers give the large
        // screen; the search is expected to open ActivitySearchTablet.
        tablet();
        Start.End end = Start.run("intent:#Intent;action=android.intent.action.SEARCH;S.query=puzzle;end",
                listing(ActivitySearchTablet.class, R.id.app_list, "Puzzle Tiles"));
        assertEquals(Arrays.asList("Puzzle Blocks", "Puzzle Tiles"), names(end, R.id.app_list));
    }

    @Test
    @Config(instrumentedPackages = "isolated.tablet", qualifiers = "w800dp-h1280dp")
    public void myAppsOnATabletSwitchesItsPanesByTab() throws Exception {
        tablet();
        MarketServer.member = true;
        MarketServer.downloaded.add("1000000000001");
        MarketServer.downloaded.add("1000000000003");
        logIn("auonemkt://myappli");
        Start.End end = startAgreeing("auonemkt://myappli", e -> e.activity instanceof ActivityMyDownloadsTablet
                && names(e.activity, R.id.myapplication_list).size() == 2);
        assertEquals(Arrays.asList("Memo Pad", "Recipe Book"), names(end, R.id.myapplication_list));

        // The membership tab shows its pane with its one app and hides the downloads pane.
        end.activity.findViewById(R.id.tab_ausmartpass_img).performClick();
        Start.follow(end, e -> e.activity.findViewById(R.id.smartpass_root).isShown()
                && names(e, R.id.smartpass_list).size() == 1);
        assertEquals(Arrays.asList("Recipe Book"), names(end, R.id.smartpass_list));
        assertFalse(end.activity.findViewById(R.id.myapps).isShown());

        // The purchases tab shows its pane with both apps.
        end.activity.findViewById(R.id.tab_purchaseapp_img).performClick();
        Start.follow(end, e -> e.activity.findViewById(R.id.purchases_root).isShown()
                && names(e, R.id.purchases_list).size() == 2);
        assertEquals(Arrays.asList("Memo Pad", "Recipe Book"), names(end, R.id.purchases_list));
    }

    /** A tablet: its browser's user agent names no mobile device (the screen comes from the qualifiers). */
    private static void tablet() {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; Tablet) AppleWebKit/537.36 Safari/537.36");
    }

    /** Runs the link to where it is going, agreeing to what a member's start asks first (notice, usage log). */
    private static Start.End startAgreeing(String uri, Start.Until until) throws Exception {
        // Stops at the target or at any dialog; every dialog met before the target is treated as
        // an agreement: its page is loaded, then its positive button is clicked.
        Start.End end = Start.run(uri, e -> until.reached(e) || e.dialog() != null);
        while (!until.reached(end) && end.dialog() != null) {
            AlertDialog dialog = (AlertDialog) end.dialog();
            Steps.pageLoaded(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the target or for a dialog other than the one just accepted, so the same
            // dialog is never accepted twice; the loop ends at the target or when no dialog is
            // left.
            end = Start.follow(end, e -> until.reached(e) || (e.dialog() != null && e.dialog() != dialog));
        }
        return end;
    }

    /** Opens the link without a login: the app opens the login screen, where the user logs in. */
    private static void logIn(String uri) throws Exception {
        Steps.logIn((LoginActivity) Start.run(uri, e -> e.activity instanceof LoginActivity).activity);
    }

    /** Reached once the screen's list holds the app. */
    private static Start.Until listing(Class<?> screen, int list, String name) {
        // Holds only when the front activity is of the given class and the named app is among its
        // list's items.
        return e -> screen.isInstance(e.activity) && names(e, list).contains(name);
    }

    /** The names of the apps that a list shows, in order (labels and the load-more row left out). */
    private static List<String> names(Start.End end, int list) {
        return names(end.activity, list);
    }

    private static List<String> names(Object root, int list) {
        // root must be a View or an Activity, or the cast fails. A list that is not found gives an
        // empty result instead of an exception.
        AdapterView<?> view = root instanceof View ? ((View) root).findViewById(list) : ((Activity) root).findViewById(list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; view != null && i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            // Tablet purchase items wrap the real item, so it is unwrapped first.
            if (item instanceof PurchaseAdapterTablet.PurchaseObj) {
                item = ((PurchaseAdapterTablet.PurchaseObj) item).getObj();
            }
            // Only app and group items are counted; any other item is left out.
            if (item instanceof ApplicationInfo) {
                names.add(((ApplicationInfo) item).getApplicationName());
            } else if (item instanceof PurchaseAdapter.GroupItem) {
                names.add(((PurchaseAdapter.GroupItem) item).getName());
            }
        }
        return names;
    }

    /** The row of a list that shows the app. */
    private static View row(View root, int list, String name) {
        // Looks only at the child views laid out now, not at the adapter; the first row whose text
        // contains the name wins, so a name that is part of another name also matches.
        ViewGroup view = root.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (Steps.texts(row).contains(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** The texts of the search bar's rows. */
    private static List<String> rows(Start.End end, int list) {
        AdapterView<?> view = end.activity.findViewById(list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            // Each row is built fresh by the adapter with no recycled view, so rows that are not
            // on screen are read too.
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.search_list_text)).getText().toString());
        }
        return rows;
    }

    /** Taps the list's row of the app. */
    private static void tap(Start.End end, int list, String name) {
        AdapterView<?> view = end.activity.findViewById(list);
        for (int row = 0; row < view.getCount(); row++) {
            Object item = view.getItemAtPosition(row);
            if (item instanceof ApplicationInfo && name.equals(((ApplicationInfo) item).getApplicationName())) {
                // Passes a null view, so the click listener gets only the position.
                view.performItemClick(null, row, 0);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the list's last row, the one that loads the next page. */
    private static void more(Start.End end, int list) {
        AdapterView<?> view = end.activity.findViewById(list);
        // The last position is count minus one; on an empty list this is -1.
        view.performItemClick(null, view.getCount() - 1, 0);
    }

    /** Touches a view (the search bar opens on the touch's end) and returns the box it opened. */
    private static EditText touch(Start.End end, int view, int box) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at 0,0 is sent, with no ACTION_DOWN before it.
        end.activity.findViewById(view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Idling the main looper lets the bar open before the box is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return end.activity.findViewById(box);
    }

    /** Picks an order in the sort dialog that the sort button opens. */
    private static void sort(Start.End end, int button, int order) {
        end.activity.findViewById(button).performClick();
        // The latest dialog is the sort dialog just opened; the item index picks the order, the
        // positive button applies it, and idling runs the work it posted.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(order);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
