// Stand-in for the forked Picasso's LruCache (com.squareup.picasso), written from its callers.
package com.squareup.picasso;

import android.graphics.Bitmap;

/** Memory cache of bitmaps, bounded by their size in bytes. */
public class LruCache extends android.util.LruCache<String, Bitmap> {

    /** A size of 0 keeps nothing: every bitmap is larger than one byte. */
    public LruCache(int maxSizeBytes) {
        // Picasso's LruCache throws for a size below 1; this stub raises it to 1 instead.
        super(Math.max(1, maxSizeBytes));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
