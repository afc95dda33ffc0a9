/*
 * Drives XmPlayerManager against a real XmPlayerService built by Robolectric, using tracks fetched
 * through CommonRequest from the server that TestHost starts. setUp binds the service's binder to
 * the manager and then registers recorder. Recorder turns each status callback into a short string
 * in events and keeps the last progress values in position and duration, and the tests compare
 * events against expected sequences. Player work posted to the main looper runs only when idle
 * advances it, so each play, switch or completion is followed by idle before asserting. waitFor
 * polls a list that a callback fills, and the last test also checks XmPlayListControl's index
 * rules directly.
 */
package com.ximalaya.ting.android.opensdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.receive.WireControlReceiver;
import com.ximalaya.ting.android.opensdk.player.service.IXmDataCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XmPlayerManagerTest {
    private ServiceController<XmPlayerService> service;
    private XmPlayerManager mgr;
    private final List<String> events = new ArrayList<String>();
    /**
     * These hold the last values from onPlayProgress, and the completion steps idle for duration +
     * 1000 ms so the current sound runs out.
     */
    private int duration;
    private int position;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The host creates the service; binding hands its binder to the manager's connection.
        service = Robolectric.buildService(XmPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmPlayerService.class), service.get().onBind(null));
        TestHost.newPlayerManager();
        mgr = XmPlayerManager.getInstance(app);
        mgr.init();
        // Idling runs the posted connection callback, which is what makes isConnected true in the
        // check below.
        idle(0);
        assertTrue(mgr.isConnected());
        mgr.addPlayerStatusListener(recorder);
    }

    @After
    public void tearDown() {
        // Destroys the service built in setUp, so every test starts from a new one.
        service.destroy();
    }

    @Test
    public void playsThroughListByModeAndPages() throws Exception {
        TrackList page = fetchPage();
        List<Track> t = page.getTracks();
        CommonTrackList<Track> list = CommonTrackList.newInstance();
        list.getTracks().addAll(t);
        list.updateCommonParams(page);

        mgr.playList(list, 0);
        idle(1000);
        assertEquals(t.get(0).getPlayUrl64(), mgr.getCurPlayUrl());
        // Nothing was playing before, so the first switch reads "switch -" followed by the first
        // track's id.
        assertEquals(events("switch " + id(null) + ">" + t.get(0).getDataId(),
                "bufferStart", "bufferStop", "prepared", "start"), events);
        assertTrue(mgr.isPlaying() && mgr.isOnlineSource());

        events.clear();
        mgr.pause();
        mgr.play();
        mgr.seekTo(60000);
        // This is checked without idling, so the progress report for the seek reached recorder
        // before seekTo returned.
        assertEquals(60000, position);
        mgr.playNext();
        idle(1000);
        mgr.playPre();
        idle(1000);
        assertEquals(events("pause", "start", "switch " + t.get(0).getDataId() + ">" + t.get(1).getDataId(),
                "bufferStart", "bufferStop", "prepared", "start",
                "switch " + t.get(1).getDataId() + ">" + t.get(0).getDataId(),
                "bufferStart", "bufferStop", "prepared", "start"), events);

        // list mode: completion plays on
        events.clear();
        // In the default list mode, finishing track 0 switches straight to index 1 and keeps
        // playing.
        idle(duration + 1000);
        assertEquals("complete", events.get(0));
        assertEquals("switch " + t.get(0).getDataId() + ">" + t.get(1).getDataId(), events.get(1));
        assertEquals(1, mgr.getCurrentIndex());
        assertTrue(mgr.isPlaying());

        // single mode: stops after the sound
        mgr.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
        events.clear();
        // In single mode the same wait yields only "complete", and the index stays at 1.
        idle(duration + 1000);
        assertEquals(events("complete"), events);
        assertFalse(mgr.isPlaying());
        assertEquals(1, mgr.getCurrentIndex());

        // the next page of the album comes through the request params
        final List<Track> more = new ArrayList<Track>();
        mgr.setPlayListChangeListener(new IXmDataCallback() {
            public void onDataReady(List<Track> l, boolean hasMore, boolean isNextPage) {
                assertTrue(hasMore && isNextPage);
                more.addAll(l);
            }

            public void onError(int code, String message, boolean isNextPage) {
                throw new AssertionError(message);
            }

            public android.os.IBinder asBinder() {
                return null;
            }
        });
        // updateCommonParams copied album 101, count 3 and page 1 into the list, so the next
        // request is page 2. That page starts one past the third track and grows the list from 3
        // to 6.
        mgr.getNextPlayList();
        waitFor(more);
        assertEquals(t.get(2).getDataId() + 1, more.get(0).getDataId());
        assertEquals(6, mgr.getPlayListSize());

        // reversed, the first sound is the newest held: the album's next page comes in front of it
        mgr.setPlayListChangeListener(null);
        // permutePlayList reverses the six held tracks, so play(0) starts the newest one, third
        // track + 3. That triggers a fetch that prepends three more tracks, and the loop waits up
        // to about 5 s for the size to reach 9. The front track becomes third track + 6, and the
        // playing sound moves from index 0 to 3.
        mgr.permutePlayList();
        mgr.play(0);
        for (int i = 0; i < 500 && mgr.getPlayListSize() < 9; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(t.get(2).getDataId() + 6, mgr.getTrack(0).getDataId());
        assertEquals(3, mgr.getCurrentIndex());
    }

    @Test
    public void headsetDoubleClickPlaysNext() throws Exception {
        List<Track> t = fetchPage().getTracks();
        mgr.playList(t, 0);
        idle(1000);
        WireControlReceiver receiver = new WireControlReceiver();
        // The two ACTION_UP headset-hook events are sent back to back, so the receiver counts them
        // as one double click.
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        }
        // the receiver's timer decides after 400 ms of real time
        for (int i = 0; i < 100 && mgr.getCurrentIndex() != 1; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(1000);
        assertEquals(1, mgr.getCurrentIndex());
        assertTrue(mgr.isPlaying());
    }

    @Test
    public void modesPickNextAndMissingUrlIsAnError() {
        XmPlayListControl c = new XmPlayListControl();
        List<Track> t = new ArrayList<Track>();
        for (int i = 0; i < 3; i++) {
            t.add(new Track());
            t.get(i).setDataId(i + 1);
        }
        c.setPlayList(t, 2);
        // At the last index in the default mode there is no next track, so the result is -1.
        assertEquals(-1, c.getNextIndex(true));
        c.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST_LOOP);
        assertEquals(0, c.getNextIndex(true));
        // List loop wraps forward from 2 to 0, and going back from 2 gives 1.
        assertEquals(1, c.getPreIndex());
        c.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE_LOOP);
        assertEquals(2, c.getNextIndex(true));
        c.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_RANDOM);
        // Over 20 random draws from index 2, the result is always one of the other two indices.
        for (int i = 0; i < 20; i++) {
            int next = c.getNextIndex(true);
            assertTrue(next == 0 || next == 1);
        }
        c.permute();
        // Reversing puts the current track (id 3) at index 0. Removing it leaves index 0 pointing
        // at id 2.
        assertEquals(0, c.getCurrentIndex());
        c.removeByIndex(0);
        assertEquals(0, c.getCurrentIndex());
        assertEquals(2, c.getCurrentTrack().getDataId());

        // a track with no play URL and no download reports an error and does not play
        mgr.playList(t.subList(0, 1), 0);
        idle(1000);
        assertEquals(events("switch -" + ">1", "error"), events);
        assertFalse(mgr.isPlaying());
    }

    /** Page 1 (3 tracks) of the stand-in's first album. */
    private TrackList fetchPage() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("album_id", "101");
        params.put("count", "3");
        params.put("page", "1");
        final List<TrackList> result = new ArrayList<TrackList>();
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            public void onSuccess(TrackList page) {
                result.add(page);
            }

            public void onError(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        waitFor(result);
        return result.get(0);
    }

    /**
     * The answer comes back asynchronously, so this sleeps in real time and idles the looper, up
     * to 500 rounds of 10 ms.
     */
    private static void waitFor(List<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertFalse(result.isEmpty());
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, while idle(0) runs
     * only what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> events(String... e) {
        List<String> l = new ArrayList<String>();
        for (String s : e)
            l.add(s);
        return l;
    }

    /**
     * A null model prints as "-", which is how the first switch of a session reads.
     */
    private static String id(PlayableModel m) {
        return m == null ? "-" : "" + m.getDataId();
    }

    private final IXmPlayerStatusListener recorder = new IXmPlayerStatusListener() {
        public void onPlayStart() {
            events.add("start");
        }

        public void onPlayPause() {
            events.add("pause");
        }

        public void onPlayStop() {
            events.add("stop");
        }

        public void onSoundPlayComplete() {
            events.add("complete");
        }

        public void onSoundPrepared() {
            events.add("prepared");
        }

        public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
            events.add("switch " + id(lastModel) + ">" + id(curModel));
        }

        // Progress goes into the fields instead of events, so frequent ticks don't disturb the
        // expected sequences.
        public void onPlayProgress(int currPos, int dur) {
            position = currPos;
            duration = dur;
        }

        public boolean onError(XmPlayerException exception) {
            events.add("error");
            return false;
        }

        public void onBufferingStart() {
            events.add("bufferStart");
        }

        public void onBufferingStop() {
            events.add("bufferStop");
        }

        // Buffer percentages are ignored, so they never show up in events.
        public void onBufferProgress(int percent) {
        }
    };
}
