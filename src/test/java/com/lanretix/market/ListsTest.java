package com.lanretix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanretix.market.activity.ActivityApplicationList;
import com.lanretix.market.activity.ActivityPackAppList;
import com.lanretix.market.activity.ActivitySearch;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.search.MarketSuggestionsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CoreTelegrams;

/** The lists part's jobs (search, app lists, my apps, pack list, monthly services), each from the start command's run. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStandIn() {
        CoreTelegrams.pageSize = 20;
    }

    private static Start.End start(String uri, Start.Until until) throws Exception {
        return Start.run(Start.intent(uri), true, 10000, until);
    }

    @Test
    public void searchIntentListsTheKeywordsAppsPageByPageThenSortsThem() throws Exception {
        CoreTelegrams.pageSize = 3;
        Start.End end = start("intent:#Intent;action=android.intent.action.SEARCH;S.query=s;end",
                listing(ActivitySearch.class, R.id.app_list, "Puzzle Blocks"));
        more(end, R.id.app_list);
        Start.follow(end, 10000, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        // The membership apps come first, then the others by downloads; the last came with page 2.
        assertEquals(Arrays.asList("Recipe Book", "Star Map", "Memo Pad", "Puzzle Blocks", "Puzzle Tiles"),
                names(end, R.id.app_list));

        sort(end, R.id.search_result_bar_sort_button, 1);
        List<String> newest = Arrays.asList("Recipe Book", "Puzzle Blocks", "Puzzle Tiles", "Memo Pad");
        Start.follow(end, 10000, e -> names(e, R.id.app_list).equals(newest));
        more(end, R.id.app_list);
        Start.follow(end, 10000, listing(ActivitySearch.class, R.id.app_list, "Star Map"));
        assertEquals(Arrays.asList("Recipe Book", "Puzzle Blocks", "Puzzle Tiles", "Memo Pad", "Star Map"),
                names(end, R.id.app_list));
    }

    @Test
    public void searchWithoutHitsShowsTheEmptyView() throws Exception {
        Start.End end = start("intent:#Intent;action=android.intent.action.SEARCH;S.query=nothing-like-this;end",
                e -> e.activity instanceof ActivitySearch && e.activity.findViewById(R.id.empty).isShown());
        assertEquals("No apps found.", ((TextView) end.activity.findViewById(R.id.empty)).getText().toString());
        assertEquals(0, ((AdapterView<?>) end.activity.findViewById(R.id.app_list)).getCount());
    }

    @Test
    public void searchBarSuggestsAppsAndKeepsTheKeywordInTheHistory() throws Exception {
        Start.End end = start("intent:#Intent;action=android.intent.action.SEARCH;S.query=star;end",
                listing(ActivitySearch.class, R.id.app_list, "Star Map"));

        // Touching the keyword opens the search bar; searching opens the results and keeps the
        // keyword, which the bar then offers.
        touch(end, R.id.search_result_bar_textbox, R.id.search_bar_textbox).setText("puzzle");
        end.activity.findViewById(R.id.search_bar_search_button).performClick();
        end = Start.follow(end, 10000, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        touch(end, R.id.search_result_bar_textbox, R.id.search_bar_textbox);
        assertEquals("puzzle", rows(end, R.id.search_list).get(0));

        // Picking the keyword searches again and records it for the system's suggestions.
        AdapterView<?> history = end.activity.findViewById(R.id.search_list);
        history.performItemClick(history.getChildAt(0), 0, 0);
        end = Start.follow(end, 10000, listing(ActivitySearch.class, R.id.app_list, "Puzzle Tiles"));
        assertEquals("puzzle", ((TextView) end.activity.findViewById(R.id.search_result_bar_textbox)).getText().toString());
        Cursor suggestions = app.getContentResolver().query(
                Uri.parse("content://" + MarketSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[] {"puz"}, null);
        assertTrue(suggestions.moveToFirst());
        assertEquals("puzzle", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
    }

    @Test
    public void appListLinkListsTheGeneralAppsAndSortsThem() throws Exception {
        Start.End end = start("auonemkt://non_aPass_app_list", listing(ActivityApplicationList.class, R.id.app_list, "Puzzle Tiles"));
        assertEquals(Arrays.asList("Memo Pad", "Star Map", "Puzzle Blocks", "Puzzle Tiles"), names(end, R.id.app_list));

        sort(end, R.id.action_bar_sort_button, 0);
        List<String> downloads = Arrays.asList("Star Map", "Memo Pad", "Puzzle Blocks", "Puzzle Tiles");
        Start.follow(end, 10000, e -> names(e, R.id.app_list).equals(downloads));
        assertEquals(downloads, names(end, R.id.app_list));
    }

    @Test
    public void packListLinkShowsThePackAndItsApps() throws Exception {
        Start.End end = start("auonemkt://packlist?packId=9000000000001",
                listing(ActivityPackAppList.class, R.id.packapps_list, "Puzzle Tiles"));
        assertEquals("Puzzle Pack", ((TextView) end.activity.findViewById(R.id.packapps_name)).getText().toString());
        assertEquals("Pack price: 500 yen (tax 550 yen)", ((TextView) end.activity.findViewById(R.id.packapps_price)).getText().toString());
        assertEquals(Arrays.asList("Puzzle Blocks", "Puzzle Tiles"), names(end, R.id.packapps_list));
    }

    /** Reached once the screen's list holds the app. */
    private static Start.Until listing(Class<?> screen, int list, String name) {
        return e -> screen.isInstance(e.activity) && names(e, list).contains(name);
    }

    /** The names of the apps that a list shows, in order (labels and the load-more row left out). */
    private static List<String> names(Start.End end, int list) {
        AdapterView<?> view = end.activity.findViewById(list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; view != null && i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            if (item instanceof ApplicationInfo) {
                names.add(((ApplicationInfo) item).getApplicationName());
            }
        }
        return names;
    }

    /** The texts of the search bar's rows. */
    private static List<String> rows(Start.End end, int list) {
        AdapterView<?> view = end.activity.findViewById(list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.search_list_text)).getText().toString());
        }
        return rows;
    }

    /** Taps the list's last row, the one that loads the next page. */
    private static void more(Start.End end, int list) {
        AdapterView<?> view = end.activity.findViewById(list);
        view.performItemClick(null, view.getCount() - 1, 0);
    }

    /** Touches a view (the search bar opens on the touch's end) and returns the box it opened. */
    private static EditText touch(Start.End end, int view, int box) {
        long now = SystemClock.uptimeMillis();
        end.activity.findViewById(view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return end.activity.findViewById(box);
    }

    /** Picks an order in the sort dialog that the sort button opens. */
    private static void sort(Start.End end, int button, int order) {
        end.activity.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(order);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
