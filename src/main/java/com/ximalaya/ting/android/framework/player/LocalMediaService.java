/*
 * Runs as an Android service that listens to the shared XmPlayerManager and records listening
 * history whenever playback moves to another sound. onStartCommand picks a mode from the intent.
 * With the "startLocalService" extra it only initialises the manager. Otherwise it also installs
 * itself as the download-path callback and registers a connectivity receiver that forwards network
 * changes to onNetWorkChange. onPlayProgress keeps mCurPos current, and onSoundSwitch uses that
 * value to store the previous sound's position in HistoryManager. onDestroy removes the listener,
 * the callback and the receiver.
 */
package com.ximalaya.ting.android.framework.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.util.DataContentObserver;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmGetDownloadPlayPathCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.util.ModelUtil;
import com.ximalaya.ting.android.opensdk.util.NetworkType;

import java.util.HashMap;

public class LocalMediaService extends Service implements IXmPlayerStatusListener, IXmGetDownloadPlayPathCallback {
    /**
     * Reassigned from the manager singleton on every onStartCommand; it is null until the first
     * start, which is why onDestroy checks it.
     */
    public XmPlayerManager xmPlayerManager;
    /**
     * The same filter is reused on every start, and each start that takes the registration branch
     * adds the connectivity action to it again before registering.
     */
    private IntentFilter intentFilter = new IntentFilter();
    /**
     * Last position passed to onPlayProgress; onSoundSwitch reads it as the position of the sound
     * being left.
     */
    private long mCurPos;

    /**
     * Explicit intent for this exact class, used by the start and stop helpers that take no class
     * argument.
     */
    public static Intent getIntent(Context ctx) {
        Intent intent = new Intent(ctx, LocalMediaService.class);
        return intent;
    }

    /**
     * Builds the intent for any given class, so a subclass of this service can be started and
     * stopped through the same helpers.
     */
    public static Intent getIntent(Context ctx, Class<?> clazz) {
        Intent intent = new Intent(ctx, clazz);
        return intent;
    }
    private final IBinder mBinder = new LocalBinder();
    /**
     * Registered only in the branch of onStartCommand without the "startLocalService" extra. Each
     * broadcast reads the current network type from this service's context and passes it on.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetWorkChange(NetworkType.getNetWorkType(LocalMediaService.this));
        }
    };

    /**
     * Returned from onBind so clients in the same process can call getService and use this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public LocalMediaService getService(){
            return LocalMediaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * startService leads to onStartCommand, and this intent carries no extra, so the full
     * registration branch runs.
     */
    public static final void startLocalMediaService(Context appContext,Class<?> clazz) {
        appContext.startService(getIntent(appContext,clazz));
    }
    public static final void stopLocalMediaService(Context appContext,Class<?> clazz) {
        appContext.stopService(getIntent(appContext,clazz));
    }

    public static final void startLocalMediaService(Context appContext) {
        appContext.startService(getIntent(appContext));
    }

