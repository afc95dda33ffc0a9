/*
 * Checks the play history. It keeps one track per album with the most recently played first, and
 * after release a new instance must read back the same list. The test starts from clearAll and
 * compares the ids in order.
 */
package com.ximalaya.ting.android.framework.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    @Test
    public void keepsOneRecentTrackPerAlbumNewestFirstAcrossARestart() {
        Context app = RuntimeEnvironment.getApplication();
        HistoryManager history = HistoryManager.getInstance(app);
        history.clearAll();

        history.putSound(track(1, 10));
        history.putSound(track(2, 20));
        history.putSound(track(3, 10));   // same album as track 1: replaces it
        history.putSound(track(2, 20));   // played again: moves to the front

        // Trace: after tracks 1 and 2 the list is [2, 1]. Track 3 shares album 10 with track 1 and
        // replaces it, giving [3, 2]. Playing track 2 again makes it [2, 3].
        assertIds(history.getTrackList(), 2, 3);
        history.release();
        assertIds(HistoryManager.getInstance(app).getTrackList(), 2, 3);
    }

    /**
     * Compares the list's size, then each dataId in order, against the expected ids.
     */
    private static void assertIds(List<Track> tracks, long... ids) {
        assertEquals(ids.length, tracks.size());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], tracks.get(i).getDataId());
        }
    }

    /**
     * Sets only the id, the kind and the album id, which is all the history needs for one entry
     * per album.
     */
    private static Track track(long id, long albumId) {
        Track track = new Track();
        track.setDataId(id);
        track.setKind("track");
        SubordinatedAlbum album = new SubordinatedAlbum();
        album.setAlbumId(albumId);
        track.setAlbum(album);
        return track;
    }
}
