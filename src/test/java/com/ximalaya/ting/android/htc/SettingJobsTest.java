/*
 * Runs each job of the setting tab through the real MainActivity in Robolectric, starting from a
 * launched app on Wi-Fi with the setting list kept in rows. The tests cover the Wi-Fi-only switch,
 * the sleep timer (its pending TimerTask is read by reflection from DialogSettingUtil), and alarm
 * time, days and ring, checked through ShadowAlarmManager. They also cover the ringing
 * AlarmActivity with shadowed media players, setting a ring from a downloaded or playing track,
 * download and cache sizes and clearing, the storage volume choice, and the about page. Shared
 * preferences, the Downloader and the alarm manager are the state the tests read back. The idle,
 * click and tap helpers drive the main looper between steps.
 */
package com.ximalaya.ting.android.htc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.fragment.setting.AboutInfoFragment;
import com.ximalaya.ting.android.htc.fragment.setting.AlarmActivity;
import com.ximalaya.ting.android.htc.fragment.setting.AlarmSettingFragment;
import com.ximalaya.ting.android.htc.fragment.setting.SelectAlarmSoundFragment;
import com.ximalaya.ting.android.htc.tools.DialogSettingUtil;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

/** The jobs of the setting tab, each run from the launcher screen as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    private MainActivity main;
    private Context app;
    private SharedPreferencesUtil sp;
    /**
     * The setting tab's list; as the tests use it, position 0 is the sleep timer, 1 the alarm, 2
     * download and cache, 3 storage, and 4 about.
     */
    private ListView rows;
    private AlarmManager alarms;

    @Before
    public void openSettingTab() throws Exception {
        app = RuntimeEnvironment.getApplication();
        main = AppHost.launch();
        sp = SharedPreferencesUtil.getInstance(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each test starts on Wi-Fi; a test that needs mobile data switches the shadowed network
        // itself.
        network(ConnectivityManager.TYPE_WIFI);
        main.findViewById(R.id.setting).performClick();
        // Lets the tab switch run before the list is looked up.
        idle();
        rows = (ListView) main.findViewById(R.id.setting_list);
    }

    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void settingRowsShowValuesAndWifiOnlyIsSavedAndRead() throws Exception {
        // The sizes are computed in the background and saved to preferences, so the test waits for
        // them and builds the expected text with the same formatter the screen uses.
        AppHost.waitFor(() -> sp.getLong("down_size") + sp.getLong("cache_size") > 0);
        idle();
        String size = FileSizeUtil.formatFileSize(sp.getLong("down_size") + sp.getLong("cache_size"), true);
        // Five rows but more texts: a row can hold a label and a value, so the first six texts are
        // the sleep label and value, the alarm label, the storage label with the combined size,
        // and the storage location label.
        assertEquals(5, rows.getChildCount());
        assertEquals(List.of("定时关闭", "不开启", "闹钟", "下载及缓存管理", size, "存储位置"),
                AppHost.texts(rows).subList(0, 6));

        network(ConnectivityManager.TYPE_MOBILE);
        ToggleButton wifiOnly = (ToggleButton) main.findViewById(R.id.turn_on_wifi_switch);
        assertTrue(wifiOnly.isChecked());
        // On mobile data with Wi-Fi-only on, the network needs a confirmation.
        assertTrue(ToolUtil.isNetworkTypeNeedConfirm());
        tap(wifiOnly);
        assertFalse(wifiOnly.isChecked());
        // The default passed in is the opposite of the expected value, so a missing key cannot
        // pass the check; the same holds at the second read below.
        assertFalse(sp.getBoolean("is_enable_network_only_wifi", true));
        assertFalse(ToolUtil.isNetworkTypeNeedConfirm());
        tap(wifiOnly);
        assertTrue(sp.getBoolean("is_enable_network_only_wifi", false));
    }

    @Test
    public void sleepTimerIsSavedShownAndPausesThePlayer() throws Exception {
        playAlbum();
        XmPlayerManager player = XmPlayerManager.getInstance(app);
        TimerTask twenty = chooseSleep(3);
        chooseSleep(0);
        // TimerTask.cancel returns false once a task has been cancelled, so false shows that
        // choosing choice 0 dropped the twenty-minute task.
        assertFalse("no pause pending after 不开启", twenty.cancel());
        TimerTask ten = chooseSleep(2);
        // The saved setting is the choice's index in the dialog, here 2 for ten minutes, and the
        // row then shows that delay.
        assertEquals(2, sp.getInt("time_switch_setting", 0));
        assertEquals("10分钟后", AppHost.texts(rows).get(1));
        TimerTask thirty = chooseSleep(4);
        assertFalse("the 10-minute pause gave way", ten.cancel());

        // The timer holds its task for thirty minutes of wall time: the task is run here instead.
        assertTrue("scheduled and not yet run", thirty.cancel());
        thirty.run();
        idle();
        assertFalse(player.isPlaying());
        // After the pause fires, the row shows the off value again.
        assertEquals("不开启", AppHost.texts(rows).get(1));

        // the same dialog object shown again: a delay chosen there is pending again
        ListView last = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contain_list);
        ((DialogSettingUtil) field(last.getOnItemClickListener(), "this$0")).showSetDialog();
        idle();
        assertTrue("scheduled again", choose(4).cancel());

        // stop after this sound: it ends there, and the next sound played goes on to the one after
        player.play();
        // Choice 1 stops after the current sound; 320 seconds of looper time let the first sound
        // end.
        chooseSleep(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(320));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentIndex());
        // The setting is reset to 0 after it has acted, so it acts only once.
        assertEquals(0, sp.getInt("time_switch_setting", -1));
        player.play(1);
        // The next sound played runs on into index 2, which shows the stop no longer applies.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertTrue(AppHost.waitFor(() -> player.isPlaying() && player.getCurrentIndex() == 2));
    }

    /** 定时关闭 and a choice; the sleep pause then pending. */
    private TimerTask chooseSleep(int choice) throws Exception {
        // Row 0 opens the sleep dialog.
        click(rows, 0);
        return choose(choice);
    }

    /** A choice in the sleep dialog shown last; the sleep pause then pending. */
    private TimerTask choose(int choice) throws Exception {
        click((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contain_list), choice);
        // sPending is a private static field, so reflection reads it with a null owner.
        Field pending = DialogSettingUtil.class.getDeclaredField("sPending");
        pending.setAccessible(true);
        return (TimerTask) pending.get(null);
    }

    @Test
    public void alarmOnTimeDaysAndRingSetTheNextAlarm() throws Exception {
        // A ring id of 10 is not a built-in ring (those are below 10): with no such download it
        // falls back to the first ring.
        sp.saveLong("alarm_ring", 10);
        sp.saveString("alarm_ring_name", "gone");
        sp.saveBoolean("alarm_ring_have_setted", true);
        click(rows, 1);
        View page = top();
        // With the alarm off, opening its page schedules nothing.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        // The alarm page's on switch uses the id turn_on_wifi_switch.
        page.findViewById(R.id.turn_on_wifi_switch).performClick();
        idle();
        assertTrue(sp.getBoolean("alarm_on_off"));
        ListView alarmRows = (ListView) page.findViewById(R.id.setting_list);
        assertEquals(List.of("重复", "工作日", "铃声", "不想起床铃声"), AppHost.texts(alarmRows));
        // Turned on with no settings, the alarm is at 00:00 on the five weekdays.
        assertAlarm(0, 0, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);

        TimePicker picker = (TimePicker) page.findViewById(R.id.tpPicker);
        picker.setHour(7);
        // Changing the picker reschedules at once, with no separate save step.
        picker.setMinute(30);
        assertAlarm(7, 30, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY);

        click(alarmRows, 0);
        ListView days = (ListView) top().findViewById(R.id.contain_list);
        // Workdays start selected, so toggling positions 0 to 4 clears Monday to Friday, toggling
        // 6 adds Sunday, and Saturday at 5 is left unselected.
        for (int day : new int[]{0, 1, 2, 3, 4, 6}) {
            days.getChildAt(day).findViewById(R.id.list_select).performClick();
        }
        main.onBackPressed();
        idle();
        assertAlarm(7, 30, Calendar.SUNDAY);
        // The repeat value keeps a trailing space after the single day's label.
        assertEquals(List.of("重复", "周日 "), AppHost.texts(alarmRows).subList(0, 2));

        click(alarmRows, 1);
        ListView rings = (ListView) top().findViewById(R.id.container);
        // Eight rings are listed; position 7 stores ring id 7, whose name then shows in the ring
        // row.
        assertEquals(8, rings.getCount());
        click(rings, 7);
        assertEquals(7, sp.getLong("alarm_ring"));
        main.onBackPressed();
        idle();
        assertEquals("Jarvis起床铃", AppHost.texts(alarmRows).get(3));
        main.onBackPressed();
        idle();
        // Back twice returns to the setting tab, where the alarm row's time is text 3.
        assertEquals("07:30", AppHost.texts(rows).get(3));
    }

    @Test
    public void alarmDaysCountFromTodayInAWeekThatStartsOnMonday() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale makes Monday the first day of the week for Calendar and for the day
        // list.
        Locale.setDefault(Locale.GERMANY);
        try {
            click(rows, 1);
            View page = top();
            page.findViewById(R.id.turn_on_wifi_switch).performClick();
            idle();
            ListView alarmRows = (ListView) page.findViewById(R.id.setting_list);
            click(alarmRows, 0);
            ListView days = (ListView) top().findViewById(R.id.contain_list);
            // Sunday alone (the last day of such a week), or on a Sunday Monday alone
            boolean sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            // Toggling 0 to 4 and 6 leaves Sunday, the last day of such a week; on a Sunday,
            // toggling 1 to 4 leaves Monday alone.
            for (int day : sunday ? new int[]{1, 2, 3, 4} : new int[]{0, 1, 2, 3, 4, 6}) {
                days.getChildAt(day).findViewById(R.id.list_select).performClick();
            }
            main.onBackPressed();
            idle();
            assertAlarm(0, 0, sunday ? Calendar.MONDAY : Calendar.SUNDAY);
        } finally {
            // The default locale is global to the JVM, so it is restored even when an assertion
            // fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void alarmRingsAndGetUpSnoozeOrTimeoutEachEndIt() throws Exception {
        playAlbum();
        click(rows, 1);
        top().findViewById(R.id.turn_on_wifi_switch).performClick();
        idle();
        // Every shadowed media source reports 60 seconds, so the ring's player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<android.media.MediaPlayer> created = new ArrayList<>();
        // Collects each MediaPlayer as it is created; the last one is the ring that just started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate mode is set before ringing so the test can see ringing switch to normal and
        // dismissing switch it back.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // Get up: MainActivity comes up, the next regular alarm is set, playing goes on, the phone
        // is back on vibrate.
        ShadowAlarmManager.ScheduledAlarm regular = shadowOf(alarms).peekNextScheduledAlarm();
        AlarmActivity ring = ring(regular);
        assertTrue(created.get(created.size() - 1).isPlaying());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The album playback is paused while the alarm rings.
        assertFalse(XmPlayerManager.getInstance(app).isPlaying());
        // The positive button is the get-up choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ring.isFinishing());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Intent up = shadowOf(ring).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // After get up, the next scheduled alarm has the same trigger time as the regular alarm
        // fired above.
        assertEquals(regular.getTriggerAtMs(), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(AppHost.waitFor(() -> XmPlayerManager.getInstance(app).isPlaying()));

        // Snooze: the alarm comes again in ten minutes.
        ring = ring(shadowOf(alarms).peekNextScheduledAlarm());
        long now = System.currentTimeMillis();
        // The negative button is snooze.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(ring.isFinishing());
        long in = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() - now;
        // A window of 5 seconds either side of ten minutes covers the time spent between taking
        // now and the snooze being set.
        assertTrue(in + "", in >= 10 * 60000 - 5000 && in <= 10 * 60000 + 5000);
        assertTrue(AppHost.waitFor(() -> XmPlayerManager.getInstance(app).isPlaying()));

        // Nobody answers for 90 seconds: the ring stops and snoozes too.
        ring = ring(shadowOf(alarms).peekNextScheduledAlarm());
        android.media.MediaPlayer ringPlayer = created.get(created.size() - 1);
        // 91 seconds passes the 90-second limit for answering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(ring.isFinishing());
        assertFalse(shadowOf(ringPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        // The count saved in preferences is 1 after this unanswered ring.
        assertEquals(1, sp.getInt("alarm_count", 0));
        assertTrue(AppHost.waitFor(() -> XmPlayerManager.getInstance(app).isPlaying()));
    }

    @Test
    public void aDownloadedRingThatCannotBeReadRingsTheFirstBuiltInRing() throws Exception {
        Downloader downloader = Downloader.getInstance(app);
        Track track = tracks().get(1);
        downloader.addRequest(new Request(track));
        assertTrue(AppHost.waitFor(() -> !downloader.getFinishedTasks().isEmpty()));
        String path = downloader.getFinishedTasks().get(0).getTrack().getDownloadedSaveFilePath();
        click(rows, 1);
        top().findViewById(R.id.turn_on_wifi_switch).performClick();
        idle();
        // The ring id is set to the downloaded track's id, with the flag that marks a ring as
        // chosen.
        sp.saveLong("alarm_ring", track.getDataId());
        sp.saveBoolean("alarm_ring_have_setted", true);
        // the file went missing: the device's player then fails to open it
        assertTrue(new File(path).delete());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Opening that path now throws, so the ring has to come from a player created for another
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no file"));
        List<android.media.MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));

        ring(shadowOf(alarms).peekNextScheduledAlarm());
        // A player created for the ring is still playing despite the failed file.
        assertTrue(created.get(created.size() - 1).isPlaying());
    }

    @Test
    public void playingTrackIsDownloadedAsTheRingAndCanBePickedAgain() throws Exception {
        Track playing = playAlbum().get(0);
        // Setting the ring from the player page also turns the alarm on and schedules it.
        setPlayingAsRing();
        assertTrue(sp.getBoolean("alarm_on_off"));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The ring id changes only after the track's download finishes, so the test waits for it.
        assertTrue(AppHost.waitFor(() -> sp.getLong("alarm_ring") == playing.getDataId()));
        idle();
        ListView alarmRows = (ListView) top().findViewById(R.id.setting_list);
        assertEquals(playing.getTrackTitle(), AppHost.texts(alarmRows).get(3));

        // Another download coming in leaves the ring alone; the screen no longer listens.
        Downloader downloader = Downloader.getInstance(app);
        downloader.addRequest(new Request(tracks().get(1)));
        assertTrue(AppHost.waitFor(() -> downloader.getFinishedTasks().size() == 2));
        idle();
        assertEquals(playing.getDataId(), sp.getLong("alarm_ring"));
        assertEquals(playing.getTrackTitle(), sp.getString("alarm_ring_name"));
        // Reads the Downloader's private listener list; no listener may belong to
        // AlarmSettingFragment once the ring download is done.
        for (Object listener : (List<?>) field(downloader, "mListenerList")) {
            assertFalse(listener.getClass().getEnclosingClass() == AlarmSettingFragment.class);
        }

        // Back to a built-in ring, then the download is picked from the downloaded sounds.
        click(alarmRows, 1);
        View ringPage = top();
        // Position 0 on the ring page picks built-in ring 0.
        click((ListView) ringPage.findViewById(R.id.container), 0);
        assertEquals(0, sp.getLong("alarm_ring"));
        ringPage.findViewById(R.id.downloaded_sound).performClick();
        idle();
        assertTrue(main.getManageFragment().getCurrentFragment() instanceof SelectAlarmSoundFragment);
        ListView downloads = (ListView) top().findViewById(R.id.contain_list);
        assertEquals(playing.getTrackTitle(), AppHost.texts(downloads).get(0));
        click(downloads, 0);
        assertEquals(playing.getDataId(), sp.getLong("alarm_ring"));
        // The downloaded-sound entry then shows the picked track's title.
        assertEquals(playing.getTrackTitle(), AppHost.texts(ringPage.findViewById(R.id.downloaded_sound)).get(0));
    }

    @Test
    public void aDownloadedSoundPlayingIsTheRingAtOnce() throws Exception {
        Downloader downloader = Downloader.getInstance(app);
        downloader.addRequest(new Request(tracks().get(1)));
        assertTrue(AppHost.waitFor(() -> !downloader.getFinishedTasks().isEmpty()));
        Track downloaded = downloader.getFinishedTasks().get(0).getTrack();
        PlayTools.playTrack(main, List.of(downloaded), 0, false);
        assertTrue(AppHost.waitFor(() -> XmPlayerManager.getInstance(app).isPlaying()));
        setPlayingAsRing();
        // The track is already downloaded, so the id changes without a new download, and the alarm
        // row shows its title.
        assertTrue(AppHost.waitFor(() -> sp.getLong("alarm_ring") == downloaded.getDataId()));
        idle();
        assertEquals(downloaded.getTrackTitle(), AppHost.texts(top().findViewById(R.id.setting_list)).get(3));
        for (Object listener : (List<?>) field(downloader, "mListenerList")) {
            assertFalse(listener.getClass().getEnclosingClass() == AlarmSettingFragment.class);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void playingTrackIsSetAsTheRingOnAScreenHeldSideways() throws Exception {
        Track playing = playAlbum().get(0);
        setPlayingAsRing();
        assertTrue(AppHost.waitFor(() -> sp.getLong("alarm_ring") == playing.getDataId()));
        idle();
        assertEquals(playing.getTrackTitle(), sp.getString("alarm_ring_name"));
    }

    @Test
    public void downloadAndCacheSizesAreShownAndCleared() throws Exception {
        Track track = tracks().get(1);
        Downloader downloader = Downloader.getInstance(app);
        downloader.addRequest(new Request(track));
        AppHost.waitFor(() -> !downloader.getFinishedTasks().isEmpty());
        File file = new File(downloader.getFinishedTasks().get(0).getTrack().getDownloadedSaveFilePath());
        File cached = new File(app.getCacheDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // Writes 300 KiB into the cache directory so the cache size is above zero.
            out.write(new byte[300 * 1024]);
        }
        long down = FileUtil.sizeOfDownloadDirectory(app);
        long cache = FileUtil.getCachesSize();
        // At least, not equal, because other files in those directories also count.
        assertTrue(down >= file.length() && cache >= cached.length());

        click(rows, 2);
        ListView sizes = (ListView) top().findViewById(R.id.contain_list);
        // The page saves the cache size to preferences when it has counted it, so the test waits
        // for the value it computed itself.
        AppHost.waitFor(() -> sp.getLong("cache_size") == cache);
        idle();
        // Three label and value pairs, with every size formatted the same way as on the page.
        assertEquals(List.of("总占用空间", size(down + cache), "下载占用", size(down), "缓存占用", size(cache)),
                AppHost.texts(sizes));

        // Row 1 clears downloads after the OK in the confirm dialog; the finished tasks list
        // empties as well.
        click(sizes, 1);
        okButton().performClick();
        AppHost.waitFor(() -> !file.exists());
        assertEquals("0K", AppHost.texts(sizes).get(3));
        assertTrue(downloader.getFinishedTasks().isEmpty());

        // Row 2 clears the cache the same way.
        click(sizes, 2);
        okButton().performClick();
        AppHost.waitFor(() -> sp.getLong("cache_size") == 0);
        idle();
        assertFalse(cached.exists());
        assertEquals("0K", AppHost.texts(sizes).get(5));
    }

    @Test
    public void storageChoiceIsSavedAndUsedForDownloads() throws Exception {
        // Robolectric reports one volume; a second one is listed as a device with a card lists it.
        String card = new File(app.getFilesDir().getParentFile(), "card/Android/data/x/files/download").getPath();
        StorageUtils.getVoldFilePaths().add(card);
        // The base path is the part before /Android/: for a path such as
        // root/card/Android/data/x/files/download it is root/card.
        StorageUtils.getVoldBasePaths().add(card.split("/Android/")[0]);

        click(rows, 3);
        ListView volumes = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.contain_list);
        assertEquals(2, volumes.getCount());
        assertTrue(AppHost.texts(volumes).contains(card));
        click(volumes, 1);
        // The saved value is the index of the chosen volume, and downloads then go to its path.
        assertEquals(1, sp.getInt("store_position_setting", 0));
        assertEquals(card, StorageUtils.getCurSavePath());
        assertEquals("扩展存储卡", AppHost.texts(rows).get(6));

        Downloader downloader = Downloader.getInstance(app);
        downloader.addRequest(new Request(tracks().get(0)));
        AppHost.waitFor(() -> !downloader.getFinishedTasks().isEmpty());
        // The downloaded file lands directly in the chosen volume's path.
        assertEquals(card, new File(downloader.getFinishedTasks().get(0).getTrack().getDownloadedSaveFilePath()).getParent());

        // the card taken out: the saved index past the list stands for the first volume, which
        // this host names outside storage/emulated
        StorageUtils.getVoldFilePaths().remove(card);
        rows.invalidateViews();
        idle();
        assertEquals(List.of("存储位置", "扩展存储卡"), AppHost.texts(rows).subList(5, 7));
    }

    @Test
    public void aboutPageIsTheFifthRow() throws Exception {
        // The about label is the first text of the fifth row, at position 4.
        assertEquals("关于", AppHost.texts(rows.getChildAt(4)).get(0));
        click(rows, 4);
        assertTrue(main.getManageFragment().getCurrentFragment() instanceof AboutInfoFragment);
        assertEquals("关于", ((android.widget.TextView) top().findViewById(R.id.title_tv)).getText().toString());
    }

    /** Sets the playing sound as the ring from the player page's menu. */
    private void setPlayingAsRing() throws Exception {
        // Opens the player page, then its menu; action_1 in the popup sets the ring.
        main.showPlayFragment();
        idle();
        main.findViewById(R.id.menu).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_1).performClick();
        idle();
    }

    /** Plays the first page of an album from the stand-in and waits until it plays. */
    private List<Track> playAlbum() throws Exception {
        // Plays the three tracks of the first page, starting at index 0, and returns them to the
        // caller.
        List<Track> tracks = tracks();
        PlayTools.playTrack(main, tracks, 0, false);
        assertTrue(AppHost.waitFor(() -> XmPlayerManager.getInstance(app).isPlaying()));
        return tracks;
    }

    private List<Track> tracks() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // Album 101, three tracks, page 1.
        params.put("album_id", "101");
        params.put("count", "3");
        params.put("page", "1");
        final List<TrackList> pages = new ArrayList<TrackList>();
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            // The reply is added to a list that the waitFor below polls.
            public void onSuccess(TrackList page) {
                pages.add(page);
            }

            public void onError(int code, String message) {
                // A failed request throws on whichever thread runs the callback.
                throw new AssertionError(code + " " + message);
            }
        });
        assertTrue(AppHost.waitFor(() -> !pages.isEmpty()));
        // The tracks of the one page received.
        return pages.get(0).getTracks();
    }

    /** The alarm fires: AlarmReceiver starts AlarmActivity, which the host then runs. */
    private AlarmActivity ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Fires the alarm, checks that an AlarmActivity start was asked for, then builds that
        // activity from the same intent and runs it through setup.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        idle();
        return c.get();
    }

    private void assertAlarm(int hour, int minute, Integer... days) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Exactly one alarm is scheduled, so each change replaces the previous one rather than
        // adding to it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        // The time is read in the default time zone and locale.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertTrue(List.of(days).contains(at.get(Calendar.DAY_OF_WEEK)));
        // the next such day: none of the chosen days comes between now and the alarm
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // One day allows up to a week ahead; several days allow up to three. For example, a
        // weekday alarm at 07:30 seen on Friday at 08:00 is next due on Monday, 71.5 hours ahead.
        assertTrue(ahead > 0 && ahead <= (days.length == 1 ? 7 : 3) * 86400000L);
    }

    private View top() {
        // The root view of the fragment now on top in the activity's manage fragment.
        return main.getManageFragment().getCurrentFragment().getView();
    }

    private View okButton() {
        // The OK button of the latest alert dialog, such as the clear confirmation.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_btn);
    }

    private static String size(long bytes) {
        return FileSizeUtil.formatFileSize(bytes, true);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network, connected, of the given type; tests change it to switch between
        // Wi-Fi and mobile data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void click(ListView list, int position) throws Exception {
        // getChildAt takes an index among the visible children, which equals the adapter position
        // only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A finger's tap: the view is pressed while its click runs. */
    private static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP 10 ms later at point 1,1 inside the view, followed by an idle so the
        // click's work runs.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void idle() throws Exception {
        // Ten rounds of 50 ms of looper time and 20 ms of real sleep: 500 ms of looper time, plus
        // real time for background threads to post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
