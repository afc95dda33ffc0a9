/*
 * Tests the image manager with covers loaded over HTTP from the server that TestHost starts. Each
 * test displays a cover URL and waits in awaitDelivery until the callback stores the bitmap. It
 * then checks the view, the memory cache, the permanent download cache, or clearing of the cache.
 * tearDown releases the manager so that cached images do not carry over between tests.
 */
package com.ximalaya.ting.android.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.ximalaya.ting.android.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics makes decoded bitmaps hold real pixels, which getPixel needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {
    // Any host reaches the stand-in server; it serves /cover/<key>.png as a solid 120x120 PNG.
    private static final String COVER_HOST = "http://media.openapi.test/cover/";

    private Context app;
    /**
     * A one-element array lets the anonymous callback write the result. JUnit makes a new test
     * instance for each method, so it starts as null in every test.
     */
    private final Bitmap[] delivered = new Bitmap[1];
    private final ImageManager.DisplayCallback callback = new ImageManager.DisplayCallback() {
        @Override
        public void onCompleteDisplay(String path, Bitmap bm) {
            delivered[0] = bm;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ImageManager.from(app).release();
    }

    @Test
    public void displayImageShowsTheCoverFromTheServer() throws Exception {
        String url = COVER_HOST + "c1.png";
        ImageView iv = new ImageView(app);
        // The callback receives the bitmap, and awaitDelivery waits for it.
        ImageManager.from(app).displayImage(iv, url, -1, callback);
        awaitDelivery();

        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The view must show the same bitmap object that the callback received.
        assertSame(delivered[0], shown);
        assertEquals(120, shown.getWidth());
        // The expected colour depends on the key (c1 here), so a cover fetched for another key
        // would not match; 0xff000000 forces a fully opaque pixel.
        assertEquals(0xff000000 | (("c1".hashCode() * 0x9E3779B1) >>> 8) | 0x606060, shown.getPixel(60, 60));
        // Loaded once, the cover is served from memory by its url.
        assertSame(shown, ImageManager.from(app).getFromCacheAndDisk(url));
    }

    @Test
    public void savePermanentKeepsTheDownloadUntilDeleted() throws Exception {
        String url = COVER_HOST + "c2.png";
        ImageManager manager = ImageManager.from(app);
        // Nothing has been downloaded for this URL yet, so the download cache must be empty.
        assertNull(manager.loadBitmapFromDownLoadCache(url));
        // The extra true argument is the one this test expects to keep the download in the
        // download cache.
        manager.displayImage(new ImageView(app), url, -1, true, callback);
        awaitDelivery();

        Bitmap saved = manager.loadBitmapFromDownLoadCache(url);
        assertNotNull(saved);
        // The saved bitmap must be this key's cover, checked by one pixel.
        assertEquals(0xff000000 | (("c2".hashCode() * 0x9E3779B1) >>> 8) | 0x606060, saved.getPixel(1, 1));
        manager.deleteBitmapFromDownloadCache(url);
        assertNull(manager.loadBitmapFromDownLoadCache(url));
    }

    @Test
    public void clearMemoryCacheEmptiesTheManagersCache() throws Exception {
        String url = COVER_HOST + "c3.png";
        ImageManager manager = ImageManager.from(app);
        manager.displayImage(new ImageView(app), url, -1, callback);
        awaitDelivery();
        assertSame(delivered[0], manager.getFromMemCache(url));
        // another part of the app builds a loader of its own
        new Picasso.Builder(app).build();

        manager.clearMemoryCache();
        assertNull(manager.getFromMemCache(url));
    }

    /** Runs the main looper until the loader's result reaches the callback. */
    private void awaitDelivery() throws InterruptedException {
        // Waits at most 10 seconds, then fails with the message below if nothing arrived.
        long end = System.currentTimeMillis() + 10000;
        while (delivered[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no image delivered", delivered[0] != null);
    }
}
