package com.ximalaya.ting.android.opensdk.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like: doInBackground runs on one shared background thread, one task after another
 * in the order they were started (so database work keeps its order), and onPostExecute gets the
 * result on the main thread. onPreExecute runs on the calling thread before the work.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

    /**
     * A single thread serves all tasks, so a long task delays every later one. It is a daemon, so
     * it never keeps the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MyAsyncTask");
        t.setDaemon(true);
        return t;
    });

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final MyAsyncTask<Params, Progress, Result> myexec(final Params... params) {
        // Runs synchronously on the caller's thread before the task is queued.
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // If this throws, onPostExecute is never called.
            final Result result = doInBackground(params);
            // Posted even for a null result.
            main.post(() -> onPostExecute(result));
        });
        return this;
    }

    @SafeVarargs
    public final MyAsyncTask<Params, Progress, Result> execute(final Params... params) {
        return myexec(params);
    }
}
