// Stand-in for the forked Picasso image loader (com.squareup.picasso), written from its callers:
// only the members the tree calls. It loads on a small thread pool, keeps bitmaps in a memory
// LruCache and, when asked, the downloaded bytes in a permanent disk cache (one file per key, named
// by the key's MD5), and hands results to the main thread.
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Picasso {
    private static volatile Picasso singleton;

    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The latest request token per view (main thread only): older results for a view are dropped. */
    final Map<ImageView, Object> targets = new WeakHashMap<ImageView, Object>();
    private final LruCache memoryCache;
    private final File permanentDir;
    private final OkHttpDownloader downloader;
    private final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "Picasso-loader");
        t.setDaemon(true);
        return t;
    });
    private final Set<Object> pausedTags = new HashSet<Object>();
    private final Map<Object, List<Runnable>> heldJobs = new HashMap<Object, List<Runnable>>();

    private Picasso(Context context, LruCache memoryCache, File permanentDir, OkHttpDownloader downloader) {
        this.context = context;
        this.memoryCache = memoryCache;
        this.permanentDir = permanentDir;
        this.downloader = downloader;
    }

    /** The loader last built, or a default one. */
    public static Picasso with(Context context) {
        if (singleton == null) {
            synchronized (Picasso.class) {
                if (singleton == null) {
                    new Builder(context).build();
                }
            }
        }
        return singleton;
    }

    public RequestCreator load(String path) {
        return new RequestCreator(this, path);
    }

    public void cache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public Bitmap quickMemoryCacheCheck(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    public Bitmap getFromPermanentDiskCache(String key) {
        File file = permanentFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            byte[] bytes = Utils.readFully(new FileInputStream(file));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }

    public void removePermanentDiskCache(String key) {
        File file = permanentFile(key);
        if (file != null) {
            file.delete();
        }
    }

    /** Requests with this tag wait (memory hits excepted) until resumeTag. */
    public void pauseTag(Object tag) {
        synchronized (pausedTags) {
            pausedTags.add(tag);
        }
    }

    public void resumeTag(Object tag) {
        List<Runnable> jobs;
        synchronized (pausedTags) {
            pausedTags.remove(tag);
            jobs = heldJobs.remove(tag);
        }
        if (jobs != null) {
            for (Runnable job : jobs) {
                executor.execute(job);
            }
        }
    }

    void submit(Object tag, Runnable job) {
        synchronized (pausedTags) {
            if (tag != null && pausedTags.contains(tag)) {
                List<Runnable> jobs = heldJobs.get(tag);
                if (jobs == null) {
                    heldJobs.put(tag, jobs = new ArrayList<Runnable>());
                }
                jobs.add(job);
                return;
            }
        }
        executor.execute(job);
    }

    /**
     * The image bytes for a path: from the permanent disk cache if there, else from the network
     * (saved to the permanent cache when asked), a content uri or a file path.
     */
    byte[] readSource(String path, boolean savePermanent) throws IOException {
        File file = permanentFile(path);
        if (file != null && file.isFile()) {
            return Utils.readFully(new FileInputStream(file));
        }
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return Utils.readFully(new FileInputStream(scheme == null ? path : uri.getPath()));
        }
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return Utils.readFully(context.getContentResolver().openInputStream(uri));
        }
        byte[] bytes = downloader.load(uri);
        if (savePermanent && file != null) {
            permanentDir.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            tmp.renameTo(file);
        }
        return bytes;
    }

    private File permanentFile(String key) {
        return permanentDir == null || key == null ? null : new File(permanentDir, Utils.md5(key));
    }

    public static class Builder {
        private final Context context;
        private LruCache memoryCache;
        private String permanentDiskCache;
        private OkHttpDownloader downloader;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder memoryCache(LruCache memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        /** The directory that savePermanent requests keep their downloads in. */
        public Builder permanentDiskCache(String dir) {
            this.permanentDiskCache = dir;
            return this;
        }

        public Builder downloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        /** Builds the loader, which Picasso.with then returns. */
        public Picasso build() {
            Picasso picasso = new Picasso(context,
                    memoryCache != null ? memoryCache : new LruCache(4 * 1024 * 1024),
                    TextUtils.isEmpty(permanentDiskCache) ? null : new File(permanentDiskCache),
                    downloader != null ? downloader : new OkHttpDownloader(new OkHttpClient()));
            singleton = picasso;
            return picasso;
        }
    }
}
