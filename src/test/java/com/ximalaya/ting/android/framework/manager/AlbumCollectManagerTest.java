/*
 * Checks that album subscriptions survive a new instance. The test starts from clearAll and adds
 * two albums plus a duplicate id. release followed by getInstance gives an instance whose state
 * must match what was stored: the count, the order, lookup by id, isCollect and deletion.
 */
package com.ximalaya.ting.android.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ximalaya.ting.android.opensdk.model.album.Album;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumCollectManagerTest {

    @Test
    public void addsFindsAndRemovesASubscription() {
        Context app = RuntimeEnvironment.getApplication();
        AlbumCollectManager collect = AlbumCollectManager.getInstance(app);
        collect.clearAll();

        collect.putAlbum(album(101, "Harbour Lights"));
        collect.putAlbum(album(102, "The Moon Rabbit"));
        collect.putAlbum(album(101, "Harbour Lights"));   // already there: ignored

        // read back from storage by a fresh instance
        collect.release();
        // The instance obtained after release must read the subscriptions back from storage.
        collect = AlbumCollectManager.getInstance(app);
        assertEquals(2, collect.getAlbumList().size());
        // Album 102 was added after 101, so index 0 holding 102 shows newest-first order and shows
        // that re-adding 101 did not move it to the front.
        assertEquals(102, collect.getAlbumList().get(0).getId());
        assertEquals("Harbour Lights", collect.getAlbum(101).getAlbumTitle());
        // The album passed here has a null title, so the match must be made on the id alone.
        assertTrue(collect.isCollect(album(101, null)));

        collect.deleteAlbum(album(101, null));
        assertFalse(collect.isCollect(album(101, null)));
        assertNull(collect.getAlbum(101));
        collect.release();
        // The deletion must also be in storage, since a new instance still sees only one album.
        assertEquals(1, AlbumCollectManager.getInstance(app).getAlbumList().size());
    }

    private static Album album(long id, String title) {
        Album album = new Album();
        album.setId(id);
        album.setAlbumTitle(title);
        return album;
    }
}
