package com.ximalaya.ting.android.opensdk.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.httputil.Config;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.advertis.IXmAdsStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.IXmDataCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmGetDownloadPlayPathCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerService;
import com.ximalaya.ting.android.player.PlayerUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's handle on the player. init() starts XmPlayerService (a local service in this process)
 * and binds to it; once connected, calls go straight to the service. Before that, getters answer
 * "nothing" and controls are dropped. Listeners and callbacks are kept here, so they can be set at
 * any time; status events from the service reach every listener. Controls called off the main
 * thread are posted to it, where the player runs.
 */
public class XmPlayerManager {
    private static XmPlayerManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private XmPlayerService mService;
    /**
     * True from a successful bindService until onServiceConnected; stops a second init() from
     * binding again in that window.
     */
    private boolean mBinding;
    private IConnectListener mConnectListener;
    /**
     * Copy-on-write lets a listener add or remove listeners during dispatch without a
     * ConcurrentModificationException; a dispatch in progress keeps seeing the list as it was when
     * it began.
     */
    private final List<IXmPlayerStatusListener> mPlayerStatusListeners =
            new CopyOnWriteArrayList<IXmPlayerStatusListener>();
    // No ads are served: these listeners are kept but never called.
    private final List<IXmAdsStatusListener> mAdsStatusListeners =
            new CopyOnWriteArrayList<IXmAdsStatusListener>();
    /**
     * Kept here so a callback set before connecting is handed to the service in
     * onServiceConnected.
     */
    private IXmGetDownloadPlayPathCallback mDownloadPathCallback;
    private IXmDataCallback mPlayListChangeListener;

    public interface IConnectListener {
        void onConnected();
    }

    /** One manager per process, on the application context. */
    public static synchronized XmPlayerManager getInstance(Context context) {
        // Later calls ignore their context, and only the application context is kept, so a passed
        // Activity is never retained.
        if (sInstance == null)
            sInstance = new XmPlayerManager(context.getApplicationContext());
        return sInstance;
    }

    private XmPlayerManager(Context context) {
        mContext = context;
    }

    /** Starts the player service and binds to it; does nothing once bound or binding. */
    public void init() {
        if (mService != null || mBinding)
            return;
        Intent intent = new Intent(mContext, XmPlayerService.class);
        // Started as well as bound, so the service's life does not depend on this binding alone.
        mContext.startService(intent);
        // bindService returns false when it cannot bind; mBinding then stays false and init() may
        // be tried again.
        mBinding = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isConnected() {
        return mService != null;
    }

    /** Called once the service is connected; null clears it. */
    public void setOnConnectedListerner(IConnectListener listener) {
        mConnectListener = listener;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Cleared before the type check, so a binder of another type still leaves init() free
            // to try again.
            mBinding = false;
            // Only the local binder exposes the service object; any other binder leaves the
            // manager not connected.
            if (!(binder instanceof XmPlayerService.LocalBinder))
                return;
            mService = ((XmPlayerService.LocalBinder) binder).getService();
            // Pushes what was set before connecting; setters called after this go straight to the
            // service as well.
            mService.setPlayerStatusListener(mDispatcher);
            mService.setDownloadPlayPathCallback(mDownloadPathCallback);
            mService.setPlayListChangeListener(mPlayListChangeListener);
            // onServiceConnected runs on the main thread, so the listener is called there too.
            if (mConnectListener != null)
                mConnectListener.onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here getters give their not-connected answers again and controls are dropped.
            mService = null;
        }
    };

