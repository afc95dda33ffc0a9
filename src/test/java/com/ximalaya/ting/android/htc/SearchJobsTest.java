/*
 * Drives the app's search screen in Robolectric the way a user would: typing, tapping hot words,
 * history and suggestions, and paging album and track results. Three of the four tests open the
 * screen through openSearch, which stores the activity and fragment in fields that the view
 * helpers read, so those helpers work only after it has run. History is checked both on screen and
 * as the JSON array saved in shared preferences under search_history_word. The app works
 * asynchronously, so each step is paced by AppHost.waitFor, which returns whether its condition
 * came true, and by AppHost.settle.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.fragment.search.SearchDataFragment;
import com.ximalaya.ting.android.htc.fragment.search.SearchFragment;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The search jobs, run from the main screen's search button on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private MainActivity activity;
    private SearchFragment search;

    /**
     * Waits for the current fragment to become a SearchFragment before casting, because the
     * fragment transaction started by the click may not have run yet, and an earlier cast could
     * fail.
     */
    private void openSearch() throws Exception {
        activity = AppHost.launch();
        activity.findViewById(R.id.search).performClick();
        AppHost.waitFor(() -> activity.getManageFragment().getCurrentFragment() instanceof SearchFragment);
        search = (SearchFragment) activity.getManageFragment().getCurrentFragment();
    }

    /**
     * Looks only inside the search fragment's root view, so an id also used on other screens
     * resolves to the search screen's view; search must already be set.
     */
    private View view(int id) {
        return search.getView().findViewById(id);
    }

    private EditText box() {
        return (EditText) view(R.id.search_et);
    }

    /**
     * Depth-first search that returns the first visible TextView whose whole text equals text, or
     * null. A view that is not VISIBLE cuts off its whole subtree, so text inside a hidden panel
     * never matches.
     */
    private static TextView find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view runs no iterations and
        // falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView t = find(((ViewGroup) view).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Waits until the view shows the text, then taps it (or the row holding it, as a finger does). */
    private static void tap(final View root, final String text) throws Exception {
        // The lambda's result is not kept, so the view is looked up again after the wait; the
        // assertion message is the text itself, so a failure names what never appeared.
        assertTrue(text, AppHost.waitFor(() -> find(root, text) != null));
        View v = find(root, text);
        // Climbs from the matched label to the nearest ancestor that has a click listener, such as
        // a list row whose label is not clickable itself; some ancestor must have one for the
        // climb to stop.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /**
     * performClick runs the listener at once; settle then lets the work it posted finish before
     * the caller checks anything.
     */
    private static void click(View v) throws Exception {
        v.performClick();
        AppHost.settle();
    }

    /** The result list of tab 0 (albums) or 1 (tracks). */
    private RefreshLoadMoreListView results(int tab) {
        // Picks the SearchDataFragment whose content_type argument equals tab, and throws
        // AssertionError when the pager has not created that tab yet.
        for (android.support.v4.app.Fragment f : search.getChildFragmentManager().getFragments()) {
            if (f instanceof SearchDataFragment && f.getArguments().getInt("content_type") == tab) {
                return (RefreshLoadMoreListView) f.getView().findViewById(R.id.listview);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    private static int rows(RefreshLoadMoreListView list) {
        ListView lv = list.getRefreshableView();
        // Counts data rows only: for example, a count of 22 with one header and one footer gives
        // 20, so a load-more footer is never counted as a result.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private List<String> panel(int section) {
        // All texts that AppHost.texts collects under the given section view, in the order it
        // returns them.
        return AppHost.texts(view(section));
    }

    /** Runs the main looper about a second for the taps' work to finish (and at each test's end). */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void searchPageHotWordsHistorySuggestions() throws Exception {
        openSearch();
        // Hot words arrive asynchronously, so the panel is compared only after all eight entries
        // are there.
        assertTrue(AppHost.waitFor(() -> panel(R.id.hot_section).size() == 8));
        assertEquals(Arrays.asList("harbour", "moon", "jazz", "silk road", "sonata", "radio", "lantern", "mountain"),
                panel(R.id.hot_section));
        assertEquals(View.GONE, view(R.id.history_section).getVisibility());

        // a blank query is refused with a hint and searches nothing
        box().setText("  ");
        click(view(R.id.btn_search));
        assertEquals("请输入搜索关键字!", ShadowToast.getTextOfLatestToast());
        // The result pager stays hidden, which shows that no search ran.
        assertEquals(View.GONE, view(R.id.content).getVisibility());
        click(view(R.id.btn_clear));

        // a hot word searches itself
        tap(view(R.id.hot_section), "harbour");
        assertEquals("harbour", box().getText().toString());
        assertEquals(View.VISIBLE, view(R.id.content).getVisibility());
        // Tapping a hot word fills the box and shows the pager; the rows are then loaded in the
        // background.
        assertTrue(AppHost.waitFor(() -> find(results(0), "Harbour Lights") != null));

        // typing asks for suggestions by prefix; a tap on one searches it
        box().setText("moo");
        // Suggestions appear from typing alone, with no search click.
        assertTrue(AppHost.waitFor(() -> find(view(R.id.suggest_listview), "moon") != null));
        ListView suggest = (ListView) view(R.id.suggest_listview);
        assertEquals(2, suggest.getCount());
        assertEquals("The Moon Rabbit", ((TextView) suggest.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // Position 1 is the second suggestion, the word "moon"; position 0 is an album title.
        suggest.performItemClick(suggest.getChildAt(1), 1, 1);
        AppHost.settle();
        assertEquals("moon", box().getText().toString());
        // Picking a suggestion hides the suggestion list and runs the search.
        assertEquals(View.GONE, suggest.getVisibility());
        assertTrue(AppHost.waitFor(() -> find(results(0), "The Moon Rabbit") != null));

        // an empty box shows the history, latest first; a tap searches again
        click(view(R.id.btn_clear));
        assertTrue(AppHost.waitFor(() -> panel(R.id.history_section).equals(Arrays.asList("moon", "harbour"))));
        tap(view(R.id.history_section), "harbour");
        assertTrue(AppHost.waitFor(() -> find(results(0), "Harbour Lights") != null));
        // Searching "harbour" again moves it to the front instead of adding a copy, so the stored
        // array keeps two entries.
        assertEquals("[\"harbour\",\"moon\"]",
                SharedPreferencesUtil.getInstance(activity).getString("search_history_word"));

        // clearing the history empties it, also for the next time
        click(view(R.id.btn_clear));
        // The clear-history text is searched for in the whole screen rather than in one section.
        tap(search.getView(), "清除");
        assertEquals(View.GONE, view(R.id.history_section).getVisibility());
        assertEquals("[]", SharedPreferencesUtil.getInstance(activity).getString("search_history_word"));
        // Typing and then clearing the box shows the empty-box panels again; history stays hidden
        // because the stored list is now empty.
        box().setText("x");
        click(view(R.id.btn_clear));
        assertTrue(AppHost.waitFor(() -> panel(R.id.hot_section).size() == 8));
        assertEquals(View.GONE, view(R.id.history_section).getVisibility());
    }

    @Test
    public void aNewSearchWhilePage2LoadsShowsJustItsOwnRows() throws Exception {
        openSearch();
        box().setText("harbour");
        click(view(R.id.btn_search));
        ((ViewPager) view(R.id.content)).setCurrentItem(1);
        RefreshLoadMoreListView tracks = results(1);
        assertTrue(AppHost.waitFor(() -> rows(tracks) == 20));
        // page 2 is slow to come; meanwhile the user searches for something else
        CountDownLatch page2 = new CountDownLatch(1);
        // Registers the latch with AppHost for the track search request carrying page=2, so that
        // page is held back until the countdown below.
        AppHost.network(page2, "search/tracks", "page=2");
        tap(tracks, "点击加载更多");
        box().setText("moon");
        click(view(R.id.btn_search));
        ListView lv = tracks.getRefreshableView();
        // The new search replaces the rows with its own 12 before the held page is released.
        assertTrue(AppHost.waitFor(() -> rows(tracks) == 12));
        // Releasing page 2 only now checks that its late reply does not add harbour rows to the
        // list for "moon".
        page2.countDown();
        AppHost.settle();
        assertEquals(12, rows(tracks));
        for (int i = 0; i < 12; i++) {
            assertTrue(((Track) lv.getItemAtPosition(lv.getHeaderViewsCount() + i)).getTrackTitle().startsWith("The Moon Rabbit"));
        }
    }

    @Test
    public void searchOpenedWithAKeywordAddsToTheSavedHistory() throws Exception {
        activity = AppHost.launch();
        // History is saved before the fragment opens, so the fragment reads it when it starts.
        SharedPreferencesUtil.getInstance(activity).saveString("search_history_word", "[\"moon\",\"harbour\"]");
        Bundle args = new Bundle();
        args.putString(SearchFragment.BUNDLE_KEYWORD, "jazz");
        activity.startFragment(SearchFragment.class, args);
        AppHost.settle();
        // The keyword passed in the arguments goes to the front of the saved history, ahead of the
        // two entries already there.
        assertEquals("[\"jazz\",\"moon\",\"harbour\"]",
                SharedPreferencesUtil.getInstance(activity).getString("search_history_word"));
    }

    @Test
    public void resultsArePagedAndOpenAlbumsAndPlayTracks() throws Exception {
        openSearch();
        box().setText("harbour");
        click(view(R.id.btn_search));

        // albums: the one match, and no further page
        RefreshLoadMoreListView albums = results(0);
        assertTrue(AppHost.waitFor(() -> rows(albums) == 1));
        // The footer shows the all-loaded text when the single album fills the only page.
        assertTrue(AppHost.texts(albums).contains("已经全部加载完毕"));

        // tracks: 45 in pages of 20, each further page by the footer
        ((ViewPager) view(R.id.content)).setCurrentItem(1);
        RefreshLoadMoreListView tracks = results(1);
        // 45 tracks in pages of 20: the first page gives 20, one footer tap gives 40, and the
        // second tap loads the last 5 for 45.
        assertTrue(AppHost.waitFor(() -> rows(tracks) == 20));
        tap(tracks, "点击加载更多");
        assertTrue(AppHost.waitFor(() -> rows(tracks) == 40));
        tap(tracks, "点击加载更多");
        assertTrue(AppHost.waitFor(() -> rows(tracks) == 45));
        assertTrue(AppHost.texts(tracks).contains("已经全部加载完毕"));

        // a track plays
        ListView lv = tracks.getRefreshableView();
        // Item 41 after the header is the 42nd track; it is read before the click so it can be
        // compared with what the player reports.
        Track t = (Track) lv.getItemAtPosition(lv.getHeaderViewsCount() + 41);
        lv.performItemClick(null, lv.getHeaderViewsCount() + 41, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.neutral_btn).performClick(); // on mobile data: allow this time
        final XmPlayerManager player = XmPlayerManager.getInstance(activity);
        assertTrue(AppHost.waitFor(() -> player.isPlaying()));
        // Data ids are compared, because the player holds its own Track object.
        assertEquals(t.getDataId(), ((Track) player.getCurrSound()).getDataId());
        assertEquals("Harbour Lights, part 42", t.getTrackTitle());

        // an album opens its page
        activity.onBackPressed();
        ((ViewPager) view(R.id.content)).setCurrentItem(0);
        ListView alv = albums.getRefreshableView();
        alv.performItemClick(null, alv.getHeaderViewsCount(), 0);
        assertTrue(AppHost.waitFor(() -> activity.getManageFragment().getCurrentFragment() instanceof AlbumFragment));
        final View page = activity.getManageFragment().getCurrentFragment().getView();
        // The page view is captured once, then polled until the album's first track is shown.
        assertTrue(AppHost.waitFor(() -> page != null && find(page, "Harbour Lights, part 1") != null));
        assertTrue(AppHost.texts(page).containsAll(Arrays.asList("Harbour Lights", "共45集")));
    }
}
