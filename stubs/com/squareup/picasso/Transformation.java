// Stand-in for the forked Picasso's Transformation (com.squareup.picasso), written from its callers.
package com.squareup.picasso;

import android.graphics.Bitmap;

/** Changes a decoded bitmap; key() tells results apart in the memory cache. */
public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
