package com.ximalaya.ting.android.htc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.ximalaya.ting.android.TestHost;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric: the stand-in server behind the HTTP proxy
 * setting, the player service that binding creates, the services the app starts, and the
 * launcher activity. Used by the start command (AppLauncher) and the job tests.
 */
public class AppHost {
    /**
     * Kept so tests can drive the activity's lifecycle after launch returns.
     */
    public static ActivityController<MainActivity> controller;
    /**
     * The client that was in place before network() swapped it in BaseCall; null while nothing is
     * swapped.
     */
    private static OkHttpClient sNetwork;

    /** Starts the app as the launcher does and waits until the first screen has its data. */
    public static MainActivity launch() throws Exception {
        TestHost.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // Runs before any service or activity is built, so they get singletons made on this
        // launch's files.
        newProcess(app);
        // The player service is created by hand and its binder registered, so a bind to that
        // component receives this instance's binder.
        XmPlayerService player = Robolectric.buildService(XmPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmPlayerService.class), player.onBind(null));
        // The package manager's launch intent starts the activity with the same intent the
        // launcher would use.
        controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Runs after setup, because the activity's creation is what asks for these services.
        runStartedServices();
        final MainActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than 20 shown texts counts as the first screen having its data. waitFor's
                // result is not checked, so launch returns after 10 seconds either way.
                return texts(activity.getWindow().getDecorView()).size() > 20;
            }
        });
        return activity;
    }

    /**
     * A launch starts a new process: Robolectric keeps the app's statics from one test to the
     * next, so the singletons made by an earlier test (on its own files) are let go here.
     */
    private static void newProcess(Application app) throws Exception {
        TestHost.newPlayerManager();
        BaseApplication.setTopActivity(null);
        StorageUtils.forceInit(app);
        Downloader.getInstance(app).destroy();
        HistoryManager.getInstance(app).release();
        AlbumCollectManager.getInstance(app).release();
    }

    /**
     * Lets what a test's last taps set going end within that test: a background task whose result
     * is posted after the test ends would land in the next test's start.
     */
    public static void settle() throws Exception {
        // With no texts, this only puts back the client that was in place and returns.
        network(null);
        // The condition depends only on time, so the looper runs for the full second whatever
        // happens.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Until the test settles, the API requests whose URL holds each of the texts wait for the
     * gate, as on a slow network, or fail at once, as on a lost one, when the gate is null (no
     * texts: the network as it was).
     */
    public static void network(final CountDownLatch gate, final String... texts) {
        // The earlier client is put back first, so filters never stack: each call replaces the
        // last one rather than wrapping it.
        if (sNetwork != null) {
            BaseCall.setOkHttpClient(sNetwork);
            sNetwork = null;
        }
        if (texts.length == 0) {
            return;
        }
        sNetwork = BaseCall.getOkHttpClient();
        // The interceptor goes on the clone, and the saved client is what gets put back.
        OkHttpClient client = sNetwork.clone();
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // A request is held only if its URL contains every one of the texts.
                boolean all = true;
                for (String text : texts) {
                    all &= chain.request().urlString().contains(text);
                }
                if (all && gate == null) {
                    throw new IOException("network lost");
                }
                try {
                    // The request waits up to 20 seconds for the gate to count down. A timeout or
                    // an interrupt surfaces as an IOException, which is a failed request.
                    if (all && !gate.await(20, TimeUnit.SECONDS)) {
                        throw new IOException("timed out");
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Requests that do not match, and held ones once the gate opens, proceed
                // unchanged.
                return chain.proceed(chain.request());
            }
        });
        BaseCall.setOkHttpClient(client);
    }

    /** Creates and starts each service the app asked for, as the host would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call takes the next queued intent, so the loop also runs services that these
        // services start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The player service is skipped: launch already created the instance whose binder is
            // registered.
            if (cls != XmPlayerService.class) {
                // startCommand(0, 1) passes flags 0 and start id 1.
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Runs the main looper (and the clock) until the condition holds or 10 seconds pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper's clock 50 ms ahead, so posts delayed by up to 50 ms
            // come due even though the thread sleeps only 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // false on timeout; callers decide whether that matters.
        return false;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not visible hides its whole subtree from the result.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // Depth first, with a parent's own text before its children's texts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
