package com.ximalaya.ting.android.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.Blur;

/**
 * ImageView that shows a blurred copy of a drawable. The blur runs on a worker thread; its result
 * is shown only if no other image was asked for meanwhile (setResourceUrl).
 */
public class BlurableImageView extends ImageView {
    private static final int RADIUS = 40;
    private static final int DEFAULT_LIGHTNESS = -50;
    private volatile String mResourceUrl;

    public BlurableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The key of the image this view should show; null drops a blur still running. */
    public void setResourceUrl(String url) {
        mResourceUrl = url;
    }

    /**
     * Blurs src (a BitmapDrawable) and shows it. The brightness comes from the tag
     * R.id.blur_lightness (0 or none: -50).
     *
     * @param cacheKey    key of this image; with saveToCache the result goes into ImageManager's
     *                    memory cache under it
     */
    public void blur(Drawable src, final String cacheKey, final boolean saveToCache) {
        if (!(src instanceof BitmapDrawable) || ((BitmapDrawable) src).getBitmap() == null) {
            return;
        }
        final Bitmap source = ((BitmapDrawable) src).getBitmap();
        Object tag = getTag(R.id.blur_lightness);
        // A tag of 0 counts as unset, so it gives -50 rather than a lightness of 0.
        final int lightness = tag instanceof Integer && (Integer) tag != 0 ? (Integer) tag : DEFAULT_LIGHTNESS;
        // This marks the blur as the one to show. A later setResourceUrl or blur call with another
        // key makes this result stale.
        mResourceUrl = cacheKey;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = Blur.fastBlur(getContext(), source, RADIUS, lightness);
                if (result == null) {
                    return;
                }
                // The cache is filled even when the result will no longer be shown, so the blur
                // work is kept for that key.
                if (saveToCache && !TextUtils.isEmpty(cacheKey)) {
                    ImageManager.from(getContext()).put(cacheKey, result);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before drawing, so a request made while
                        // the blur ran wins over this one.
                        if (TextUtils.equals(cacheKey, mResourceUrl)) {
                            setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }
}