    public static final void stopLocalMediaService(Context appContext) {
        appContext.stopService(getIntent(appContext));
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fetched again and the listener added on every start command, not once in onCreate.
        xmPlayerManager = XmPlayerManager.getInstance(getApplicationContext());
        if (xmPlayerManager != null){
            xmPlayerManager.addPlayerStatusListener(this);
			// Only an intent with the extra limits the work to init(). A null intent, which the
			// system can deliver when it restarts a sticky service, takes the other branch and
			// registers the callback and the receiver.
			if (intent != null && intent.hasExtra("startLocalService")) {
				xmPlayerManager.init();
			}else{
				xmPlayerManager.setDownloadPlayPathCallback(this);

                if (intentFilter != null) {
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(mBroadcastReceiver, intentFilter);
                }
			}
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is what
        // can lead to a null intent above.
        return START_STICKY;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (xmPlayerManager !=null) {
            xmPlayerManager.removePlayerStatusListener(this);
            xmPlayerManager.setDownloadPlayPathCallback(null);
        }
        // The receiver is registered in only one branch of onStartCommand. When it was never
        // registered, unregisterReceiver throws IllegalArgumentException, and the catch logs it
        // instead of failing the destroy.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook that a subclass can override to react to connectivity broadcasts.
     */
    public void onNetWorkChange(NetworkType.NetWorkType netWorkType){

    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayPause() {
    }

    @Override
    public void onPlayStop() {

    }

    @Override
    public void onSoundPlayComplete() {
    }

    @Override
    public void onSoundPrepared() {
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingStop() {
    }

    @Override
    public void onBufferProgress(int percent) {
    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
        // Only the position is kept; the duration is dropped.
        mCurPos = currPos;
    }

    @Override
    public boolean onError(XmPlayerException e) {
        // Returns true for every error and does nothing else with it.
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Gives the player a local file path for a track: the current Downloader's save path, or an
     * empty string when no Downloader instance exists.
     */
    @Override
    public String getDownloadPlayPath(Track track) throws RemoteException {
        Downloader downloader = Downloader.getCurrentInstance();
        if(downloader != null){
            return downloader.getDownloadSavePath(track);
        }else{
            return "";
        }
    }

    @Override
    public void onSoundSwitch(final PlayableModel lastModel, final PlayableModel curModel) {
        // A sound fresh from the server starts where it was left the last time it played.
        if (curModel instanceof Track && ((Track) curModel).getLastPlayedMills() <= 0) {
            // Stored positions are keyed by the data id as text, so id 42 looks up "42". The value
            // is parsed with Integer.parseInt, so an entry that is not numeric throws
            // NumberFormatException.
            HashMap<String, String> positions = HistoryManager.getInstance(getApplicationContext()).getSoundListenerData();
            if (positions != null && positions.containsKey("" + curModel.getDataId()))
                ((Track) curModel).setLastPlayedMills(Integer.parseInt(positions.get("" + curModel.getDataId())));
        }
        // 最近播放
        saveModel(lastModel);
        // Both sounds go into the recent-play history by kind. After that, the previous sound's
        // position is saved with whatever mCurPos held when the switch was reported.
        saveModel(curModel);
        saveModel(lastModel, mCurPos);
    }
    
    /**
     * Saves a position only when the model is non-null and curPos is positive, so a sound that
     * never reported progress is skipped. A Track instance is stored as the last played sound, and
     * a model whose kind is "track" has its position stored under its data id.
     */
    private void saveModel(final PlayableModel playableModel, final long curPos) {
        if (playableModel != null && curPos > 0) {
            if (playableModel instanceof Track) {
                HistoryManager.getInstance(getApplicationContext()).putLastPlayedSound((Track) playableModel);
            }
            if ("track".equalsIgnoreCase(playableModel.getKind())) {
                HistoryManager.getInstance(getApplicationContext()).putSoundListener(playableModel.getDataId(), curPos);
            }
        }
    }
    
    /**
     * Adds a model to the recent-play history according to its kind, and ignores other kinds. A
     * "track" is cast to Track and stored, then a change is announced on the listener-change URI
     * so observers can refresh. A "schedule" is also cast to Track, converted to a Schedule and
     * reduced to a Radio for the history.
     */
    private void saveModel(PlayableModel playableModel) {
        if (playableModel != null) {
            if ("track".equalsIgnoreCase(playableModel.getKind())) {
                HistoryManager.getInstance(getApplicationContext()).putSound((Track)playableModel);
                getContentResolver().notifyChange(DataContentObserver.getUriByType(DataContentObserver.TypeListenerChange), null);
            } else if ("schedule".equalsIgnoreCase(playableModel.getKind())) {
                // The Radio takes the radio id, names and schedule id, the program's background
                // picture for both cover sizes, all four stream URLs and the play count.
                Schedule schedule = ModelUtil.trackToSchedule((Track)playableModel);
                Radio smallRadio = new Radio();
                smallRadio.setDataId(schedule.getRadioId());
                smallRadio.setKind("schedule");
                smallRadio.setRadioName(schedule.getRadioName());
                smallRadio.setProgramName(schedule.getRelatedProgram().getProgramName());
                smallRadio.setScheduleID(schedule.getDataId());
                smallRadio.setCoverUrlSmall(schedule.getRelatedProgram().getBackPicUrl());
                smallRadio.setCoverUrlLarge(schedule.getRelatedProgram().getBackPicUrl());
                // The update time is the moment of saving, not a value taken from the schedule.
                smallRadio.setUpdateAt(System.currentTimeMillis());
                smallRadio.setRate24AacUrl(schedule.getRelatedProgram().getRate24AacUrl());
                smallRadio.setRate24TsUrl(schedule.getRelatedProgram().getRate24TsUrl());
                smallRadio.setRate64AacUrl(schedule.getRelatedProgram().getRate64AacUrl());
                smallRadio.setRate64TsUrl(schedule.getRelatedProgram().getRate64TsUrl());
                smallRadio.setRadioPlayCount(schedule.getRadioPlayCount());
                HistoryManager.getInstance(getApplicationContext()).putRadio(smallRadio);
            }
        }
    }
}
