/*
 * Checks that a downloaded track survives a round trip through the download database with every
 * field, its nested album and announcer included, and that deleting it by data id also removes its
 * album and announcer rows. Two tracks are saved through Util.saveRequest, one is changed with
 * updateAll, both are read back with findAllDownloadDataFast, then one is deleted and the
 * remaining rows are counted. The await helper turns each callback-style call into a blocking one
 * by pumping the Robolectric main looper until the callback fires.
 */
package com.ximalaya.ting.android.opensdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.download.Util;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class XiMaDataSupportTest {

    private final XiMaDataSupport db = new XiMaDataSupport();

    @Test
    public void downloadedTrackComesBackWholeAndDeleteByConditionRemovesIt() throws Exception {
        // The two tracks differ in data id, album id and announcer id, so the counts after the
        // delete show which nested rows went.
        Track first = downloadedTrack(42, 9, "first album", 7, "first announcer");
        Track second = downloadedTrack(43, 10, "second album", 8, "second announcer");
        for (Track t : new Track[]{first, second}) {
            // Each save is awaited, so both rows exist before the update; the explicit Boolean
            // type lets assertTrue take the callback's result.
            assertTrue(XiMaDataSupportTest.<Boolean>await(cb -> Util.saveRequest(new Request(t), cb)));
        }

        // the update Util.updateTrackToDb makes (camel-case keys, matched by data id)
        ContentValues values = new ContentValues();
        values.put("downloadedSize", 2048L);
        values.put("isAutoPaused", true);
        AtomicReference<Integer> updated = new AtomicReference<>();
        // Not wrapped in await: the count is read right after the call, so the callback must
        // already have run when updateAll returns, or get() is null and unboxing it fails.
        db.updateAll(true, updated::set, Track.class, values, "dataid = ?", "42");
        assertEquals(1, (int) updated.get());

        // Index 0 is taken to be track 42, so the list must come back in the order the tracks were
        // saved, which here is also ascending data id.
        List<Track> tracks = await(cb -> db.findAllDownloadDataFast(cb));
        assertEquals(2, tracks.size());
        Track back = tracks.get(0);
        assertEquals(first, back);
        assertEquals("track 42", back.getTrackTitle());
        assertEquals("/sdcard/42.mp3", back.getDownloadedSaveFilePath());
        // Status 4, size 4096 and duration 300 come from downloadedTrack, while downloadedSize
        // 2048 and the auto-pause flag come only from the update, so they prove it reached the
        // stored row.
        assertEquals(4, back.getDownloadStatus());
        assertEquals(4096L, back.getDownloadSize());
        assertEquals(2048L, back.getDownloadedSize());
        assertTrue(back.isAutoPaused());
        assertEquals(300, back.getDuration());
        assertEquals(9, back.getAlbum().getAlbumId());
        assertEquals("first album", back.getAlbum().getAlbumTitle());
        assertEquals(7, back.getAnnouncer().getAnnouncerId());
        assertEquals("first announcer", back.getAnnouncer().getNickname());
        assertTrue(back.getAnnouncer().isVerified());
        assertEquals(10, tracks.get(1).getAlbum().getAlbumId());
        assertEquals(8, tracks.get(1).getAnnouncer().getAnnouncerId());

        // Same where clause as the update; the callback gets the number of track rows removed.
        int deleted = await(cb -> db.deleteAll(cb, Track.class, "dataid = ?", "42"));
        assertEquals(1, deleted);
        tracks = await(cb -> db.findAllDownloadDataFast(cb));
        assertEquals(1, tracks.size());
        assertEquals(second, tracks.get(0));
        assertEquals(10, tracks.get(0).getAlbum().getAlbumId());
        // the deleted track's album and announcer rows went with it
        List<SubordinatedAlbum> albums = await(cb -> db.findAll(cb, SubordinatedAlbum.class, false));
        assertEquals(1, albums.size());
        assertEquals(10, albums.get(0).getAlbumId());
        List<Announcer> announcers = await(cb -> db.findAll(cb, Announcer.class, false));
        assertEquals(1, announcers.size());
        assertEquals(8, announcers.get(0).getAnnouncerId());
    }

    /**
     * Title and file path are built from the id, e.g. 42 gives "track 42" and "/sdcard/42.mp3",
     * which the read-back assertions check.
     */
    private static Track downloadedTrack(long id, long albumId, String albumTitle, long announcerId, String nickname) {
        Track t = new Track();
        t.setDataId(id);
        t.setKind("track");
        t.setTrackTitle("track " + id);
        t.setDownloadedSaveFilePath("/sdcard/" + id + ".mp3");
        t.setDownloadStatus(4);
        t.setDownloadSize(4096L);
        t.setDuration(300);
        SubordinatedAlbum album = new SubordinatedAlbum();
        album.setAlbumId(albumId);
        album.setAlbumTitle(albumTitle);
        t.setAlbum(album);
        Announcer announcer = new Announcer();
        announcer.setAnnouncerId(announcerId);
        announcer.setNickname(nickname);
        announcer.setVerified(true);
        t.setAnnouncer(announcer);
        return t;
    }

    /** Starts a database task and waits for its callback, running the main looper meanwhile. */
    private static <T> T await(Consumer<IDbDataCallBack<T>> start) throws InterruptedException {
        // done is a one-element array because the lambda cannot assign a local; result keeps
        // whatever the callback passes, null included.
        AtomicReference<T> result = new AtomicReference<>();
        boolean[] done = {false};
        start.accept(r -> {
            result.set(r);
            done[0] = true;
        });
        long end = System.currentTimeMillis() + 5000;
        while (!done[0]) {
            if (System.currentTimeMillis() > end) {
                fail("no callback");
            }
            Thread.sleep(5);
            // Runs the tasks queued on the main looper, so a callback posted there can fire while
            // the test thread waits; fail after 5000 ms ends the loop with an AssertionError.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