    /** Runs r now on the main thread, else posts it there; dropped while not connected. */
    private void control(final Runnable r) {
        // On the main thread the control runs before this returns; from any other thread it runs
        // later, so state read right after the call may not show it yet.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mService != null)
                r.run();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs, since the service may have disconnected in
                    // between.
                    if (mService != null)
                        r.run();
                }
            });
        }
    }

    // ---- state ----

    public PlayableModel getCurrSound() {
        return mService == null ? null : mService.getCurrSound();
    }

    public boolean isPlaying() {
        return mService != null && mService.isPlaying();
    }

    public boolean isOnlineSource() {
        return mService != null && mService.isOnlineSource();
    }

    /** No ads are served. */
    public boolean isAdsActive() {
        return false;
    }

    /** -1 when there is no current sound. */
    public int getCurrentIndex() {
        return mService == null ? -1 : mService.getCurrentIndex();
    }

    /** A copy of the play list; null while not connected. */
    public List<Track> getPlayList() {
        return mService == null ? null : mService.getPlayList();
    }

    public int getPlayListSize() {
        return mService == null ? 0 : mService.getPlayListSize();
    }

    public Track getTrack(int index) {
        return mService == null ? null : mService.getTrack(index);
    }

    public boolean hasNextSound() {
        return mService != null && mService.hasNextSound();
    }

    public boolean hasPreSound() {
        return mService != null && mService.hasPreSound();
    }

    public String getCurPlayUrl() {
        return mService == null ? null : mService.getCurPlayUrl();
    }

    /** The play list with its request paging; null while not connected. */
    public CommonTrackList getCommonTrackList() {
        return mService == null ? null : mService.getCommonTrackList();
    }

    // ---- control ----

    /** Resumes, or starts the current sound. */
    public void play() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.startPlay();
            }
        });
    }

    public void play(final int index) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.play(index);
            }
        });
    }

    public void pause() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.pausePlay();
            }
        });
    }

    public void stop() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.stopPlay();
            }
        });
    }

    public void playPre() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.playPre();
            }
        });
    }

    public void playNext() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.playNext();
            }
        });
    }

    /** ms from the start of the sound. */
    public void seekTo(final int ms) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.seekTo(ms);
            }
        });
    }

    public void setPlayMode(final XmPlayListControl.PlayMode mode) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.setPlayMode(mode);
            }
        });
    }

    // ---- play lists ----

    public void playList(final List<Track> tracks, final int startIndex) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.playList(tracks, startIndex);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void playList(final CommonTrackList list, final int startIndex) {
        control(new Runnable() {
            @Override
            public void run() {
                // Unchecked cast: the list's elements are taken to be Tracks without a check here.
                mService.playList((CommonTrackList<Track>) list, startIndex);
            }
        });
    }

    /** Sets the list and its current sound without playing. */
    public void setPlayList(final List<Track> tracks, final int index) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.setPlayList(tracks, index);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void setPlayList(final CommonTrackList list, final int index) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.setPlayList((CommonTrackList<Track>) list, index);
            }
        });
    }

    /** Reverses the play list. */
    public void permutePlayList() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.permutePlayList();
            }
        });
    }

    /** Fetches the page before the list; the answer goes to the play-list change listener. */
    public void getPrePlayList() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.getPrePlayList();
            }
        });
    }

    /** Fetches the page after the list; the answer goes to the play-list change listener. */
    public void getNextPlayList() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.getNextPlayList();
            }
        });
    }

    /** null clears it. */
    public void setPlayListChangeListener(IXmDataCallback listener) {
        // Kept here so a service connected later, or again, is given the same listener.
        mPlayListChangeListener = listener;
        // Not posted like the controls: this runs on the caller's thread.
        if (mService != null)
            mService.setPlayListChangeListener(listener);
    }

    public void resetPlayList() {
        control(new Runnable() {
            @Override
            public void run() {
                mService.resetPlayList();
            }
        });
    }

    public void removeListByIndex(final int index) {
        control(new Runnable() {
            @Override
            public void run() {
                mService.removeListByIndex(index);
            }
        });
    }

    // ---- listeners and settings ----

    public void addPlayerStatusListener(IXmPlayerStatusListener listener) {
        // Null and duplicates are ignored, so each listener gets each event once.
        if (listener != null && !mPlayerStatusListeners.contains(listener))
            mPlayerStatusListeners.add(listener);
    }

    public void removePlayerStatusListener(IXmPlayerStatusListener listener) {
        // Removing a listener that was never added, or null, does nothing.
        mPlayerStatusListeners.remove(listener);
    }

    public void addAdsStatusListener(IXmAdsStatusListener listener) {
        if (listener != null && !mAdsStatusListeners.contains(listener))
            mAdsStatusListeners.add(listener);
    }

    public void removeAdsStatusListener(IXmAdsStatusListener listener) {
        mAdsStatusListeners.remove(listener);
    }

    /** Where downloaded tracks are; null clears it (then every track plays from its URL). */
    public void setDownloadPlayPathCallback(IXmGetDownloadPlayPathCallback callback) {
        mDownloadPathCallback = callback;
        // Runs on the caller's thread, unlike the controls.
        if (mService != null)
            mService.setDownloadPlayPathCallback(callback);
    }

    /** Proxy and timeouts for the player's own HTTP connections. */
    public void setHttpConfig(Config config) {
        // Takes effect connected or not, because it goes to PlayerUtil, not the service.
        PlayerUtil.setHttpConfig(config);
    }

    /** Hands each service event to every status listener. */
    private final IXmPlayerStatusListener mDispatcher = new IXmPlayerStatusListener() {
        @Override
        public void onPlayStart() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onPlayStart();
        }

        @Override
        public void onPlayPause() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onPlayPause();
        }

        @Override
        public void onPlayStop() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onPlayStop();
        }

        @Override
        public void onSoundPlayComplete() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onSoundPlayComplete();
        }

        @Override
        public void onSoundPrepared() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onSoundPrepared();
        }

        @Override
        public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onSoundSwitch(lastModel, curModel);
        }

        @Override
        public void onPlayProgress(int currPos, int duration) {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onPlayProgress(currPos, duration);
        }

        @Override
        public boolean onError(XmPlayerException exception) {
            boolean handled = false;
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                handled |= l.onError(exception);
            return handled;
        }

        @Override
        public void onBufferingStart() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onBufferingStart();
        }

        @Override
        public void onBufferingStop() {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onBufferingStop();
        }

        @Override
        public void onBufferProgress(int percent) {
            for (IXmPlayerStatusListener l : mPlayerStatusListeners)
                l.onBufferProgress(percent);
        }
    };
}
