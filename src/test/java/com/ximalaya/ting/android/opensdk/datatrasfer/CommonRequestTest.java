/*
 * Runs CommonRequest's request methods end to end against the server that TestHost.startServer
 * brings up before each test, and checks how paging, search, batch lookup, column detail and error
 * statuses reach an IDataCallBack. Each test passes a fresh Answer to one request and then blocks
 * in Answer.await, which pumps the main looper until a callback has fired. Results, or the error
 * code and message, are then read from the Answer's fields. The last test sets BaseCall's static
 * isMainApp flag by reflection and resets it in finally, because that flag outlives the test.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.squareup.okhttp.ConnectionPool;
import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetail;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetailTrack;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommonRequestTest {

    /** Collects one callback; filled on the main looper. */
    private static class Answer<T> implements IDataCallBack<T> {
        /**
         * After done is set, exactly one of these holds the outcome: result stays null on error,
         * and code and message stay 0 and null on success.
         */
        T result;
        int code;
        String message;
        boolean done;

        @Override
        public void onSuccess(T object) {
            result = object;
            done = true;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        /**
         * Polls for up to 10 s of wall-clock time, idling the Robolectric main looper every 5 ms
         * so that callbacks posted there get to run. If neither callback fires in time it fails
         * with "no callback", and otherwise it returns this so calls can chain.
         */
        Answer<T> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    /**
     * Keys and values alternate in the arguments. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its later value.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    @Test
    public void albumTracksSecondPageDescending() throws Exception {
        Answer<TrackList> answer = new Answer<TrackList>();
        CommonRequest.getTracks(params("album_id", "101", "page", "2", "sort", "desc"), answer);
        TrackList list = answer.await().result;
        // 45 tracks, 20 a page: the second page from the end holds tracks 25 down to 6
        assertEquals(45, list.getTotalCount());
        assertEquals(3, list.getTotalPage());
        assertEquals(20, list.getTracks().size());
        Track first = list.getTracks().get(0);
        // Track ids combine album and part, so 101 * 1000 + 25 = 101025 matches the title's part
        // 25.
        assertEquals(101025, first.getDataId());
        assertEquals("Harbour Lights, part 25", first.getTrackTitle());
        assertEquals(101, first.getAlbum().getAlbumId());
        assertEquals(101006, list.getTracks().get(19).getDataId());
        // The request params travel back with the list, which is what lets a player ask for the
        // next page.
        assertEquals("2", list.getParams().get("page"));
    }

    @Test
    public void searchMatchesTitles() throws Exception {
        Answer<SearchAlbumList> albums = new Answer<SearchAlbumList>();
        CommonRequest.getSearchedAlbums(params("q", "Moon", "page", "1"), albums);
        assertEquals(1, albums.await().result.getAlbums().size());
        assertEquals("The Moon Rabbit", albums.result.getAlbums().get(0).getAlbumTitle());

        Answer<SearchTrackList> tracks = new Answer<SearchTrackList>();
        CommonRequest.getSearchedTracks(params("q", "rabbit", "page", "1"), tracks);
        // All 12 matching tracks come back on one page, so the total page count is 1.
        assertEquals(12, tracks.await().result.getTracks().size());
        assertEquals(1, tracks.result.getTotalPage());
    }

    @Test
    public void batchLooksUpIdsInOrder() throws Exception {
        Answer<BatchAlbumList> answer = new Answer<BatchAlbumList>();
        // Album 999 does not exist (the error test gets a 404 for it) and is dropped from the
        // answer, while 301 and 102 keep their request order.
        CommonRequest.getBatch(params("ids", "301,999,102"), answer);
        BatchAlbumList list = answer.await().result;
        assertEquals(2, list.getAlbums().size());
        assertEquals(301, list.getAlbums().get(0).getId());
        Album second = list.getAlbums().get(1);
        assertEquals(102, second.getId());
        assertEquals(12, second.getIncludeTrackCount());
        // its latest track is the last of its 12
        assertEquals(102012, second.getLastUptrack().getTrackId());
    }

    @Test
    public void columnDetailIsReadByItsContentType() throws Exception {
        Answer<ColumnDetail> answer = new Answer<ColumnDetail>();
        CommonRequest.getComlumnDetail(params("id", "2"), answer);
        ColumnDetail detail = answer.await().result;
        assertEquals(2, detail.getColumnContentType());
        // The declared type is ColumnDetail, but content type 2 means the object is a
        // ColumnDetailTrack, so the cast holds.
        assertEquals(5, ((ColumnDetailTrack) detail).getTrackList().size());
    }

    @Test
    public void errorStatusReachesOnError() throws Exception {
        Answer<TrackList> answer = new Answer<TrackList>();
        // The server's 404 status and its message reach onError unchanged, and result is left
        // null.
        CommonRequest.getTracks(params("album_id", "999", "page", "1"), answer);
        answer.await();
        assertNull(answer.result);
        assertEquals(404, answer.code);
        assertEquals("no album 999", answer.message);

        Answer<TrackList> missing = new Answer<TrackList>();
        // Leaving out album_id altogether gives a 400 instead.
        CommonRequest.getTracks(params("page", "1"), missing);
        assertEquals(400, missing.await().code);
    }

    @Test
    public void mainAppErrorStatusLetsItsConnectionGo() throws Exception {
        // the main app's own request class is not here: the shared client acts as in the main app
        Field mainApp = BaseCall.class.getDeclaredField("isMainApp");
        // The field is static, so null is the target object, and setAccessible allows the write
        // whatever access the field declares.
        mainApp.setAccessible(true);
        mainApp.setBoolean(null, true);
        try {
            Answer<TrackList> answer = new Answer<TrackList>();
            CommonRequest.getTracks(params("album_id", "999", "page", "1"), answer);
            assertEquals(404, answer.await().code);
            // Equal total and idle counts mean that no connection in OkHttp's default pool is
            // still in use after the 404 has been delivered.
            ConnectionPool pool = ConnectionPool.getDefault();
            assertEquals("connections still held", pool.getConnectionCount(), pool.getIdleConnectionCount());
        } finally {
            // Resetting in finally means later tests see false even if an assertion above fails.
            mainApp.setBoolean(null, false);
        }
    }
}
