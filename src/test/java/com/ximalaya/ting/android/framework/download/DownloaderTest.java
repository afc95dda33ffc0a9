/*
 * Tests the downloader against the local HTTP server that TestHost starts. Each test first loads
 * the downloader's saved state, then queues Request objects and runs the main looper until
 * finished tasks appear. Results are checked against the bytes read straight from the same URL,
 * and against the track table read through LitePal's Connector database. tearDown destroys the
 * instance that getInstance returns, and the first test relies on a later getInstance reading back
 * what was stored.
 */
package com.ximalaya.ting.android.framework.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.htc.HTCApplication;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.tablemanager.Connector;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Used both as the row's dataid and in the download URL's path, so a query by this id finds
     * the row for URL_.
     */
    private static final long TRACK_ID = 101001;
    private static final String URL_ = "http://media.openapi.test/audio/" + TRACK_ID + ".mp3";

    private Context app;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // Checks that Robolectric created the app's own HTCApplication and not a default
        // Application.
        assertTrue(app instanceof HTCApplication);
    }

    @After
    public void tearDown() {
        // Without this, the next test's getInstance could hand back this test's instance and its
        // tasks.
        Downloader.getInstance(app).destroy();
    }

    @Test
    public void downloadsTrackIntoSavePathAndANewDownloaderListsItFinished() throws Exception {
        Downloader downloader = loadedDownloader();
        downloader.addRequest(new Request(track()));
        // awaitFinished fails unless exactly one task has finished.
        Track done = awaitFinished(downloader);

        File file = new File(done.getDownloadedSaveFilePath());
        // The file must sit directly in the current save directory, not in a subfolder.
        assertEquals(new File(StorageUtils.getCurSavePath()), file.getParentFile());
        assertArrayEquals(fetch(), Files.readAllBytes(file.toPath()));
        Cursor c = Connector.getDatabase().rawQuery(
                "select downloadstatus, downloadedsize, downloadsize from track where dataid = ?",
                new String[]{String.valueOf(TRACK_ID)});
        assertTrue(c.moveToFirst());
        // Once finished, the row must hold status 4, and both the downloaded size and the total
        // size must equal the file's length on disk.
        assertEquals(4, c.getInt(0));
        assertEquals(file.length(), c.getLong(1));
        assertEquals(file.length(), c.getLong(2));
        c.close();

        // After destroy, the finished task must come back from storage through a newly loaded
        // downloader.
        downloader.destroy();
        List<Request> finished = loadedDownloader().getFinishedTasks();
        assertEquals(1, finished.size());
        // The reloaded request must compare equal to a freshly built request for the same track,
        // and it must keep the saved file path.
        assertEquals(new Request(track()), finished.get(0));
        assertEquals(file.getAbsolutePath(), finished.get(0).getTrack().getDownloadedSaveFilePath());
    }

    @Test
    public void resumesFromTheBytesAlreadyOnDisk() throws Exception {
        byte[] whole = fetch();
        // A first part that differs from the server's bytes: kept only if the rest is fetched
        // with a Range request and appended.
        byte[] part = new byte[1000];
        Arrays.fill(part, (byte) 'x');
        File file = new File(StorageUtils.getCurSavePath(), "partial.mp3");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(part);
        out.close();
        Track track = track();
        track.setDownloadedSaveFilePath(file.getAbsolutePath());
        // Marks 1000 bytes as already downloaded, so the download must continue from offset 1000
        // into the existing file.
        track.setDownloadedSize(part.length);

        Downloader downloader = loadedDownloader();
        downloader.addRequest(new Request(track));
        awaitFinished(downloader);

        // Example: if the server's file were 5000 bytes, the result must be 1000 'x' bytes
        // followed by the server's bytes 1000 to 4999.
        byte[] expected = whole.clone();
        System.arraycopy(part, 0, expected, 0, part.length);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void favouriteOfAFinishedTrackIsSavedToItsRow() throws Exception {
        Downloader downloader = loadedDownloader();
        downloader.addRequest(new Request(track()));
        awaitFinished(downloader);

        // The islike column must follow each call, first going to 1 and then back to 0.
        downloader.updateFavorited(TRACK_ID, true, true);
        assertEquals(1, liked(TRACK_ID));
        downloader.updateFavorited(TRACK_ID, false, true);
        assertEquals(0, liked(TRACK_ID));
    }

    @Test
    public void batchGoesOnPastAListedTrackWhoseFileExists() throws Exception {
        Downloader downloader = loadedDownloader();
        downloader.addRequest(new Request(track()));
        Track done = awaitFinished(downloader);

        // Reuses the finished track's path, so this listed request points at a file that already
        // exists.
        Track again = track();
        again.setDownloadedSaveFilePath(done.getDownloadedSaveFilePath());
        Track next = track();
        next.setDataId(TRACK_ID + 1);
        next.setTrackTitle("Harbour Lights, part 2");
        next.setDownloadUrl("http://media.openapi.test/audio/" + (TRACK_ID + 1) + ".mp3");
        // Both requests must end up finished: the one whose file exists must not stop the batch
        // before the new track downloads.
        downloader.addBatchRequest(Arrays.asList(new Request(again), new Request(next)), true);
        // At most 500 rounds of looper work plus a 20 ms sleep each, about 10 seconds of sleeping
        // in all.
        for (int i = 0; i < 500 && downloader.getFinishedTasks().size() < 2; i++) {
            idle();
        }
        assertEquals(2, downloader.getFinishedTasks().size());
        // The track that was already on disk keeps its original path, and the second track gets a
        // real file.
        assertEquals(done.getDownloadedSaveFilePath(), downloader.getData(TRACK_ID).getTrack().getDownloadedSaveFilePath());
        assertTrue(new File(downloader.getData(TRACK_ID + 1).getTrack().getDownloadedSaveFilePath()).isFile());
    }

    /**
     * Reads the islike column for the track's row and fails if no row exists.
     */
    private static int liked(long trackId) {
        Cursor c = Connector.getDatabase().rawQuery("select islike from track where dataid = ?",
                new String[]{String.valueOf(trackId)});
        assertTrue(c.moveToFirst());
        int liked = c.getInt(0);
        c.close();
        return liked;
    }

    /**
     * Runs the looper while doFetchDataBase() returns true, for at most 500 rounds, so tests start
     * only after saved tasks are loaded.
     */
    private Downloader loadedDownloader() throws InterruptedException {
        Downloader downloader = Downloader.getInstance(app);
        for (int i = 0; i < 500 && downloader.doFetchDataBase(); i++) {
            idle();
        }
        return downloader;
    }

    /**
     * Returns the track of the only finished task, and fails if zero or more than one task
     * finished within 500 rounds.
     */
    private static Track awaitFinished(Downloader downloader) throws InterruptedException {
        for (int i = 0; i < 500 && downloader.getFinishedTasks().isEmpty(); i++) {
            idle();
        }
        assertEquals(1, downloader.getFinishedTasks().size());
        return downloader.getFinishedTasks().get(0).getTrack();
    }

    /**
     * Runs the tasks posted to the main looper, then sleeps so that download work on other threads
     * can progress before the next check.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /**
     * Builds the same track each time, with album and announcer set, so that requests built
     * separately compare equal.
     */
    private static Track track() {
        Track track = new Track();
        track.setDataId(TRACK_ID);
        track.setKind("track");
        track.setTrackTitle("Harbour Lights, part 1");
        track.setDownloadUrl(URL_);
        SubordinatedAlbum album = new SubordinatedAlbum();
        album.setAlbumId(101);
        album.setAlbumTitle("Harbour Lights");
        track.setAlbum(album);
        Announcer announcer = new Announcer();
        announcer.setAnnouncerId(11);
        announcer.setNickname("Mara Quill");
        track.setAnnouncer(announcer);
        return track;
    }

    /**
     * Reads the whole response from the test URL into memory; the tests compare the saved files
     * against it.
     */
    private static byte[] fetch() throws Exception {
        InputStream in = new URL(URL_).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
