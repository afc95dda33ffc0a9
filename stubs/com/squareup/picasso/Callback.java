// Stand-in for the forked Picasso's Callback (com.squareup.picasso), written from its callers.
package com.squareup.picasso;

import android.graphics.Bitmap;

/** Told on the main thread how a request ended; the fork hands the loaded bitmap to onSuccess. */
public interface Callback {
    void onSuccess(Bitmap bitmap);

    void onError();
}
