/*
 * Drives the me tab's download, collection and history pages and the download flows through
 * MainActivity under Robolectric, checking adapter items, player state, Downloader tasks and the
 * saved collections and history. setUp grants storage and sets wifi before launching; tearDown
 * settles the app and sets the server's audio rate back to 0, which one test raises. Waiting goes
 * through await, which polls AppHost.waitFor and puts the window's texts in the failure message;
 * idle advances the main looper's clock, while again sleeps in real time. Rows are reached by
 * adapter index through row and tap, with headers added, and tracks and albums are fetched from
 * the server with CommonRequest.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.framework.download.DownLoadedAlbum;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.adapter.album.SectionAdapter;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.fragment.album.AlbumSectionDownloadFragment;
import com.ximalaya.ting.android.htc.fragment.download.DownloadedFragment;
import com.ximalaya.ting.android.htc.fragment.download.DownloadedTrackListFragment;
import com.ximalaya.ting.android.htc.fragment.download.DownloadingFragment;
import com.ximalaya.ting.android.htc.fragment.mine.CollectFragment;
import com.ximalaya.ting.android.htc.fragment.mine.HistoryFragment;
import com.ximalaya.ting.android.htc.fragment.play.PlayFragment;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.LastUpTrack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The jobs of the me tab and of downloads (issue 12), each run from MainActivity on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {
    /**
     * Reassigned when a test launches the app a second time.
     */
    private MainActivity a;
    /**
     * The first window's decor view, whose texts go into every await failure message.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // On wifi, and storage allowed when the app asks.
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so downloads can save without a request;
        // aFirstDownloadAsksForStorage denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        a = AppHost.launch();
        root = a.getWindow().getDecorView();
    }

    @After
    public void tearDown() throws Exception {
        // TestHost.startServer() gives the server whose audio rate
        // downloadingShowsProgressPausesResumesAndDeletes sets to 1500; putting it back to 0 keeps
        // later tests from starting at that rate.
        AppHost.settle();
        TestHost.startServer().setAudioRate(0);
    }

    @Test
    public void meTabHasDownloadsCollectionAndHistoryTabs() throws Exception {
        ViewPager pager = openMe(0);
        // The me pager's titles for pages 0, 1 and 2.
        assertEquals("下载", pager.getAdapter().getPageTitle(0));
        assertEquals("收藏", pager.getAdapter().getPageTitle(1));
        assertEquals("历史", pager.getAdapter().getPageTitle(2));
        await(() -> shown(DownloadedFragment.class, "推荐下载"));
        // Clicking the third tab in the strip turns the pager to page 2.
        tab(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        await(() -> shown(HistoryFragment.class, "还没有播放历史"));
        tab(1).performClick();
        // The collection page, even when empty, has the recommend label among its items.
        await(() -> find(CollectFragment.class) != null && items(list(CollectFragment.class)).contains(CollectFragment.LABEL_RECOMMEND));
    }

    @Test
    public void subscriptionsShowUpdatesAndRecommendationsOpenAndUnsubscribe() throws Exception {
        // Subscribed when part 44 was the newest; the server now has part 45.
        Album album = album(101);
        LastUpTrack last = new LastUpTrack();
        last.setTrackId(101044);
        last.setTrackTitle("Harbour Lights, part 44");
        // Dated one day (24 * 3600000 ms) before the server's last update, so the saved album
        // looks older than the server's.
        last.setUpdatedAt(album.getLastUptrack().getUpdatedAt() - 24 * 3600000L);
        album.setLastUptrack(last);
        AlbumCollectManager.getInstance(a).putAlbum(album);

        openMe(1);
        ListView list = list(CollectFragment.class);
        await(() -> items(list).contains(CollectFragment.LABEL_RECOMMEND));
        List<String> items = items(list);
        // The collected header label, the subscribed album, the recommend label and the first
        // recommended album, in that order.
        assertEquals(Arrays.asList("我的收藏", "Harbour Lights", CollectFragment.LABEL_RECOMMEND, "The Moon Rabbit"), items.subList(0, 4));
        // Album 101 is not repeated among the recommendations.
        assertEquals(1, Collections.frequency(items, "Harbour Lights"));
        // Row 1 is the subscribed album; it shows the new-update mark and the server's newest
        // title.
        await(() -> row(list, 1).findViewById(R.id.iv_new_update).getVisibility() == View.VISIBLE);
        assertEquals("Harbour Lights, part 45", ((TextView) row(list, 1).findViewById(R.id.subtitle)).getText().toString());

        // Opening it shows the album and the mark goes.
        tap(list, 1);
        assertEquals(AlbumFragment.class, top().getClass());
        assertTrue(top().getArguments().getString("album").contains("\"id\":101"));
        // Opening the album writes the newest track, 101045, into the saved copy, which clears the
        // mark.
        await(() -> AlbumCollectManager.getInstance(a).getAlbum(101).getLastUptrack().getTrackId() == 101045);
        a.onBackPressed();
        await(() -> row(list, 1).findViewById(R.id.iv_new_update).getVisibility() != View.VISIBLE);

        // A recommended album opens without being subscribed.
        tap(list, 3);
        assertTrue(top().getArguments().getString("album").contains("\"albumTitle\":\"The Moon Rabbit\""));
        idle(500);
        assertNull(AlbumCollectManager.getInstance(a).getAlbum(102));
        a.onBackPressed();

        // Unsubscribing needs the dialog's ok; afterwards the header label is gone and the
        // recommend label comes first.
        row(list, 1).findViewById(R.id.action_iv).performClick();
        ok();
        await(() -> !items(list).contains("我的收藏"));
        assertNull(AlbumCollectManager.getInstance(a).getAlbum(101));
        assertEquals(CollectFragment.LABEL_RECOMMEND, items(list).get(0));
    }

    @Test
    public void emptyCollectionShowsItsEmptyViewWhenNoRecommendationsCome() throws Exception {
        openMe(1);
        ListView list = list(CollectFragment.class);
        await(() -> items(list).contains(CollectFragment.LABEL_RECOMMEND));
        // Nothing subscribed, and the recommendations fail when the list is pulled.
        AppHost.network(null, "albums/recommend_collect");
        ((RefreshLoadMoreListView) find(CollectFragment.class).getView().findViewById(R.id.listview)).setRefreshing(true);
        await(() -> shown(CollectFragment.class, "还没有收藏专辑"));
    }

    @Test
    public void historyKeepsOneTrackPerAlbumGoesOnAndDeletes() throws Exception {
        final XmPlayerManager player = XmPlayerManager.getInstance(a);
        // 102003 and 102005 belong to one album and 301002 to another; the history head is awaited
        // after each start.
        player.playList(tracks("102003,102005"), 0);
        awaitHistoryHead(102003);
        player.playNext();
        awaitHistoryHead(102005);
        player.playList(tracks("301002"), 0);
        awaitHistoryHead(301002);

        openMe(2);
        ListView list = list(HistoryFragment.class);
        // Two entries, newest first: the album's later track 102005 took the place of 102003.
        await(() -> items(list).equals(Arrays.asList("Morning Sonatas, movement 2", "The Moon Rabbit, night 5")));

        // The album's page of tracks is played from the track where it stopped.
        tap(list, 1);
        // Tapping the entry loads the album's page of 12 tracks and starts at index 4, the fifth
        // track, 102005.
        await(() -> player.getCurrSound() != null && player.getCurrSound().getDataId() == 102005);
        assertEquals(12, player.getPlayListSize());
        assertEquals(4, player.getCurrentIndex());
        a.onBackPressed();

        // Row 1's action_iv deletes one entry and needs no dialog.
        row(list, 1).findViewById(R.id.action_iv).performClick();
        await(() -> items(list).equals(Arrays.asList("The Moon Rabbit, night 5")));
        assertEquals(1, HistoryManager.getInstance(a).getTrackList().size());

        // The header's action_name clears the whole history once the dialog is confirmed.
        list.findViewById(R.id.action_name).performClick();
        ok();
        await(() -> shown(HistoryFragment.class, "还没有播放历史"));
        assertTrue(HistoryManager.getInstance(a).getTrackList().isEmpty());
    }

    @Test
    public void historyShowsWhereEachSoundWasLeftAndPlaysOnFromThere() throws Exception {
        XmPlayerManager player = XmPlayerManager.getInstance(a);
        player.playList(tracks("102003"), 0);
        await(() -> player.isPlaying());
        // Advances the looper clock by 40 s of play; starting another list then saves 102003's
        // position at 40 s.
        idle(40000);
        player.playList(tracks("301002"), 0);
        awaitHistoryHead(301002);
        openMe(2);
        ListView list = list(HistoryFragment.class);
        await(() -> AppHost.texts(row(list, 1)).contains("上次播放至：00分40秒"));
        tap(list, 1);
        await(() -> player.isPlaying() && player.getCurrSound().getDataId() == 102003);
        idle(1500);
        // 40 s saved plus 1.5 s played is read as 41 whole seconds.
        assertEquals(41, ((Track) player.getCurrSound()).getLastPlayedMills() / 1000);

        // a new launch: the play bar has the sound where it was left, and play goes on from there
        AppHost.controller.pause();
        a = AppHost.launch();
        View bar = a.findViewById(R.id.play_bar_layout);
        await(() -> AppHost.texts(bar).contains("The Moon Rabbit, night 3"));
        XmPlayerManager again = XmPlayerManager.getInstance(a);
        assertEquals(41, ((Track) again.getCurrSound()).getLastPlayedMills() / 1000);
        bar.findViewById(R.id.btn_play).performClick();
        await(() -> again.isPlaying());
        idle(1500);
        // 41 s saved plus 1.5 s played again is read as 42 whole seconds.
        assertEquals(42, ((Track) again.getCurrSound()).getLastPlayedMills() / 1000);

        // played to its end (230 s), it starts from the beginning when played again
        idle(190000);
        await(() -> again.getCurrentIndex() == 3);
        again.playPre();
        await(() -> again.isPlaying() && again.getCurrentIndex() == 2);
        idle(1500);
        // The finished track, back at index 2, starts again from the beginning: 1 s after 1.5 s of
        // play.
        assertEquals(1, ((Track) again.getCurrSound()).getLastPlayedMills() / 1000);
    }

    @Test
    public void downloadedAlbumsListSortPlayAndDelete() throws Exception {
        // addTask must accept both; the finished tasks are then awaited.
        for (Track t : tracks("102001,102002")) {
            assertTrue(DownloadTools.addTask(t));
        }
        final Downloader d = Downloader.getCurrentInstance();
        await(() -> d.getFinishedTasks().size() == 2);

        // The saved volume index points past the volumes there are before the page opens.
        cardRemoved();
        openMe(0);
        ListView albums = list(DownloadedFragment.class);
        // The downloaded album comes before the recommend label; the album row shows 2 tracks and
        // the header the space in use.
        await(() -> items(albums).size() > 2 && items(albums).subList(0, 2).equals(Arrays.asList("The Moon Rabbit", "推荐下载")));
        assertTrue(AppHost.texts(albums).contains("2集"));
        assertTrue(AppHost.texts(albums).get(1).startsWith("已占用"));

        tap(albums, 0);
        DownloadedTrackListFragment page = (DownloadedTrackListFragment) top();
        ListView list = list(page);
        await(() -> items(list).equals(Arrays.asList("The Moon Rabbit, night 1", "The Moon Rabbit, night 2")));
        // The sort control is found in the track list itself.
        TextView sort = (TextView) list.findViewById(R.id.sort);
        sort.performClick();
        await(() -> items(list).equals(Arrays.asList("The Moon Rabbit, night 2", "The Moon Rabbit, night 1")));
        // A tap on the same view too soon after the last is ignored; again waits that guard out.
        again();
        sort.performClick();
        await(() -> items(list).get(0).equals("The Moon Rabbit, night 1"));

        final XmPlayerManager player = XmPlayerManager.getInstance(a);
        tap(list, 0);
        await(() -> player.getCurrSound() != null && player.getCurrSound().getDataId() == 102001 && player.isPlaying());
        assertFalse(player.isOnlineSource());
        // The player plays the downloaded file, not the online source.
        assertEquals(d.getData(102001).getTrack().getDownloadedSaveFilePath(), player.getCurPlayUrl());

        File second = new File(d.getData(102002).getTrack().getDownloadedSaveFilePath());
        // btn deletes the second download; the wait runs until its file is gone and the header
        // counts 1.
        row(list, 1).findViewById(R.id.btn).performClick();
        await(() -> !second.exists());
        assertTrue(AppHost.texts(list).contains("已下载(1)"));
        again();
        // The third tap on sort in this test: descending, ascending, descending.
        sort.performClick();
        idle(300);
        assertEquals(Arrays.asList("The Moon Rabbit, night 1"), items(list));

        // Opened again, the list and its sort icon follow the saved order (now descending).
        a.onBackPressed();
        await(() -> AppHost.texts(albums).contains("1集"));
        tap(albums, 0);
        await(() -> top() != page && top() instanceof DownloadedTrackListFragment && items(list(top())).size() == 1);
        TextView sort2 = (TextView) list(top()).findViewById(R.id.sort);
        // The reopened page is a new fragment whose sort icon shows the saved descending order.
        assertEquals(R.drawable.ic_album_sort_desc, shadowOf(sort2.getCompoundDrawables()[0]).getCreatedFromResId());
        a.onBackPressed();
        // The album's action_iv deletes all its downloads after the dialog's ok.
        row(albums, 0).findViewById(R.id.action_iv).performClick();
        ok();
        await(() -> "推荐下载".equals(items(albums).get(0)) && d.getFinishedTasks().isEmpty());
    }

    @Test
    public void downloadingShowsProgressPausesResumesAndDeletes() throws Exception {
        // With the rate at 1500, the three tasks are seen mid-download below.
        TestHost.startServer().setAudioRate(1500);
        for (Track t : tracks("102001,102002,102003")) {
            assertTrue(DownloadTools.addTask(t));
        }
        cardRemoved();
        openMe(0);
        await(() -> shown(DownloadedFragment.class, "正在下载3条声音"));
        ((View) find(DownloadedFragment.class).getView().findViewById(R.id.downloading_count).getParent()).performClick();
        await(() -> top() instanceof DownloadingFragment && top().getView() != null);
        View view = top().getView();
        ListView list = (ListView) view.findViewById(R.id.listview);
        final Downloader d = Downloader.getCurrentInstance();
        // The adapter holds one item more than the tasks: 4 for 3 here, then 3 for 2 and 2 for 1
        // below.
        await(() -> list.getAdapter().getCount() == 4
                && ((android.widget.ProgressBar) row(list, 0).findViewById(R.id.progress)).getProgress() > 0);
        // The size text ends in the total size of the test audio.
        assertTrue(((TextView) row(list, 0).findViewById(R.id.download_size)).getText().toString().endsWith("M/0.02M"));
        assertEquals("正在下载", ((TextView) row(list, 0).findViewById(R.id.pause_txt)).getText().toString());

        // Tapping the running row pauses it and the next task moves up; a second tap after the
        // guard resumes it.
        tap(list, 0);
        await(() -> status(d, 102001) == 2 && status(d, 102002) == 1);
        await(() -> "已暂停下载".equals(((TextView) row(list, 0).findViewById(R.id.pause_txt)).getText().toString()));
        again();
        tap(list, 0);
        await(() -> status(d, 102001) == 0);

        // batch_pause puts all three tasks in the same status; batch_resume then shows and
        // restarts downloading.
        view.findViewById(R.id.batch_pause).performClick();
        await(() -> status(d, 102001) == 2 && status(d, 102002) == 2 && status(d, 102003) == 2);
        await(() -> view.findViewById(R.id.batch_resume).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.batch_resume).performClick();
        await(() -> d.hasDownloadingTask());

        // Deleting row 2 after the dialog leaves 2 tasks and 3 adapter items.
        row(list, 2).findViewById(R.id.delete).performClick();
        ok();
        await(() -> d.getUnfinishedTasks().size() == 2 && list.getAdapter().getCount() == 3);

        // clear_all removes every unfinished task, and the page shows its empty text.
        view.findViewById(R.id.clear_all).performClick();
        ok();
        await(() -> d.getUnfinishedTasks().isEmpty());
        assertEquals("亲~ 你暂时没有下载任务哦", ((TextView) view.findViewById(R.id.progress_tv)).getText().toString());

        // A sound added later brings back the header with its batch buttons.
        assertTrue(DownloadTools.addTask(tracks("102004").get(0)));
        await(() -> list.getAdapter().getCount() == 2 && view.findViewById(R.id.clear_all).isShown());
    }

    @Test
    public void batchDownloadPicksTracksOfASectionAndDownloadsThem() throws Exception {
        cardRemoved();
        openMe(0);
        ListView albums = list(DownloadedFragment.class);
        await(() -> items(albums).contains("Harbour Lights"));
        tap(albums, items(albums).indexOf("Harbour Lights"));
        await(() -> top() instanceof AlbumFragment && top().getView() != null);
        View album = top().getView();
        await(() -> album.findViewById(R.id.download_album) != null);
        // The network is gone while the section page asks for its tracks, and back for the retry.
        OkHttpClient online = BaseCall.getOkHttpClient();
        OkHttpClient offline = new OkHttpClient();
        offline.interceptors().add(chain -> { throw new IOException("network unreachable"); });
        BaseCall.setOkHttpClient(offline);
        try {
            album.findViewById(R.id.download_album).performClick();
            await(() -> top() instanceof AlbumSectionDownloadFragment && top().getView() != null && AppHost.texts(top().getView()).contains("点击屏幕重试"));
        } finally {
            // Restored in finally, so the retry below and later tests reach the server even if the
            // wait failed.
            BaseCall.setOkHttpClient(online);
        }
        View page = top().getView();
        ((View) withText(page, "点击屏幕重试").getParent()).performClick();
        await(() -> AppHost.texts(page).contains("第1~45集"));
        assertTrue(AppHost.texts(page).contains("共45集"));
        // 45 tracks at 50 per section make one section, labelled 1~45.
        assertEquals(1, ((android.widget.GridView) page.findViewById(R.id.section_listview)).getAdapter().getCount());

        ListView list = (ListView) page.findViewById(R.id.content);
        // Taps check rows 0 and 1, which enables the download button.
        tap(list, 0);
        tap(list, 1);
        assertTrue(((android.widget.CheckBox) row(list, 1).findViewById(R.id.checkbox)).isChecked());
        assertTrue(page.findViewById(R.id.download).isEnabled());
        page.findViewById(R.id.download).performClick();
        final Downloader d = Downloader.getCurrentInstance();
        await(() -> d.getFinishedTasks().size() == 2);
        assertTrue(d.isAddToDownload(d.getData(101001).getTrack()) && d.getData(101002) != null);
        idle(1100);
        // After the download starts and 1100 ms pass, the boxes are cleared.
        assertFalse(((android.widget.CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void sectionsAreFiftyTracksEach() {
        // 120 tracks at 50 per section give 3 sections: 1~50, 51~100 and 101~120.
        SectionAdapter sections = new SectionAdapter(a, 120, 50);
        assertEquals(3, sections.getCount());
        assertEquals("101~120", sections.getItem(2));
    }

    @Test
    public void oneTrackDownloadsFromItsRowAndFromThePlayerAndPlaysFromItsFile() throws Exception {
        openMe(0);
        ListView albums = list(DownloadedFragment.class);
        await(() -> items(albums).contains("The Moon Rabbit"));
        // lastIndexOf picks the last row with that title, not a downloaded album's row.
        tap(albums, items(albums).lastIndexOf("The Moon Rabbit"));
        await(() -> top() instanceof AlbumFragment && top().getView() != null);
        Fragment album = top();
        ListView list = list(album);
        await(() -> AppHost.texts(list).contains("The Moon Rabbit, night 1"));
        View btn = row(list, 0).findViewById(R.id.download);
        btn.performClick();
        // The row's button is disabled right after the tap.
        assertFalse(btn.isEnabled());
        final Downloader d = Downloader.getCurrentInstance();
        // listed once its row is saved
        await(() -> d.isAddToDownload(tracks("102001").get(0)));
        await(() -> d.getFinishedTasks().size() == 1);

        final XmPlayerManager player = XmPlayerManager.getInstance(a);
        tap(list, 0);
        await(() -> player.getCurrSound() != null && player.getCurrSound().getDataId() == 102001 && player.isPlaying());
        // Once downloaded, the track plays from its saved file.
        assertEquals(d.getFinishedTasks().get(0).getTrack().getDownloadedSaveFilePath(), player.getCurPlayUrl());

        PlayFragment play = find(PlayFragment.class);
        play.getView().findViewById(R.id.btn_next).performClick();
        await(() -> player.getCurrSound().getDataId() == 102002);
        // The player's download button downloads the next track, now current.
        play.getView().findViewById(R.id.btn_to_download).performClick();
        await(() -> d.getFinishedTasks().size() == 2);
        assertTrue(DownloadTools.isTrackDownloaded(tracks("102002").get(0)));
    }

    @Test
    public void aFirstDownloadAsksForStorage() throws Exception {
        // storage never asked for yet: the system's request is made
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMe(0);
        ListView albums = list(DownloadedFragment.class);
        await(() -> items(albums).contains("The Moon Rabbit"));
        tap(albums, items(albums).lastIndexOf("The Moon Rabbit"));
        await(() -> top() instanceof AlbumFragment && top().getView() != null);
        ListView list = list(top());
        await(() -> AppHost.texts(list).contains("The Moon Rabbit, night 1"));
        row(list, 0).findViewById(R.id.download).performClick();
        // The tap asks the system for the storage permission and for nothing else.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }

    // ---- helpers ----

    private ViewPager openMe(int tab) throws Exception {
        // R.id.me opens the me tab; its pager is awaited before the page is set.
        a.findViewById(R.id.me).performClick();
        await(() -> a.findViewById(R.id.content) instanceof ViewPager);
        ViewPager pager = (ViewPager) a.findViewById(R.id.content);
        pager.setCurrentItem(tab);
        idle(100);
        return pager;
    }

    private View tab(int i) {
        // The tab at i inside the strip's first child.
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i);
    }

    private Fragment top() {
        // Read at once, without waiting for the fragment or its view.
        return a.getManageFragment().getCurrentFragment();
    }

    private <T extends Fragment> T find(Class<T> c) {
        return find(a.getSupportFragmentManager(), c);
    }

    /**
     * Depth-first, each added fragment with a view checked before its children; unlike a resumed
     * check, a fragment off screen in a pager also matches.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> c) {
        for (Fragment f : fm.getFragments() == null ? new ArrayList<Fragment>() : fm.getFragments()) {
            if (f != null && f.isAdded() && f.getView() != null) {
                T t = c.isInstance(f) ? c.cast(f) : find(f.getChildFragmentManager(), c);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private boolean shown(Class<? extends Fragment> c, String text) {
        Fragment f = find(c);
        return f != null && AppHost.texts(f.getView()).contains(text);
    }

    private ListView list(Class<? extends Fragment> c) throws Exception {
        // Waits for the fragment first, since list(Fragment) reads its view directly.
        await(() -> find(c) != null);
        return list(find(c));
    }

    private static ListView list(Fragment f) {
        return ((RefreshLoadMoreListView) f.getView().findViewById(R.id.listview)).getRefreshableView();
    }

    /** The shown row of an adapter index (list headers not counted). */
    private View row(ListView list, int index) throws Exception {
        // With one header, index 1 is position 2; the list is scrolled only when that position is
        // off screen, and the wait ends once it is attached.
        final int p = index + list.getHeaderViewsCount();
        if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
            list.setSelection(p);
        }
        await(() -> p >= list.getFirstVisiblePosition() && p - list.getFirstVisiblePosition() < list.getChildCount());
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    private void tap(ListView list, int index) throws Exception {
        int p = index + list.getHeaderViewsCount();
        // Clicks with the position and id a touch on that row would give.
        list.performItemClick(row(list, index), p, list.getItemIdAtPosition(p));
        idle(100);
    }

    /** The list's rows: labels, album and track titles. */
    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof String) {
                out.add((String) o);
            } else if (o instanceof Album) {
                out.add(((Album) o).getAlbumTitle());
            } else if (o instanceof DownLoadedAlbum) {
                out.add(((DownLoadedAlbum) o).getAlbum().getAlbumTitle());
            } else if (o instanceof Track) {
                out.add(((Track) o).getTrackTitle());
            }
        }
        return out;
    }

    /** Downloads were set to go to a card since taken out: the saved volume index is past the volumes there are. */
    private void cardRemoved() {
        // Volume indices run from 0 to size - 1, so size is one past the last.
        SharedPreferencesUtil.getInstance(a).saveInt("store_position_setting", StorageUtils.getVoldFilePaths().size());
    }

    /**
     * Depth-first, the first TextView whose text is exactly the given one, or null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int status(Downloader d, long id) {
        Request r = d.getData(id);
        // -2 when the Downloader holds no request for the id, otherwise the track's own download
        // status.
        return r == null ? -2 : r.getTrack().getDownloadStatus();
    }

    private void awaitHistoryHead(long id) throws Exception {
        // The newest history entry is at index 0.
        await(() -> !HistoryManager.getInstance(a).getTrackList().isEmpty()
                && HistoryManager.getInstance(a).getTrackList().get(0).getDataId() == id);
    }

    private void ok() throws Exception {
        // Lets the dialog show before its ok is clicked, then lets the click take effect.
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_btn).performClick();
        idle(100);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // On failure the message carries the texts of the first window.
        assertTrue(AppHost.texts(root).toString(), AppHost.waitFor(condition));
    }

    /** Waits out OneClickHelper's guard against a second tap on the same view. */
    private static void again() throws InterruptedException {
        // Real time, since idle only moves the main looper's clock.
        Thread.sleep(650);
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms and runs what falls due, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Track> tracks(String ids) throws Exception {
        final List<Track> out = new ArrayList<Track>();
        // The ids are comma-separated; on an error the list stays empty and the await below fails.
        CommonRequest.getBatchTracks(params("ids", ids), new IDataCallBack<BatchTrackList>() {
            @Override
            public void onSuccess(BatchTrackList list) {
                out.addAll(list.getTracks());
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        await(() -> !out.isEmpty());
        return out;
    }

    private static java.util.Map<String, String> params(String k, String v) {
        java.util.Map<String, String> m = new java.util.HashMap<String, String>();
        m.put(k, v);
        return m;
    }

    private Album album(long id) throws Exception {
        final List<Album> out = new ArrayList<Album>();
        // The same request for one album id, returning the first album of the answer.
        CommonRequest.getBatch(params("ids", String.valueOf(id)), new IDataCallBack<BatchAlbumList>() {
            @Override
            public void onSuccess(BatchAlbumList list) {
                out.addAll(list.getAlbums());
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        await(() -> !out.isEmpty());
        return out.get(0);
    }
}
