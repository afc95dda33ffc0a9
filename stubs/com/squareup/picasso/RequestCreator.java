// Stand-in for the forked Picasso's RequestCreator (com.squareup.picasso), written from its callers.
package com.squareup.picasso;

import android.animation.ObjectAnimator;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One image request: where from, how to size and transform it, and where to show it. */
public class RequestCreator {
    private static final int FADE_MILLIS = 200;

    private final Picasso picasso;
    private final String path;
    private int targetWidth;
    private int targetHeight;
    private boolean centerCrop;
    private boolean centerInside;
    private boolean noFade;
    private boolean fadeAlways;
    private boolean savePermanent;
    private boolean setPlaceholder = true;
    private int placeholderResId;
    private Drawable placeholderDrawable;
    private int errorResId;
    private final List<Transformation> transformations = new ArrayList<Transformation>();
    private Object tag;

    RequestCreator(Picasso picasso, String path) {
        this.picasso = picasso;
        this.path = path;
    }

    /** A 0 size keeps the aspect ratio from the other one. */
    public RequestCreator resize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        return this;
    }

    public RequestCreator centerCrop() {
        centerCrop = true;
        return this;
    }

    public RequestCreator centerInside() {
        centerInside = true;
        return this;
    }

    public RequestCreator noFade() {
        noFade = true;
        return this;
    }

    /** Fades in even a bitmap found in the memory cache. */
    public RequestCreator fadeAlways(boolean fadeAlways) {
        this.fadeAlways = fadeAlways;
        return this;
    }

    /** Keeps the downloaded bytes in the permanent disk cache. */
    public RequestCreator savePermanent(boolean savePermanent) {
        this.savePermanent = savePermanent;
        return this;
    }

    public RequestCreator placeholder(int resId) {
        placeholderResId = resId;
        return this;
    }

    public RequestCreator placeholder(Drawable drawable) {
        placeholderDrawable = drawable;
        return this;
    }

    /** Leaves the view's image as it is until the result comes. */
    public RequestCreator noPlaceholder() {
        setPlaceholder = false;
        return this;
    }

    public RequestCreator error(int resId) {
        errorResId = resId;
        return this;
    }

    public RequestCreator transform(Transformation transformation) {
        transformations.add(transformation);
        return this;
    }

    public RequestCreator tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Loads into the caches only. */
    public void fetch(Callback callback) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap cached = picasso.quickMemoryCacheCheck(key());
        if (cached != null) {
            if (callback != null) {
                callback.onSuccess(cached);
            }
            return;
        }
        run(callback);
    }

    public void into(ImageView target) {
        into(target, null);
    }

    public void into(final ImageView target, final Callback callback) {
        final Object token = new Object();
        picasso.targets.put(target, token);
        Bitmap cached = TextUtils.isEmpty(path) ? null : picasso.quickMemoryCacheCheck(key());
        if (cached != null) {
            show(target, cached, fadeAlways && !noFade);
            if (callback != null) {
                callback.onSuccess(cached);
            }
            return;
        }
        if (setPlaceholder) {
            if (placeholderResId != 0) {
                target.setImageResource(placeholderResId);
            } else {
                target.setImageDrawable(placeholderDrawable);
            }
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        run(new Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (picasso.targets.get(target) != token) {
                    return;
                }
                picasso.targets.remove(target);
                show(target, bitmap, !noFade);
                if (callback != null) {
                    callback.onSuccess(bitmap);
                }
            }

            @Override
            public void onError() {
                if (picasso.targets.get(target) != token) {
                    return;
                }
                picasso.targets.remove(target);
                if (errorResId != 0) {
                    target.setImageResource(errorResId);
                }
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /** Sets the bitmap on one view of the RemoteViews and, given widget ids, updates those widgets. */
    public void into(final RemoteViews views, final int viewId, final int[] appWidgetIds, final Callback callback) {
        Bitmap cached = TextUtils.isEmpty(path) ? null : picasso.quickMemoryCacheCheck(key());
        if (cached != null) {
            update(views, viewId, appWidgetIds, cached);
            if (callback != null) {
                callback.onSuccess(cached);
            }
            return;
        }
        if (placeholderResId != 0) {
            views.setImageViewResource(viewId, placeholderResId);
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        run(new Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                update(views, viewId, appWidgetIds, bitmap);
                if (callback != null) {
                    callback.onSuccess(bitmap);
                }
            }

            @Override
            public void onError() {
                if (errorResId != 0) {
                    views.setImageViewResource(viewId, errorResId);
                }
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    private void update(RemoteViews views, int viewId, int[] appWidgetIds, Bitmap bitmap) {
        views.setImageViewBitmap(viewId, bitmap);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            AppWidgetManager.getInstance(picasso.context).updateAppWidget(appWidgetIds, views);
        }
    }

    private void show(ImageView target, Bitmap bitmap, boolean fade) {
        BitmapDrawable drawable = new BitmapDrawable(target.getResources(), bitmap);
        target.setImageDrawable(drawable);
        if (fade) {
            ObjectAnimator.ofInt(drawable, "alpha", 0, 255).setDuration(FADE_MILLIS).start();
        }
    }

    /** The memory cache key: the path, plus the size, crop and transformations when given. */
    private String key() {
        StringBuilder key = new StringBuilder(path);
        if (targetWidth > 0 || targetHeight > 0) {
            key.append("\nresize:").append(targetWidth).append('x').append(targetHeight);
        }
        if (centerCrop) {
            key.append("\ncenterCrop");
        } else if (centerInside) {
            key.append("\ncenterInside");
        }
        for (Transformation t : transformations) {
            key.append('\n').append(t.key());
        }
        return key.toString();
    }

    /** Loads on the pool, caches the result in memory and reports it on the main thread. */
    private void run(final Callback result) {
        final String key = key();
        picasso.submit(tag, new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = null;
                try {
                    loaded = decode();
                    picasso.cache(key, loaded);
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    loaded = null;
                }
                final Bitmap bitmap = loaded;
                picasso.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            return;
                        }
                        if (bitmap != null) {
                            result.onSuccess(bitmap);
                        } else {
                            result.onError();
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode() throws IOException {
        byte[] bytes = picasso.readSource(path, savePermanent);
        boolean resize = targetWidth > 0 || targetHeight > 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (resize) {
            // Decode at the largest power-of-two reduction that still covers the target size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while ((targetWidth == 0 || options.outWidth / (sample * 2) >= targetWidth)
                    && (targetHeight == 0 || options.outHeight / (sample * 2) >= targetHeight)) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        if (resize) {
            bitmap = scale(bitmap);
        }
        for (Transformation t : transformations) {
            bitmap = t.transform(bitmap);
            if (bitmap == null) {
                throw new IOException("Transformation " + t.key() + " returned null");
            }
        }
        return bitmap;
    }

    /** Scales to the target size; centerCrop cuts the overflow, centerInside fits inside it. */
    private Bitmap scale(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int tw = targetWidth > 0 ? targetWidth : Math.round(width * (float) targetHeight / height);
        int th = targetHeight > 0 ? targetHeight : Math.round(height * (float) targetWidth / width);
        float sx = tw / (float) width;
        float sy = th / (float) height;
        int x = 0, y = 0, w = width, h = height;
        if (centerCrop) {
            sx = sy = Math.max(sx, sy);
            w = Math.min(width, Math.round(tw / sx));
            h = Math.min(height, Math.round(th / sy));
            x = (width - w) / 2;
            y = (height - h) / 2;
        } else if (centerInside) {
            sx = sy = Math.min(sx, sy);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        Bitmap result = Bitmap.createBitmap(source, x, y, w, h, matrix, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }
}
