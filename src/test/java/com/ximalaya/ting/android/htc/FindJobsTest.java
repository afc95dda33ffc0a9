/*
 * Drives the find tab of MainActivity through a user's taps under Robolectric and checks the
 * texts, list counts, player state and saved subscriptions that result. Before each test, start
 * puts the device on wifi in touch mode with storage granted, launches the activity and keeps the
 * find pager in tabs; settle runs after each test. Every check polls through AppHost.waitFor:
 * shows, countIs, row and top keep asking until the views reach the expected state, and idle waits
 * out wall-clock time the same way. Tab pages are located with find, which wants a resumed,
 * user-visible fragment, while pages pushed on top are read from the activity's managed current
 * fragment by top.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.activity.WebActivityNew;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.fragment.album.AlbumIntroFragment;
import com.ximalaya.ting.android.htc.fragment.album.AlbumListFragment;
import com.ximalaya.ting.android.htc.fragment.category.CategoryContentFragment;
import com.ximalaya.ting.android.htc.fragment.category.CategoryFragment;
import com.ximalaya.ting.android.htc.fragment.category.CategoryRecommendFragment;
import com.ximalaya.ting.android.htc.fragment.finding.FindingFragment;
import com.ximalaya.ting.android.htc.fragment.finding.FocusTrackListFragment;
import com.ximalaya.ting.android.htc.fragment.finding.ListenListDetailFragment;
import com.ximalaya.ting.android.htc.fragment.finding.ListenListFragment;
import com.ximalaya.ting.android.htc.fragment.finding.RankDetailFragment;
import com.ximalaya.ting.android.htc.fragment.finding.RankFragment;
import com.ximalaya.ting.android.htc.fragment.finding.RecommendFragment;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.column.Column;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** The find tab's jobs, run from the launcher screen on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FindJobsTest {
    /**
     * The launched activity; back, top, playing and the banner checks all go through it.
     */
    private MainActivity a;
    /**
     * The find pager; its items are the recommend, category, listen list and rank pages at 0 to 3,
     * in the order of the tab texts checked first.
     */
    private ViewPager tabs;

    /**
     * The network and the permission are set up before AppHost.launch, so they are already in
     * place when the activity starts.
     */
    @Before
    public void start() throws Exception {
        // A touch screen on wifi, with storage allowed, as a user who has set up the device.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments in order: detailed state, network type wifi, subtype 0, available true, state
        // connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = AppHost.launch();
        // find returns null unless FindingFragment is resumed and visible by now, so launch has to
        // leave the find tab showing.
        tabs = (ViewPager) find(FindingFragment.class).getView().findViewById(R.id.content);
    }

    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void findPagerShowsItsFourTabs() throws Exception {
        // The tab strip's texts, compared as a list, so both the titles and their order are
        // checked.
        assertEquals(list("推荐", "分类", "听单", "排行"), AppHost.texts(find(FindingFragment.class).getView().findViewById(R.id.tabs)));
        tabs.setCurrentItem(3);
        shows(find(RankFragment.class), "节目榜单", "Most played albums");
        tabs.setCurrentItem(2);
        shows(find(ListenListFragment.class), "Editors' picks");
        tabs.setCurrentItem(0);
        // The recommend page's "more categories" footer turns to the categories tab.
        ListView l = list(find(RecommendFragment.class));
        // Selecting the last position brings the footer on screen; idle(100) lets it lay out
        // before the activity-wide findViewById looks for more_category.
        l.setSelection(l.getCount() - 1);
        idle(100);
        a.findViewById(R.id.more_category).performClick();
        // The footer turns the pager to the categories page at index 1.
        assertEquals(1, tabs.getCurrentItem());
        shows(find(CategoryFragment.class), "Stories", "History", "Music");
    }

    @Test
    public void recommendPageOpensCategoriesAndAlbums() throws Exception {
        ListView l = list(find(RecommendFragment.class));
        shows(l, "Stories", "Harbour Lights, part 45", "History", "Rivers of Empire");
        // row scrolls to the History group; its more_layout opens that category's content page on
        // top.
        row(l, "History").findViewById(R.id.more_layout).performClick();
        CategoryContentFragment c = top(CategoryContentFragment.class);
        shows(c, "History", "推荐", "Ancient", "Modern", "The Silk Road");
        back();
        // sect_2 is a cover other than the group's first inside the Stories row, so a different
        // album opens than with the row's plain cover.
        row(l, "Stories").findViewById(R.id.sect_2).findViewById(R.id.cover).performClick();
        shows(top(AlbumFragment.class), "The Moon Rabbit", "共12集", "The Moon Rabbit, night 1");
    }

    @Test
    public void recommendedAlbumWithoutLastTrackOpens() throws Exception {
        // The album behind the cover is the view's tag; clearing its last track first checks that
        // the album page still opens and lists part 1.
        View cover = row(list(find(RecommendFragment.class)), "Stories").findViewById(R.id.cover);
        ((Album) cover.getTag()).setLastUptrack(null);
        cover.performClick();
        shows(top(AlbumFragment.class), "Harbour Lights, part 1");
    }

    @Test
    public void bannerCarouselMovesOnEachTick() throws Exception {
        ViewPager pager = (ViewPager) find(RecommendFragment.class).getView().findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        // idleFor advances the main looper's clock by 5 seconds; each step turns the carousel by
        // exactly one item, so first becomes first + 1 and then first + 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(first + 1, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(first + 2, pager.getCurrentItem());
    }

    @Test
    public void bannerPagersHoldJustTheirLivePages() throws Exception {
        // The recommend banners replace the placeholder page the pager started with.
        final ViewPager rec = (ViewPager) find(RecommendFragment.class).getView().findViewById(R.id.pager);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until a loaded banner is among the children, since the pager starts with a
                // placeholder page.
                return bannersIn(rec).contains("Harbour Lights");
            }
        });
        // Three children and no null description: only the three loaded banners are attached and
        // the placeholder is gone.
        assertEquals(3, rec.getChildCount());
        assertFalse(bannersIn(rec).contains(null));
        // The three rank banners share their views round the cycle: a jump and steps back keep
        // one page of each.
        tabs.setCurrentItem(3);
        final ViewPager rank = (ViewPager) find(RankFragment.class).getView().findViewById(R.id.pager);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return rank.getChildCount() >= 2;
            }
        });
        // A jump to item 3 and steps back to 2 and 1, without smooth scrolling.
        for (int item : new int[] {3, 2, 1}) {
            rank.setCurrentItem(item, false);
            // a pager not yet laid out takes the new item at its next layout
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Compared as sets, so order does not matter and a placeholder with a null description
            // would make the sets differ.
            assertEquals(new HashSet<String>(list("Finish", "Short", "Tips")), new HashSet<String>(bannersIn(rank)));
        }
    }

    /**
     * Content descriptions of the attached pages in child order, with null kept for a page that
     * has none.
     */
    private static List<String> bannersIn(ViewPager pager) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            CharSequence d = pager.getChildAt(i).getContentDescription();
            out.add(d == null ? null : d.toString());
        }
        return out;
    }

    @Test
    public void bannerTapsOpenTheirContent() throws Exception {
        Fragment rec = find(RecommendFragment.class);
        // tapBanner turns the pager until the named banner is the page in view, then clicks it.
        tapBanner(rec, "Harbour Lights");
        shows(top(AlbumFragment.class), "Harbour Lights", "共45集");
        back();
        tapBanner(rec, "Picks");
        shows(top(ListenListDetailFragment.class), "Editors' picks", "A hand-picked shelf of complete albums.", "The Silk Road");
        back();
        tapBanner(rec, "About");
        // The about banner starts WebActivityNew instead of pushing a fragment;
        // getNextStartedActivity reads that intent.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivityNew.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("ExtraUrl").endsWith("/web/about.html"));
        tapBanner(rec, "Moon Rabbit");
        // The Moon Rabbit banner starts playing its track rather than opening the album page.
        playing(102001);
        back();
        tabs.setCurrentItem(3);
        Fragment rank = find(RankFragment.class);
        tapBanner(rank, "Finish");
        shows(top(AlbumListFragment.class), "Albums to finish this week", "The Moon Rabbit", "Seven Lanterns", "Rivers of Empire", "Morning Sonatas");
        back();
        tapBanner(rank, "Short");
        shows(top(FocusTrackListFragment.class), "Short listens", "The Moon Rabbit, night 3", "Harbour Lights, part 2");
    }

    @Test
    public void categoryPageHasTagTabsPanelAndLists() throws Exception {
        tabs.setCurrentItem(1);
        // tap finds the view whose only text is Stories and clicks its nearest clickable ancestor.
        tap(find(CategoryFragment.class).getView(), "Stories");
        CategoryContentFragment c = top(CategoryContentFragment.class);
        shows(c, "推荐", "Fairy tales", "Adventure", "Mountain Trail");
        ViewPager pager = (ViewPager) c.getView().findViewById(R.id.content);
        // The pull-down panel lists the tags; picking one turns to its album list.
        c.getView().findViewById(R.id.more_txt).performClick();
        final GridView panel = (GridView) c.getView().findViewById(R.id.panel);
        shows(panel, "推荐", "Fairy tales", "Adventure");
        // Position 2 is the third panel entry, Adventure in the order just checked; idle(1000)
        // lets the pager turn and the panel close.
        panel.performItemClick(panel.getChildAt(2), 2, 2);
        idle(1000);
        assertEquals(2, pager.getCurrentItem());
        assertFalse(panel.isShown());
        // The child manager holds one album list per tag page; find takes the one that is resumed
        // and user-visible, which is the page now shown.
        Fragment tagList = find(c.getChildFragmentManager(), AlbumListFragment.class);
        shows(tagList, "Harbour Lights", "Mountain Trail");
        // The Moon Rabbit is missing, so the list holds only this tag's albums and not the
        // category's recommended ones.
        assertFalse(AppHost.texts(tagList.getView()).contains("The Moon Rabbit"));
        // The recommend tab: a group's "more" opens that tag's albums; the tag grid turns the tabs.
        pager.setCurrentItem(0);
        ListView l = list(find(c.getChildFragmentManager(), CategoryRecommendFragment.class));
        // row scrolls the list until the more-categories row is on screen; only then can
        // findViewById reach its gv_category grid.
        row(l, "更多类别");
        GridView grid = (GridView) l.findViewById(R.id.gv_category);
        // Grid item 0 turns the pager to 1, since page 0 is the recommend page: grid index n goes
        // to page n + 1.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle(700);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // A group's btn_more pushes that tag's album list on top instead of turning the pager.
        row(l, "Adventure").findViewById(R.id.btn_more).performClick();
        shows(top(AlbumListFragment.class), "Adventure", "Harbour Lights", "Mountain Trail");
    }

    @Test
    public void rankPagesLoadFortyAtATime() throws Exception {
        tabs.setCurrentItem(3);
        Fragment rank = find(RankFragment.class);
        shows(rank, "Most played tracks");
        tapRow(list(rank), "Most played tracks");
        RankDetailFragment d = top(RankDetailFragment.class);
        RefreshLoadMoreListView rl = (RefreshLoadMoreListView) d.getView().findViewById(R.id.listview);
        countIs(rl.getRefreshableView(), Track.class, 40);
        scrollToEnd(rl);
        countIs(rl.getRefreshableView(), Track.class, 80);
        scrollToEnd(rl);
        countIs(rl.getRefreshableView(), Track.class, 120);
        scrollToEnd(rl);
        countIs(rl.getRefreshableView(), Track.class, 127);
        // Back at the top, so the search for movement 1 starts from the first rows.
        rl.getRefreshableView().setSelection(0);
        tapRow(rl.getRefreshableView(), "Morning Sonatas, movement 1");
        playing(301001);
        back();
        // Two backs, one for each screen entered since the rank list was shown.
        back();
        tapRow(list(rank), "Most played albums");
        ListView albums = list(top(RankDetailFragment.class));
        // The albums rank holds 12 entries and is never paged here.
        countIs(albums, Album.class, 12);
        tapRow(albums, "The Moon Rabbit");
        shows(top(AlbumFragment.class), "共12集");
    }

    @Test
    public void trackRowsThatFailToComeShowTheErrorAndComeOnRetry() throws Exception {
        // A rank's tracks: the batch of their details fails on the network.
        tabs.setCurrentItem(3);
        Fragment rank = find(RankFragment.class);
        shows(rank, "Most played tracks");
        // Makes the requests for the track batch fail; the one-argument call below lifts this
        // before the retry.
        AppHost.network(null, "tracks/get_batch");
        tapRow(list(rank), "Most played tracks");
        RankDetailFragment d = top(RankDetailFragment.class);
        // The detail page shows the error text instead of rows.
        shows(d, "网络错误");
        AppHost.network(null);
        // The retry text is tapped, and a full first page of 40 tracks must then arrive.
        tap(d.getView(), "点击屏幕重试");
        countIs(list(d), Track.class, 40);
        back();
        // A listen list of tracks, the same way.
        tabs.setCurrentItem(2);
        AppHost.network(null, "tracks/get_batch");
        tapRow(list(find(ListenListFragment.class)), "Evening jazz");
        ListenListDetailFragment l = top(ListenListDetailFragment.class);
        shows(l, "网络错误");
        AppHost.network(null);
        tap(l.getView(), "点击屏幕重试");
        // The listen list shows its first and sixth sets after the retry.
        shows(l, "Blue Evenings, set 1", "Blue Evenings, set 6");
    }

    @Test
    public void listenListsPageWithDateHeaders() throws Exception {
        tabs.setCurrentItem(2);
        RefreshLoadMoreListView rl = (RefreshLoadMoreListView) find(ListenListFragment.class).getView().findViewById(R.id.listview);
        final ListView l = rl.getRefreshableView();
        // The first page holds 20 lists under 13 date headers, the headers counted as String
        // items.
        countIs(l, Column.class, 20);
        assertEquals(13, count(l, String.class));
        // The list comes to rest at its end twice while page 2 loads: page 2 is asked for once.
        l.setSelection(l.getCount() - 1);
        idle(100);
        // Two idle-at-end events in a row; countIs then sees 22 lists, and 22 again after 500 ms,
        // so page 2 was appended only once.
        rl.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        rl.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        countIs(l, Column.class, 22);
        idle(500);
        assertEquals(22, count(l, Column.class));
        // Page 2's first list has the date of page 1's last: no second header for it.
        assertEquals(14, count(l, String.class));
        scrollToEnd(rl);
        // Scrolled to the end again, the list shows the footer text for having loaded everything.
        shows(l, "已经全部加载完毕");
        tapRow(l, "Evening jazz");
        shows(top(ListenListDetailFragment.class), "Evening jazz", "Sonny Park", "Blue Evenings, set 1", "Blue Evenings, set 6");
        back();
        tapRow(l, "Learn some history");
        shows(top(ListenListDetailFragment.class), "Learn some history", "Rivers of Empire", "Engines and Cities");
    }

    @Test
    public void albumPagePagesSortsAndPlays() throws Exception {
        row(list(find(RecommendFragment.class)), "Stories").findViewById(R.id.cover).performClick();
        final AlbumFragment f = top(AlbumFragment.class);
        shows(f, "Harbour Lights", "98.2万", "共45集", "Harbour Lights, part 1");
        // The header's background is the cover, blurred.
        final ImageView bg = (ImageView) f.getView().findViewById(R.id.cover_bg);
        // The header background must be the very Bitmap cached under the cover URL plus /blur; ==
        // compares identity, not pixels.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return bg.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) bg.getDrawable()).getBitmap()
                        == ImageManager.from(a).getFromMemCache("http://media.openapi.test/cover/a101.png/blur");
            }
        });
        f.getView().findViewById(R.id.album_intro).performClick();
        shows(top(AlbumIntroFragment.class), "A lighthouse keeper's daughter sails the northern coast.");
        back();
        f.getView().findViewById(R.id.related_album).performClick();
        shows(top(AlbumListFragment.class), "相关专辑", "The Moon Rabbit", "Seven Lanterns", "Mountain Trail");
        back();
        RefreshLoadMoreListView rl = (RefreshLoadMoreListView) f.getView().findViewById(R.id.listview);
        ListView l = rl.getRefreshableView();
        // The album's 45 tracks come 20 per page: 20, 40, then the last 5.
        countIs(l, Track.class, 20);
        scrollToEnd(rl);
        countIs(l, Track.class, 40);
        scrollToEnd(rl);
        countIs(l, Track.class, 45);
        // sort reverses the order and reloads from the first page.
        f.getView().findViewById(R.id.sort).performClick();
        // part 45 is already shown before the reversed first page answers and replaces the rows
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Item positions count the list headers, so the first track sits at
                // getHeaderViewsCount.
                return ((Track) l.getItemAtPosition(l.getHeaderViewsCount())).getDataId() == 101045;
            }
        });
        // After reversing, exactly one page of 20 is shown, not the 45 of the old order.
        assertEquals(20, count(l, Track.class));
        scrollToEnd(rl);
        countIs(l, Track.class, 40);
        // Two reversed pages run from part 45 down to part 6: 45 - 39 = 6 at the 40th track.
        assertEquals(101006, ((Track) l.getItemAtPosition(l.getHeaderViewsCount() + 39)).getDataId());
        l.setSelection(0);
        tapRow(l, "Harbour Lights, part 44");
        playing(101044);
        back();
        // Back from the player, the playing row shows its play icon.
        assertEquals(View.VISIBLE, row(l, "Harbour Lights, part 44").findViewById(R.id.play_icon).getVisibility());
        View row = row(l, "Harbour Lights, part 43");
        final Track track = (Track) l.getItemAtPosition(l.getPositionForView(row));
        row.findViewById(R.id.download).performClick();
        // The download button is disabled right after the tap; the wait below runs until the track
        // counts as downloaded.
        assertFalse(row.findViewById(R.id.download).isEnabled());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return DownloadTools.isTrackDownloaded(track);
            }
        });
    }

    @Test
    public void sortTappedWhileAPageLoadsShowsTheNewOrder() throws Exception {
        row(list(find(RecommendFragment.class)), "Stories").findViewById(R.id.cover).performClick();
        final AlbumFragment f = top(AlbumFragment.class);
        RefreshLoadMoreListView rl = (RefreshLoadMoreListView) f.getView().findViewById(R.id.listview);
        final ListView l = rl.getRefreshableView();
        countIs(l, Track.class, 20);
        // the second page is asked for, and the order is flipped before it answers
        scrollToEnd(rl);
        f.getView().findViewById(R.id.sort).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((Track) l.getItemAtPosition(l.getHeaderViewsCount())).getDataId() == 101045;
            }
        });
        // Only the reversed first page: a late page 2 of the old order would give 40 here.
        assertEquals(20, count(l, Track.class));
        scrollToEnd(rl);
        countIs(l, Track.class, 40);
        // The same order and ids as when sort is tapped on a settled list.
        assertEquals(101006, ((Track) l.getItemAtPosition(l.getHeaderViewsCount() + 39)).getDataId());
    }

    @Test
    public void subscribeFromAlbumPageAndAlbumRows() throws Exception {
        final AlbumCollectManager store = AlbumCollectManager.getInstance(a);
        row(list(find(RecommendFragment.class)), "Stories").findViewById(R.id.cover).performClick();
        View page = top(AlbumFragment.class).getView();
        // The album page's collect button both saves album 101 in AlbumCollectManager and changes
        // its label.
        page.findViewById(R.id.collect_album).performClick();
        shows(page.findViewById(R.id.collect_album), "已收藏");
        assertNotNull(store.getAlbum(101));
        // idle(700) spaces the two taps on the same button.
        idle(700);
        page.findViewById(R.id.collect_album).performClick();
        shows(page.findViewById(R.id.collect_album), "收藏");
        assertNull(store.getAlbum(101));
        back();
        // The rows of the rank, listen list, category and album lists.
        tabs.setCurrentItem(3);
        tapRow(list(find(RankFragment.class)), "Most played albums");
        // Rows in the rank, listen list, category recommend and tag lists toggle albums 102, 203,
        // 302 and 303 respectively.
        toggleRow(list(top(RankDetailFragment.class)), "The Moon Rabbit", 102);
        back();
        tabs.setCurrentItem(2);
        tapRow(list(find(ListenListFragment.class)), "Learn some history");
        toggleRow(list(top(ListenListDetailFragment.class)), "Radio Century", 203);
        back();
        tabs.setCurrentItem(1);
        tap(find(CategoryFragment.class).getView(), "Music");
        CategoryContentFragment c = top(CategoryContentFragment.class);
        shows(c, "Blue Evenings");
        toggleRow(list(find(c.getChildFragmentManager(), CategoryRecommendFragment.class)), "Blue Evenings", 302);
        ((ViewPager) c.getView().findViewById(R.id.content)).setCurrentItem(1);
        Fragment tagList = find(c.getChildFragmentManager(), AlbumListFragment.class);
        shows(tagList, "Quartet Hours");
        toggleRow(list(tagList), "Quartet Hours", 303);
    }

    /** Collects the row's album with its button, then takes it out (after the confirmation). */
    private void toggleRow(ListView l, String title, final long albumId) throws Exception {
        // action_iv is the row's collect button.
        final ImageView button = (ImageView) row(l, title).findViewById(R.id.action_iv);
        button.performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Both the saved album and the success toast are awaited, since the save and the
                // toast may come at different times.
                return AlbumCollectManager.getInstance(a).getAlbum(albumId) != null
                        && "收藏成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A pause before the second tap on the same button.
        idle(700);
        button.performClick();
        // Removal asks first: the latest dialog's ok button confirms it.
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok_btn).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return AlbumCollectManager.getInstance(a).getAlbum(albumId) == null
                        && "已取消收藏".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    // ---- a user's taps and looks, and waits for the app ----

    private void playing(final long trackId) throws Exception {
        // Polls until the player is playing a Track with this id, then checks that the play layout
        // is visible.
        final XmPlayerManager player = XmPlayerManager.getInstance(a);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return player.isPlaying() && player.getCurrSound() instanceof Track
                        && ((Track) player.getCurrSound()).getDataId() == trackId;
            }
        });
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_fragment_layout).getVisibility());
    }

    /**
     * Up to 8 turns of the pager; a page matches only when its description is the title and its
     * left edge equals the pager's scroll, which makes it the page in view and not a neighbour
     * laid out beside it.
     */
    private void tapBanner(Fragment f, String title) throws Exception {
        ViewPager pager = (ViewPager) f.getView().findViewById(R.id.pager);
        for (int turn = 0; turn < 8; turn++) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (title.contentEquals(page.getContentDescription()) && page.getLeft() == pager.getScrollX()) {
                    page.performClick();
                    return;
                }
            }
            // Moves one item on without animation; idle(50) lets the pager lay out its new pages.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            idle(50);
        }
        throw new AssertionError("no banner " + title);
    }

    /**
     * onBackPressed, then 700 ms for the pop to finish.
     */
    private void back() throws Exception {
        a.onBackPressed();
        idle(700);
    }

    /**
     * Waits by the wall clock, passing time through AppHost.waitFor's polling until ms have gone
     * by.
     */
    private void idle(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Fails the test when AppHost.waitFor reports false.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(AppHost.waitFor(condition));
    }

    private static void shows(Fragment f, String... texts) throws Exception {
        shows(f.getView(), texts);
    }

    /**
     * Waits until every text is among the view's texts, in any order; on failure the message lists
     * both the wanted and the shown texts.
     */
    private static void shows(final View v, final String... texts) throws Exception {
        if (!AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.texts(v).containsAll(list(texts));
            }
        })) {
            throw new AssertionError(list(texts) + " not all in " + AppHost.texts(v));
        }
    }

    /**
     * A mutable copy, so it can be compared with the lists AppHost.texts returns.
     */
    private static List<String> list(String... texts) {
        return new ArrayList<String>(java.util.Arrays.asList(texts));
    }

    /**
     * Counts items of the type at every position, headers and footers included; for Column it also
     * fails if a title turns up twice, which catches a page appended twice.
     */
    private static int count(ListView l, Class<?> type) {
        int n = 0;
        HashSet<Object> seen = new HashSet<Object>();
        for (int i = 0; i < l.getCount(); i++) {
            Object item = l.getItemAtPosition(i);
            if (type.isInstance(item)) {
                n++;
                assertTrue("shown twice: " + item, type != Column.class || seen.add(((Column) item).getColumnTitle()));
            }
        }
        return n;
    }

    /**
     * Waits for at least n and then asserts exactly n, so a double load is caught: waiting for 40
     * and getting 80 fails.
     */
    private static void countIs(final ListView l, final Class<?> type, final int n) throws Exception {
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(l, type) >= n;
            }
        });
        assertEquals(n, count(l, type));
    }

    /**
     * Brings the last position on screen and then reports the list idle, the state in which
     * RefreshLoadMoreListView asks for the next page.
     */
    private void scrollToEnd(RefreshLoadMoreListView rl) throws Exception {
        ListView l = rl.getRefreshableView();
        l.setSelection(l.getCount() - 1);
        idle(100);
        rl.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The shown row holding the text, scrolling the list down to it (once the list has it). */
    private View row(final ListView l, final String text) throws Exception {
        final View[] found = new View[1];
        final int[] next = {0};
        AppHost.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < l.getChildCount(); i++) {
                    if (AppHost.texts(l.getChildAt(i)).contains(text)) {
                        found[0] = l.getChildAt(i);
                        return true;
                    }
                }
                l.setSelection(next[0]);
                // Math.max(1, ...) keeps the modulo from dividing by zero while the list is still
                // empty.
                next[0] = (next[0] + 2) % Math.max(1, l.getCount());
                return false;
            }
        });
        // found stays null only when the wait ended without the text.
        if (found[0] == null) {
            throw new AssertionError("no row " + text + " in " + AppHost.texts(l));
        }
        return found[0];
    }

    private void tapRow(ListView l, String text) throws Exception {
        View row = row(l, text);
        int position = l.getPositionForView(row);
        // Clicks with the row's real position and id, so the list's item click listener sees what
        // a touch would give it.
        l.performItemClick(row, position, l.getItemIdAtPosition(position));
    }

    /** Taps the clickable view that holds the text. */
    private void tap(View root, String text) throws Exception {
        View v = root instanceof ListView ? row((ListView) root, text) : null;
        for (View child : all(v == null ? root : v)) {
            if (AppHost.texts(child).equals(list(text)) && !(child instanceof ViewGroup)) {
                v = child;
            }
        }
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(300);
    }

    /**
     * The view followed by all its descendants, depth-first.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<View>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * R.id.listview is either a plain ListView or a RefreshLoadMoreListView wrapping one.
     */
    private static ListView list(Fragment f) {
        View v = f.getView().findViewById(R.id.listview);
        return v instanceof ListView ? (ListView) v : ((RefreshLoadMoreListView) v).getRefreshableView();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T top(final Class<T> type) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = a.getManageFragment().getCurrentFragment();
                return type.isInstance(f) && f.getView() != null;
            }
        });
        return (T) a.getManageFragment().getCurrentFragment();
    }

    /**
     * Searches from the activity's own manager, through the child managers below it.
     */
    private <T extends Fragment> T find(Class<T> type) {
        return find(a.getSupportFragmentManager(), type);
    }

    /** The resumed fragment of the type, in the manager or the managers under it. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // getFragments can return null when nothing was ever added, so an empty list stands in for
        // the loop.
        for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
            if (f != null && type.isInstance(f) && f.isResumed() && f.getUserVisibleHint()) {
                return (T) f;
            }
            T in = f != null && f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (in != null) {
                return in;
            }
        }
        return null;
    }
}
