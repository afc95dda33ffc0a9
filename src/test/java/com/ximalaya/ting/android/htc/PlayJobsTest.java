/*
 * Drives the app's playing features end to end under Robolectric. Each test sets a wifi or mobile
 * network on the ConnectivityManager shadow and launches MainActivity through AppHost. It then
 * opens an album, taps a track, and works the play bar, player page, play list, headset receiver
 * or broadcasts, checking XmPlayerManager and the views. Two kinds of timing are used: waitFor
 * polls a condition through AppHost and fails when it reports false, while idle moves the main
 * looper's clock so scheduled work and playback progress run at once. Fields a and xpm are set by
 * start and read by every helper, so start must come first in each test.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.fragment.setting.AlarmSettingFragment;
import com.ximalaya.ting.android.htc.service.LocalMediaServiceHtc;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.receive.WireControlReceiver;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The playing jobs, each run from the start as a user runs it, on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Null until start runs; every helper that looks up views reads it, so none can be called
     * before start.
     */
    private MainActivity a;
    private XmPlayerManager xpm;

    /**
     * JUnit runs this after every test, failed ones included, handing the remaining work to
     * AppHost.settle.
     */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void playBarShowsTrackPlaysPausesNextAndOpensPlayer() throws Exception {
        start(true);
        View bar = a.findViewById(R.id.play_bar_layout);
        assertEquals(View.GONE, bar.getVisibility()); // nothing played yet: no bar
        // Index 1 is part 2, the title the bar text check then expects.
        playFromAlbum(1);
        a.onBackPressed(); // leave the player page
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play_fragment_layout).getVisibility());
        assertTrue(AppHost.texts(bar).containsAll(List.of("Harbour Lights, part 2", "Harbour Lights")));
        // The bar's cover is set later than its text, so this polls until the ImageView holds a
        // BitmapDrawable.
        waitFor(() -> ((android.widget.ImageView) bar.findViewById(R.id.cover)).getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable);

        // The first tap pauses, and the pause is visible synchronously without idling.
        bar.findViewById(R.id.btn_play).performClick();
        assertFalse(xpm.isPlaying());
        Thread.sleep(650); // a second tap on the same button within 600 ms is dropped
        bar.findViewById(R.id.btn_play).performClick();
        waitFor(() -> xpm.isPlaying());
        // Next goes from part 2 to part 3 and keeps playing, so both are awaited together.
        bar.findViewById(R.id.btn_next).performClick();
        waitFor(() -> xpm.isPlaying() && AppHost.texts(bar).contains("Harbour Lights, part 3"));
        // A tap on the bar's root brings the player page back.
        bar.findViewById(R.id.play_bar_root).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_fragment_layout).getVisibility());
    }

    @Test
    public void playerPageShowsPagesAndControlsThePlayer() throws Exception {
        start(true);
        // Index 0 is the album's first track, which is why the previous button is expected to be
        // disabled.
        playFromAlbum(0);
        View page = a.findViewById(R.id.play_fragment_layout);
        waitFor(() -> "Harbour Lights, part 1".equals(text(page, R.id.sound_title)));
        // 05:12 is 312 s, the track length the sleep timer test also relies on.
        assertEquals("05:12", text(page, R.id.total_time));
        assertFalse(page.findViewById(R.id.btn_pre).isEnabled()); // first track
        assertTrue(page.findViewById(R.id.btn_next).isEnabled());
        // cover page and related page (the track's album, then the other albums of its category)
        View cover = pageWith(R.id.cover).findViewById(R.id.cover);
        waitFor(() -> ((android.widget.ImageView) cover).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The related page is found by action_iv, a view only that page holds, and the inner
        // ListView is unwrapped from the refresh wrapper.
        ListView related = ((RefreshLoadMoreListView) pageWith(R.id.action_iv).findViewById(R.id.listview)).getRefreshableView();
        // the six rows, and the owning album's full data from the batch answer (the placeholder
        // made from the track has no track count); the two requests answer in either order
        waitFor(() -> rows(related) == 6
                && ((Album) related.getItemAtPosition(related.getHeaderViewsCount() + 1)).getIncludeTrackCount() > 0);
        // Rows mix Album items with plain String section headings, so each is turned into its
        // title or its own text.
        List<String> items = new java.util.ArrayList<String>();
        for (int i = related.getHeaderViewsCount(); i < related.getHeaderViewsCount() + 6; i++) {
            Object item = related.getItemAtPosition(i);
            items.add(item instanceof Album ? ((Album) item).getAlbumTitle() : (String) item);
        }
        assertEquals(List.of("所属专辑", "Harbour Lights", "推荐专辑", "The Moon Rabbit", "Seven Lanterns", "Mountain Trail"), items);
        // 45 matches the album's full size, which the play list test reaches after loading from
        // both ends.
        assertEquals(45, ((Album) related.getItemAtPosition(related.getHeaderViewsCount() + 1)).getIncludeTrackCount());
        // pulled twice while the recommendations are slow to come: they are shown once
        CountDownLatch slow = new CountDownLatch(1);
        // The latch is counted down only after both pulls, so both pulls run while the
        // recommendation path is held back.
        AppHost.network(slow, "tracks/relative_album");
        RefreshLoadMoreListView pull = (RefreshLoadMoreListView) pageWith(R.id.action_iv).findViewById(R.id.listview);
        for (int i = 0; i < 2; i++) {
            pull.setRefreshing(true);
            // Each pull is awaited before the next starts, so the second begins while the first's
            // recommendations are still held.
            waitFor(() -> pull.getChildAt(0).getVisibility() == View.GONE); // the owning album's answer ends it
        }
        slow.countDown();
        // The check waits for at least six rows, then settles before asserting exactly six, so a
        // second append arriving late would show up as twelve and fail.
        waitFor(() -> rows(related) >= 6);
        AppHost.settle();
        assertEquals(6, rows(related));

        page.findViewById(R.id.btn_play).performClick();
        assertFalse(xpm.isPlaying());
        // Next from a paused state starts part 2 playing.
        page.findViewById(R.id.btn_next).performClick();
        waitFor(() -> xpm.isPlaying() && "Harbour Lights, part 2".equals(text(page, R.id.sound_title)));
        SeekBar seek = (SeekBar) page.findViewById(R.id.seekbar);
        // Read as milliseconds, 100000 is 1:40; after one idle second the label reads 01:40 or
        // 01:41, and both match the 01:4 prefix.
        seek.setProgress(100000);
        // setProgress from code does not end a drag, so the listener's stop callback is called
        // directly, as the end of a real drag would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(1000);
        assertTrue(text(page, R.id.played_time).startsWith("01:4"));
        page.findViewById(R.id.btn_pre).performClick();
        waitFor(() -> "Harbour Lights, part 1".equals(text(page, R.id.sound_title)));

        // The permission is granted before the tap, so the download path runs with the permission
        // already present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.findViewById(R.id.btn_to_download).performClick();
        waitFor(() -> Downloader.getCurrentInstance().isAddToDownload((Track) xpm.getCurrSound()));

        page.findViewById(R.id.menu).performClick();
        // The popup Robolectric saw last is the menu just opened.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.action_1).performClick();
        // Half a second of looper time lets the page switch run before the checks.
        idle(500);
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(a.getManageFragment().getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AlarmSettingFragment));
    }

    @Test
    public void playListPagesBothWaysReversesAndPlaysATappedTrack() throws Exception {
        start(true);
        playFromAlbum(1);
        ((ViewPager) a.findViewById(R.id.play_fragment_layout).findViewById(R.id.pager)).setCurrentItem(0);
        View page = pageWith(R.id.tv_sort);
        RefreshLoadMoreListView list = (RefreshLoadMoreListView) page.findViewById(R.id.listview);
        ListView lv = list.getRefreshableView();
        // The album's first page holds 20 tracks.
        waitFor(() -> rows(lv) == 20);
        // Called directly in place of a real scroll to the end.
        list.onLastItemVisible(); // scrolled to the end: the album's next page
        waitFor(() -> rows(lv) == 40);
        // Row 39 is the last of 40, so it must be part 40.
        assertEquals("Harbour Lights, part 40", title(lv, 39));
        // Sorting reverses the loaded rows, so the top becomes part 40, the last one loaded.
        page.findViewById(R.id.tv_sort).performClick();
        waitFor(() -> "Harbour Lights, part 40".equals(title(lv, 0)));
        list.onRefresh(list); // pulled down: in reverse order the page before is the album's last
        // In reverse order, parts 41 to 45 come in above, giving 45 rows with part 45 on top.
        waitFor(() -> rows(lv) == 45);
        assertEquals("Harbour Lights, part 45", title(lv, 0));
        // Two rows below the top of the reversed list: rows 45, 44, 43 give part 43, the track
        // then awaited.
        lv.performItemClick(null, lv.getHeaderViewsCount() + 2, 0);
        waitFor(() -> xpm.isPlaying() && ((Track) xpm.getCurrSound()).getTrackTitle().equals("Harbour Lights, part 43"));
        // a new list started from another album, while this page is up, replaces the rows
        a.onBackPressed();
        a.onBackPressed();
        a.findViewById(R.id.sect_2).findViewById(R.id.cover).performClick();
        ListView other = albumTracks("The Moon Rabbit, night 1");
        other.performItemClick(null, other.getHeaderViewsCount(), 0);
        // lv still belongs to the play list page, which must now show the new album's first track.
        waitFor(() -> "The Moon Rabbit, night 1".equals(title(lv, 0)));
    }

    @Test
    public void theAlbumsNextPageComesInWhenItsLastLoadedTrackPlays() throws Exception {
        start(true);
        // Index 19 is part 20, the last track of the first 20-track page.
        playFromAlbum(19);
        View page = a.findViewById(R.id.play_fragment_layout);
        waitFor(() -> "Harbour Lights, part 20".equals(text(page, R.id.sound_title)));
        assertTrue(page.findViewById(R.id.btn_next).isEnabled());
        // A size of 40 shows the next page was added to the play list when part 20 began.
        assertEquals(40, xpm.getPlayListSize());
        a.onBackPressed();
        View bar = a.findViewById(R.id.play_bar_layout);
        assertTrue(bar.findViewById(R.id.btn_next).isEnabled());
        bar.findViewById(R.id.btn_next).performClick();
        waitFor(() -> xpm.isPlaying() && AppHost.texts(bar).contains("Harbour Lights, part 21"));
        // left to play to its end, the 20th goes on to the 21st
        xpm.playPre();
        waitFor(() -> xpm.isPlaying() && xpm.getCurrentIndex() == 19);
        // The clock moves on 310 s so the track can play through to its end.
        idle(310000);
        waitFor(() -> xpm.isPlaying() && xpm.getCurrentIndex() == 20);
    }

    @Test
    public void historyRecordsEachPlayedTrackWithItsLastPosition() throws Exception {
        start(true);
        playFromAlbum(0);
        // Kept so its saved position can be looked up after moving on.
        Track first = (Track) xpm.getCurrSound();
        // 30 s of playback, hence the 29000 to 31000 window checked below.
        idle(30000);
        xpm.playNext();
        waitFor(() -> xpm.getCurrentIndex() == 1 && xpm.isPlaying());
        HistoryManager history = HistoryManager.getInstance(a);
        assertEquals("Harbour Lights, part 2", history.getTrackList().get(0).getTrackTitle());
        // The saved position is keyed by the track's data id as a string.
        long pos = Long.parseLong(history.getSoundListenerData().get("" + first.getDataId()));
        assertTrue(pos >= 29000 && pos <= 31000);
        assertEquals("Harbour Lights, part 1", history.getLastPlayedSound(first.getAlbum().getAlbumId()).getTrackTitle());
        // the play list kept when the app leaves the screen is what the play bar restores next time
        AppHost.controller.pause();
        assertEquals("Harbour Lights, part 2", history.setHistoryPlayListToPlayer().getTrackTitle());
    }

    @Test
    public void sleepTimerPausesAfterMinutesOrStopsAfterThisTrack() throws Exception {
        start(true);
        playFromAlbum(0);
        // Row 2 is stored as the value 2 under time_switch_setting.
        Dialog dialog = chooseSleepTimerRow(2); // 10 minutes
        assertEquals(2, SharedPreferencesUtil.getInstance(a).getInt("time_switch_setting", 0));
        // the timer waits real minutes: its task is run at once
        Object onDismiss = ((Message) field(dialog, Dialog.class, "mDismissMessage")).obj;
        Object util = field(onDismiss, onDismiss.getClass(), "this$0");
        ((TimerTask) field(util, util.getClass(), "task")).run();
        assertFalse(xpm.isPlaying());
        // A default of -1 here shows the key was written back as 0, not left absent.
        assertEquals(0, SharedPreferencesUtil.getInstance(a).getInt("time_switch_setting", -1));

        xpm.play();
        Thread.sleep(650); // the same menu button again
        // The pick goes through a started LocalMediaServiceHtc; runStartedServices delivers that
        // start so the setting becomes 1.
        chooseSleepTimerRow(1); // stop after this track
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(LocalMediaServiceHtc.class.getName(), started.getComponent().getClassName());
        AppHost.runStartedServices();
        assertEquals(1, SharedPreferencesUtil.getInstance(a).getInt("time_switch_setting", 0));

        idle(320000); // the track (312 s) ends: no next track, and the choice is reset
        assertFalse(xpm.isPlaying());
        // Index 0 shows playback did not move on to the next track.
        assertEquals(0, xpm.getCurrentIndex());
        assertEquals(0, SharedPreferencesUtil.getInstance(a).getInt("time_switch_setting", -1));
    }

    @Test
    public void headsetOneClickPausesAndThreeClicksPlayThePreviousTrack() throws Exception {
        start(true);
        playFromAlbum(1);
        click(1);
        // Idling zero ms runs only the tasks already due, enough for the single click's pause.
        idle(0);
        assertFalse(xpm.isPlaying());
        Thread.sleep(600); // the receiver's 400 ms window
        // Three quick clicks from index 1 go back to index 0 and keep playing.
        click(3);
        waitFor(() -> xpm.getCurrentIndex() == 0 && xpm.isPlaying());
    }

    @Test
    public void wifiOnlyAsksBeforePlayingAndPausesOnAMobileNetwork() throws Exception {
        // A mobile network at launch makes a track tap ask first.
        start(false);
        a.findViewById(R.id.sect_1).findViewById(R.id.cover).performClick();
        ListView tracks = albumTracks("Harbour Lights, part 1");
        tracks.performItemClick(null, tracks.getHeaderViewsCount(), 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // A second passes with the prompt still up, and nothing starts playing.
        idle(1000);
        assertFalse(xpm.isPlaying());
        ask.findViewById(R.id.neutral_btn).performClick(); // allow this time
        waitFor(() -> xpm.isPlaying());

        // Switching to wifi leaves playback running.
        network(true);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertTrue(xpm.isPlaying());
        // Switching back to mobile pauses playback and raises a prompt again.
        network(false);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertFalse(xpm.isPlaying());
        Dialog again = ShadowDialog.getLatestDialog();
        // The identity check proves a fresh prompt was shown, not the first one still open.
        assertTrue(again != ask && again.isShowing());
        again.findViewById(R.id.neutral_btn).performClick();
        waitFor(() -> xpm.isPlaying());
    }

    @Test
    public void closeActionBringsMainActivityUpToExit() throws Exception {
        start(true);
        playFromAlbum(0);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.ximalaya.ting.android.ACTION_CLOSE"));
        idle(0);
        // The close broadcast starts MainActivity, which the shadow application records.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is handed to the running activity, as the system would deliver it to
        // an open activity.
        AppHost.controller.newIntent(intent);
        idle(100);
        assertFalse(xpm.isPlaying());
        assertTrue(a.isFinishing());
        // The player's local service is the one stopped on exit.
        assertEquals(LocalMediaServiceHtc.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // ---- helpers ----

    /** Player page menu, "定时关闭", and a tap on the row; the dialog is closed. */
    private Dialog chooseSleepTimerRow(int row) {
        View page = a.findViewById(R.id.play_fragment_layout);
        page.findViewById(R.id.menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("定时关闭", text(dialog.getWindow().getDecorView(), R.id.title_tv));
        ListView rows = (ListView) dialog.findViewById(R.id.contain_list);
        // The adapter's own view for the row is passed, with the row as both position and id, as a
        // real tap supplies.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle(0);
        // The tap must close the dialog at once.
        assertFalse(dialog.isShowing());
        return dialog;
    }

    private static Object field(Object owner, Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, so the declaring class
        // is passed separately, for example Dialog for mDismissMessage on a dialog subclass.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private void start(boolean wifi) throws Exception {
        // The network is set before launch so the app sees it from its first check.
        network(wifi);
        a = AppHost.launch();
        xpm = XmPlayerManager.getInstance(a);
    }

    private static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments: detailed state, network type, subtype 0, available, then the coarse state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Opens the first album of the first screen and taps its track at index; the player opens. */
    private void playFromAlbum(int index) throws Exception {
        a.findViewById(R.id.sect_1).findViewById(R.id.cover).performClick();
        ListView tracks = albumTracks("Harbour Lights, part 1");
        // The index is offset past list headers to reach the data row.
        tracks.performItemClick(null, tracks.getHeaderViewsCount() + index, 0);
        // Waiting for both playing and the index confirms the tapped track, not a previous one, is
        // the one playing.
        waitFor(() -> xpm.isPlaying() && xpm.getCurrentIndex() == index);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_fragment_layout).getVisibility());
    }

    private ListView albumTracks(String firstTrack) throws Exception {
        View pages = a.findViewById(R.id.manage_layout);
        // The album page is ready once the first track's title appears under manage_layout.
        waitFor(() -> AppHost.texts(pages).contains(firstTrack));
        return ((RefreshLoadMoreListView) pages.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The player page's pager child that holds a view with this id. */
    private View pageWith(int id) throws Exception {
        ViewGroup pager = (ViewGroup) a.findViewById(R.id.play_fragment_layout).findViewById(R.id.pager);
        // The wait has already seen the id somewhere under the pager, so the unbounded loop ends
        // at the child that holds it.
        waitFor(() -> pager.findViewById(id) != null);
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i).findViewById(id) != null) {
                return pager.getChildAt(i);
            }
        }
    }

    private static int rows(ListView lv) {
        // Only data rows are counted: a count of 22 with one header and one footer gives 20.
        return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static String title(ListView lv, int row) {
        // The row index is relative to the data, with headers skipped first.
        return ((Track) lv.getItemAtPosition(lv.getHeaderViewsCount() + row)).getTrackTitle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses the headset button count times in a row. */
    private static void click(int count) {
        for (int i = 0; i < count; i++) {
            long now = SystemClock.uptimeMillis();
            // The event is handed straight to a new receiver's onReceive, with its down and event
            // time both set to now.
            new WireControlReceiver().onReceive(RuntimeEnvironment.getApplication(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        }
    }

    private static void idle(long ms) {
        // The main looper's clock moves forward by ms and every task falling due in that span
        // runs; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // AppHost reports false when the condition never held, which fails the test here.
        assertTrue(AppHost.waitFor(condition));
    }
}
