/*
 * Keeps the in-memory list of download requests for tracks and drives them through numeric
 * download statuses, handing runnable requests to a worker pool that shares `workQueue` with this
 * class. The list is first filled from the database when the singleton is built, so
 * `doFetchDataBase` reports true until that load finishes. Requests are added, paused, resumed,
 * reordered or deleted by changing each request's `isRunning` flag and its track's status, and by
 * removing it from the queue and the list. Changes are persisted through `Util` or LitePal's
 * `DataSupport`, and file and row deletion runs on `MyAsyncTask`. Every change is reported to the
 * registered `IDataCallback` listeners through `ExecutorDelivery` on the main thread.
 */
package com.ximalaya.ting.android.framework.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.util.DataContentObserver;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.IDbDataCallBack;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.XiMaDataSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * @descrption 下载器
 */
public class Downloader {
    /**
     * The single shared instance. `getInstance` creates it and `destroy` sets it back to null, so
     * the next `getInstance` call builds a fresh downloader and reloads from the database.
     */
    private static Downloader instance;
    public Context context;
    /**
     * Used only by the constructor to load every stored download track.
     */
    public XiMaDataSupport dataSupport;
    /**
     * Every known request, whether finished or not; membership tests use `Request.equals`. Being
     * copy-on-write, the many for-each loops here iterate a snapshot and do not fail if a callback
     * adds or removes a request during the loop.
     */
    private List<Request> taskList = new CopyOnWriteArrayList<Request>();
    /**
     * The request that `start` made current with status 1. `pause` clears it, and `start` and
     * `putAllWaitingTaskToThreadPool` skip it so it is not submitted twice.
     */
    public Request currentExcutingTask;
    /**
     * Handed to `WorkThreadPool` at construction. This class also removes from it, clears it and
     * reorders it directly to drop or reorder pending requests.
     */
    private BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    private WorkThreadPool workThreadPool;
    private CopyOnWriteArrayList<IDataCallback> mListenerList = new CopyOnWriteArrayList<IDataCallback>();
    /**
     * Bound to the main looper, so `showToast` and the listener deliveries in `ExecutorDelivery`
     * can be called from worker threads.
     */
    private Handler handler;
    private ExecutorDelivery executorDelivery;
    private AtomicBoolean mHasLoadedOk = new AtomicBoolean(false);
    private final Object mLock = new Object();

    // 是否正在从数据库获取数据
    private boolean isFetchDataBase = false;

    /**
     * Delegates with `onlyResumeAutoPausedTasks` false, so if this call creates the instance,
     * every stored unfinished track is set to status 2 and none restarts by itself.
     */
    public static synchronized Downloader getInstance(Context context) {
    	return getInstance(context, false);
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing instance and
     * ignore `onlyResumeAutoPausedTasks`. The application context is stored, so the singleton does
     * not keep the caller's context alive.
     */
    public static synchronized Downloader getInstance(Context context, boolean onlyResumeAutoPausedTasks) {
        if (instance == null) {
            synchronized (Downloader.class) {
                if (instance == null) {
                    instance = new Downloader(context.getApplicationContext(), onlyResumeAutoPausedTasks);
                }
            }
        }
        return instance;
    }

    private Downloader(Context context, boolean onlyResumeAutoPausedTasks) {
        // Set before the asynchronous load starts, so `doFetchDataBase` reports loading until the
        // callback clears it. A null result clears the flag and adds no requests.
        isFetchDataBase = true;
        this.context = context;
        dataSupport = new XiMaDataSupport();
        workThreadPool = new WorkThreadPool(workQueue);
        handler = new Handler(Looper.getMainLooper());
        this.executorDelivery = new ExecutorDelivery(handler);
        Logger.logFuncRunTime("Downloader 0");
        dataSupport.findAllDownloadDataFast(new IDbDataCallBack<List<Track>>() {
            @Override
            public void onResult(List<Track> tracks) {
                if(tracks == null) {
                    isFetchDataBase = false;
                } else {
                    Logger.logFuncRunTime("Downloader 1");
                    for (Track track : tracks) {
                        Request newRequest = new Request(track);
                        // Tracks at status 4 are added to the list unchanged. Every other track is
                        // either restarted or parked at status 2.
                        if (track.getDownloadStatus() != 4) {
                            // Example: with the flag true, an auto-paused track at status 3 is set
                            // to 0, marked running, loses its auto-paused mark and is submitted.
                            // An auto-paused track at status 1 keeps status 1 but is still
                            // submitted.
                            if (onlyResumeAutoPausedTasks && track.isAutoPaused()) {
                                newRequest.isRunning = true;     // make it start downloading
                                if (track.getDownloadStatus() != 1) {
                                    newRequest.getTrack().setDownloadStatus(0);
                                }
                                track.setAutoPaused(false);
                                workThreadPool.executor(newRequest);
                            } else {
                                // The same status that `pause` sets, so the track waits for a
                                // later resume.
                                track.setDownloadStatus(2);
                            }
                        }
                        // Duplicates of a request already in the list are ignored.
                        addToList(newRequest);
                    }
                    isFetchDataBase = false;

                    // only for updating UI
                    updateDownloadInfo(new Request(new Track()));
                    Logger.logFuncRunTime("Downloader 2");
                }
            }
        });
    }


    /**
     * 是否在取数据库数据
     *
     * @return
     */
    public boolean doFetchDataBase() {
        // True from construction until the initial load callback runs, and while `addToTaskList`
        // is looping.
        return isFetchDataBase;
    }

    /**
     * 添加到任务队列
     *
     * @param tracks
     */
    public synchronized void addToTaskList(List<Track> tracks) {
    	// Same loop as the constructor's load, except that auto-paused tracks are always
    	// restarted, as if `onlyResumeAutoPausedTasks` were true.
    	isFetchDataBase = true;
        for (Track track : tracks) {
            Request newRequest = new Request(track);
            if(track.getDownloadStatus() != 4){
                if (track.isAutoPaused()) {
                    newRequest.isRunning = true;     // make it start downloading
                    if (track.getDownloadStatus() != 1) {
                        newRequest.getTrack().setDownloadStatus(0);
                    }
                    track.setAutoPaused(false);
                    workThreadPool.executor(newRequest);
                } else {
                    track.setDownloadStatus(2);
                }   
            }
            addToList(newRequest);
        }
        isFetchDataBase = false;
        // only for updating UI
        updateDownloadInfo(new Request(new Track()));
    }

    public void addToList(Request newRequest) {
        // A request equal to one already in the list is not added a second time.
        if (!taskList.contains(newRequest)) {
            taskList.add(newRequest);
        }
    }
    public static Downloader getCurrentInstance() {
        // Falls back to creating the singleton from the application context that `BaseApplication`
        // holds.
        return instance != null ? instance : getInstance(BaseApplication.getMyApplicationContext());
    }

    public void addDownLoadListener(IDataCallback downLoadListener) {
        // Listeners live in a copy-on-write list, so adding or removing one while events are being
        // posted does not disturb that loop.
        mListenerList.add(downLoadListener);
    }

    public void removeDownLoadListener(IDataCallback downLoadListener) {
        mListenerList.remove(downLoadListener);
    }
    public synchronized void addRequest(Request request) {
        // Submits the request for download at once.
        addRequest(request, true);
    }

    /**
     * 批量添加到下载列表
     * @param requests
     * @param isDownloadNow
     */
    public synchronized void addBatchRequest(List<Request> requests, boolean isDownloadNow) {
        List<Track> tracks = new LinkedList<Track>();
        List<SubordinatedAlbum> albums = new LinkedList<SubordinatedAlbum>();
        List<Announcer> announcers = new LinkedList<Announcer>();
        // Each request gets the same checks as in `addRequest`. A bad one shows a toast, is
        // reported and skipped, and the rest of the batch continues. Unlike `addRequest`, which
        // waits for `Util.saveRequest` to succeed, this method updates the list and the status
        // right away.
        for (Request request : requests) {
            if (request == null || request.getTrack() == null || request.getTrack().getAnnouncer() == null || request.getTrack().getAlbum() == null || TextUtils.isEmpty(request.getTrack().getDownloadUrl())) {
                showToast("错误的数据");
                // Reporting is wrapped so that a failure in Gson or in `MobclickAgent` cannot stop
                // the batch.
                try {
                    if (request != null && request.getTrack() != null) {
                        MobclickAgent.reportError(BaseApplication.getMyApplicationContext(), "手动发送错误：addRequest @" + getClass().getName() + " track:" + new Gson().toJson(request.getTrack()));
                    } else {
                        MobclickAgent.reportError(BaseApplication.getMyApplicationContext(), "手动发送错误：addRequest track null @" + getClass().getName());
                    }
                } catch (Exception e) {
                }
                continue;
            }
            // A request already in the list counts as done when its saved file still exists, and is
            // skipped. Otherwise its old entry and data are dropped and the downloaded size is reset
            // to 0, so the download starts over.
            if (taskList.contains(request)) {
                boolean fileExist = false;
                if (!TextUtils.isEmpty(request.getTrack().getDownloadedSaveFilePath())) {
                    File file = new File(request.getTrack().getDownloadedSaveFilePath());
                    if (file.exists()) {
                        fileExist = true;
                    }
                }
                if (fileExist) {
                    continue;
                } else {
                    removeSingleDownloadedTrack(request.getTrack());
                    request.getTrack().setDownloadedSize(0);
                }
            }
            request.getTrack().setDownloadStatus(-1);

            if (context != null) {
                // Tells content observers of the download-track URI that the data changed.
                context.getContentResolver().notifyChange(DataContentObserver.getUriByType(DataContentObserver.TypeDownLoadTrack), null);
            }

            addToList(request);
            request.getTrack().setDownloadStatus(isDownloadNow ? 0 : 2);
            if (isDownloadNow) {
                workThreadPool.executor(request);
            }
            // Listeners are told about the new task even when it was only queued at status 2.
            onStartNewTask(request);
            tracks.add(request.getTrack());
            albums.add(request.getTrack().getAlbum());
            announcers.add(request.getTrack().getAnnouncer());
        }
    }

/**
 * 添加到下载列表
 *@param request
 * @param isDownloadNow
 * 
 */
    public synchronized void addRequest(Request request, boolean isDownloadNow) {

        // A request is accepted only with a track, an announcer, an album and a non-empty download
        // URL. Anything else shows a toast, is reported and is dropped.
        if (request == null || request.getTrack() == null || request.getTrack().getAnnouncer() == null
                || request.getTrack().getAlbum() == null || TextUtils.isEmpty(request.getTrack().getDownloadUrl())) {
            showToast("错误的数据");
            try {
                if (request != null && request.getTrack() != null) {
                    MobclickAgent.reportError(BaseApplication.getMyApplicationContext(), "手动发送错误：addRequest @" + getClass().getName() + " track:" + new Gson().toJson(request.getTrack()));
                } else {
                    MobclickAgent.reportError(BaseApplication.getMyApplicationContext(), "手动发送错误：addRequest track null @" + getClass().getName());
                }
            } catch (Exception e) {

            }
            return;
        }
        // After `destroy` has cleared the singleton, requests are ignored silently.
        if (instance == null) {
            return;
        }
        // A request already in the list is skipped when its saved file still exists. Otherwise its
        // old entry and row are released and its size reset to 0.
        if (taskList.contains(request)) {
            boolean fileExist = false;
            if (!TextUtils.isEmpty(request.getTrack().getDownloadedSaveFilePath())) {
                File file = new File(request.getTrack().getDownloadedSaveFilePath());
                if (file.exists()) {
                    fileExist = true;
                }
            }
            if (fileExist) {
                return;
            } else {
                removeSingleDownloadedTrack(request.getTrack());
                request.getTrack().setDownloadedSize(0);
            }
        }

        // Status -1 is held while the save is in progress.
        request.getTrack().setDownloadStatus(-1);
        // The list, status, submission and listener event happen only if the save reports success.
        // On failure the request stays out of the list with status -1, and a toast is shown.
        Util.saveRequest(request, new IDbDataCallBack<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                if(saved) {
                    if (context != null) {
                        context.getContentResolver().notifyChange(DataContentObserver.getUriByType(DataContentObserver.TypeDownLoadTrack), null);
                    }
                    addToList(request);
                    request.getTrack().setDownloadStatus(isDownloadNow ? 0 : 2);
                    if (isDownloadNow) {
                        workThreadPool.executor(request);
                    }
                    onStartNewTask(request);
                } else {
                    Downloader.getCurrentInstance().showToast("保存数据有误");
                }
            }
        });
    }

    /**
     * 暂停下载
     *
     * @param track
     */
    public synchronized void pause(final Track track) {
        // The request is found by data id. Clearing `isRunning` signals it to stop, but it is not
        // removed from `workQueue`. Status 2 and a cleared auto-paused mark keep
        // `resumeAllDownload(true)` from picking it up. `currentExcutingTask` is cleared whatever
        // request it held.
        if(track!=null){
            Request request = getData(track.getDataId());
            if (request != null) {
                request.isRunning = false;
                track.setDownloadStatus(2);
                track.setAutoPaused(false);
                currentExcutingTask = null;
            }
        }

    }

    /**
     * Returns false for a null track, an unknown data id, or no network (which also shows a
     * toast). Otherwise it sets status 0, notifies listeners, persists the track and submits the
     * request.
     */
    public synchronized boolean resume(final Track track) {
        boolean isResumed = false;
        if(track != null) {
            final Request request = getData(track.getDataId());
            if (request != null) {
                if (NetworkType.getNetWorkType(context) == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
                    showToast("没有网络");
                } else {
                    request.isRunning = true;
                    track.setDownloadStatus(0);
                    updateDownloadInfo(request);
                    Util.updateTrackToDb(request, this);
                    workThreadPool.executor(request);
                    isResumed = true;
                }
            }
        }

        return isResumed;
    }

    /**
     *  删除下载中的任务
     * @param track
     * @return
     */
    public synchronized int removeDownLoadingTask(final Track track) {
        // Delegates with no callback.
        return removeDownLoadingTask(track, null);
    }


    public synchronized int removeDownLoadingTask(final Track track, final IDbDataCallBack<Integer> callback) {
        // The returned value stays -1 on every path; the number of deleted rows reaches the caller
        // only through the callback.
        int result = -1;
        if(track == null){
            return result;
        }
        final Request request = getData(track.getDataId());
        if (request != null) {
            // The request is dropped from the queue so the pool will not start it, and `isRunning`
            // is cleared so a running download stops. It leaves the list before its row is
            // released.
            workQueue.remove(request);
            request.isRunning = false;
            taskList.remove(request);
            Util.releaseTrack(track, new IDbDataCallBack<Integer>() {
                @Override
                public void onResult(Integer rows) {
                    // The caller's callback runs first whatever the row count. Listeners are
                    // notified only when at least one row was released.
                    if(callback != null) {
                        callback.onResult(rows);
                    }
                    if (rows > 0) {
                        if (context != null) {
                            context.getContentResolver().notifyChange(DataContentObserver.getUriByType(DataContentObserver.TypeDownLoadTrack), null);
                        }
                        updateDownloadInfo(request);
                        onCancel(request);
                        onDelete();
                    }
                }
            });
        }
        return result;
    }

    /**
     * 删除已经下载的任务
     *
     */
    public synchronized void removeDownloadedTrack(Track track) {
        // Delegates with no callback.
        removeDownloadedTrack(track, null);
    }

    /**
     * Drops a request and releases its track without any callback or listener event. `addRequest`
     * uses it to discard a stale entry before downloading again.
     */
    public synchronized void removeSingleDownloadedTrack(Track track) {
        if(track!=null){
            Request request = getData(track.getDataId());
            if (request != null) {
                taskList.remove(request);
                Util.releaseSingleTrack(track);
            }
        }
    }


    /***
     * 删除已经下载的任务
     *
     * @param track
     * @param callback
     */
    public synchronized void removeDownloadedTrack(final Track track, final IDbDataCallBack<Integer> callback) {
        // After the release reports rows deleted, playback of this track is stopped and moved on
        // by `doBeforeDeleteOnTrack` before observers and listeners are told.
        if(track!=null){
            final Request request = getData(track.getDataId());
            if (request != null) {
                taskList.remove(request);
                Util.releaseTrack(track, new IDbDataCallBack<Integer>() {
                    @Override
                    public void onResult(Integer rows) {
                        if (callback != null) {
                            callback.onResult(rows);
                        }
                        if (rows > 0) {
                            doBeforeDeleteOnTrack(track);
                            if (context != null) {
                                context.getContentResolver().notifyChange(DataContentObserver.getUriByType(DataContentObserver.TypeDownLoadTrack), null);
                            }
                            onDelete();
                        }
                    }
                });
            }
        }
    }

    public synchronized void removeDownLoadedAlbum(long subordinatedAlbumId) {
        removeDownLoadedAlbum(subordinatedAlbumId, null);
    }

    public synchronized void removeDownLoadedAlbum(long subordinatedAlbumId, final IDbDataCallBack<Integer> callback) {
        // Does the work through `removeAllTrackListInAlbum`.
        removeAllTrackListInAlbum(subordinatedAlbumId);
    }

    public synchronized void removeAllTrackListInAlbum(long albumId) {
        // The player check runs first, even when the album has no finished requests and the method
        // returns right after.
        doBeforeDelAllDownload(albumId, false);
        final List<Request> downloadedList = getDownloadedRequestListInAlbum(albumId);

        if(downloadedList == null || downloadedList.size() == 0){
            return;
        }
        // The list and listeners are updated at once; rows and files are removed later on a
        // background task.
        taskList.removeAll(downloadedList);
        onDelete();
        new MyAsyncTask<Void, Void, Void>() {

            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {

                // One request: its file is deleted, then its row is deleted by data id. Example:
                // `values` has length 2, holding `"dataid = ?"` and the id as text.
                if (downloadedList.size() == 1){
                    StringBuffer sb = new StringBuffer();
                    String[] values = new String[downloadedList.size() + 1];
                    sb.append("dataid = ?");
                    values[1] = String.valueOf(downloadedList.get(0).getTrack().getDataId());
                    Util.deleteTrackFile(downloadedList.get(0).getTrack());
                    // the first condition element is the where clause, the rest are its arguments
                    values[0] = sb.toString();
                    DataSupport.deleteAll(Track.class, values);
                } else {
                    try {
                        // Several requests: this deletes the track rows linked to this album id
                        // with status 4, then the announcer and album rows left without a track,
                        // then the files. If any statement throws, the remaining statements and
                        // file deletions are skipped and the stack trace is printed.
                        Connector.getWritableDatabase().execSQL("delete from track where id in (select track_id from subordinatedalbum where subordinatedalbum.albumid = '" + albumId
                                + "' and downloadstatus = '4')");

                        Connector.getWritableDatabase().execSQL("delete from announcer where track_id not in (select id from track)");
                        Connector.getWritableDatabase().execSQL("delete from subordinatedalbum where track_id not in (select id from track)");
                        for (int i = 0; i < downloadedList.size(); i++) {
                            Track track = downloadedList.get(i).getTrack();
                            Util.deleteTrackFile(track);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.myexec();

    }

    /**
     * 删除所有下载完成的
     */
    public synchronized void removeAllDownLoadedTask(final IDbDataCallBack<Integer> callback) {

        // Stops and resets the player when it plays a local source, whatever the album.
        doBeforeDelAllDownload(-1, true);
        final List<Request> downloadedList = getFinishedTasks();
        taskList.removeAll(downloadedList);
        // The callback receives 0 before any row or file is deleted.
        if(callback != null) {
            callback.onResult(0);
        }
        onDelete();
        new MyAsyncTask<Void,Void,Void>() {

            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
                // Deletes every row with status 4, not only those in the snapshot, then deletes
                // each snapshot request's file.
                DataSupport.deleteAll(Track.class, "downloadstatus = ?", String.valueOf(4));
                for(Request request: downloadedList){
                    if(!TextUtils.isEmpty(request.getTrack().getDownloadedSaveFilePath())) {
                        File file = new File(request.getTrack().getDownloadedSaveFilePath());
                        // Only regular files are deleted; a path that names a directory is left
                        // alone.
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    }
                }
                return null;
            }
        }.myexec();
    }




    public synchronized int getDownloadStatus(Track track) {
        // -1 for a null track or a data id not in the list; otherwise the status of the listed
        // request's track, not of the track passed in.
        int downloadStatus = -1;
        if(track != null) {
            Request request = getData(track.getDataId());
            if (request != null) {
                downloadStatus = request.getTrack().getDownloadStatus();
            }
        }
        return downloadStatus;

    }

    /**
     * 是否添加到下载列表
     *
     * @param track
     */
    public synchronized boolean isAddToDownload(Track track) {
        // True only when a request with this data id is in the list, whatever its status.
        boolean isAddToDownload = false;
        if(track != null) {
            Request request = getData(track.getDataId());
            if (request != null) {
                isAddToDownload = true;
            }
        }
        return isAddToDownload;
    }

    /**
     * 将等待中且不在线程池中的任务都加入到线程池中
     *
     */
    public void putAllWaitingTaskToThreadPool() {
        // Requests at status 0 that are neither queued nor current are marked running and
        // submitted again. Other statuses are left alone.
        for (Request request : taskList) {
            if (request == null)
                continue;
            if (request.getTrack().getDownloadStatus() == 0 &&!workQueue.contains(request)
                    && (currentExcutingTask == null || !currentExcutingTask.equals(request))) {
                request.isRunning = true;
                workThreadPool.executor(request);
            }
        }
    }

    public synchronized boolean start(Track track) {
        // Returns false unless the request is listed, the passed track is at status 0, and there
        // is a network.
        if(track == null){
            return false;
        }
        Request request = getData(track.getDataId());
        if (request == null || track.getDownloadStatus()!=0) {
            return false;
        }
        if (NetworkType.getNetWorkType(this.context) == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
            return false;
        }
        // The waiting requests are copied and the queue is cleared, so the requested one is
        // submitted first and the others follow in their old order. Example: with A, B and C
        // waiting, `start(B)` submits B, then A, then C.
        ArrayList<Runnable> waitingTasks = new ArrayList<Runnable>();

        waitingTasks.addAll(workQueue);
        workQueue.clear();
        if (currentExcutingTask==null || !currentExcutingTask.equals(request)) {
            workThreadPool.executor(request);
        }

        Iterator<Runnable> itr = waitingTasks.iterator();
        while (itr.hasNext()) {
            // The queue holds only requests, so each waiting runnable is cast back to `Request`.
            // The requested one is left out, since it was already submitted above.
            Request r = (Request) itr.next();
            if (r.getTrack().getDataId()!= track.getDataId()) {
                workThreadPool.executor(r);
            }
        }
        // The previous current request is stopped and set back to status 0, but it is not
        // submitted again here.
        if (currentExcutingTask != null && !currentExcutingTask.equals(request)) {
            currentExcutingTask.isRunning = false;
            currentExcutingTask.getTrack().setDownloadStatus(0);
        }

        // The chosen request becomes the current one at status 1, and listeners get its progress
        // and track update.
        request.isRunning = true;
        request.getTrack().setDownloadStatus(1);
        this.currentExcutingTask = request;
        updateProcessBar(request);
        updateDownloadInfo(request);
        return true;
    }

    /**
     * 开始所有任务的下载，需要暂停的时候会面再调用pauseAllDownload
     */
    public synchronized void resumeAllDownload() {
        // Resumes every paused task, not only auto-paused ones.
        resumeAllDownload(false);
    }

    /**
     * Without a network nothing changes. Only status 2 or 3 is resumed, and with the flag true
     * only auto-paused tracks are. Example: a track at status 2 that is not auto-paused is skipped
     * when the flag is true and resumed when it is false.
     */
    public synchronized void resumeAllDownload(boolean onlyResumeAutoPausedTasks) {
        if (NetworkType.getNetWorkType(this.context) == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
            return;
        }
        for (Request request : taskList) {
            if (request == null)
                continue;
            if ((request.getTrack().getDownloadStatus() != 2 && request.getTrack().getDownloadStatus() != 3) ||
            		(onlyResumeAutoPausedTasks && (!request.getTrack().isAutoPaused()))) { // only resume all auto-paused tasks
                continue;
            }
            request.isRunning = true;
            request.getTrack().setAutoPaused(false);
            request.getTrack().setDownloadStatus(0);
            workThreadPool.executor(request);
            Util.updateTrackToDb(request, this);
        }
        //only for updating UI
        updateDownloadInfo(new Request(new Track()));
    }

    public synchronized void pauseAllDownload(boolean isUpdateUI) {
        pauseAllDownload(isUpdateUI, false);
    }

    public synchronized void pauseAllDownload(boolean isUpdateUI, boolean isAuto) {
        // Clearing the queue first keeps any pending request from starting.
        workQueue.clear();
        for (Request request : taskList) {
            if (request == null || request.getTrack() == null)
                continue;
            // Only requests at status 0 or 1 are paused; finished, errored or already paused ones
            // keep their status.
            if (request.getTrack().getDownloadStatus() != 1 && request.getTrack().getDownloadStatus() != 0) {
                continue;
            }
            request.isRunning = false;
            request.getTrack().setDownloadStatus(2);
            // `destroy` passes true, so these requests can later be restarted by
            // `resumeAllDownload(true)`, `addToTaskList`, or construction with the flag set.
            request.getTrack().setAutoPaused(isAuto);
            Util.updateTrackToDb(request, this);
        }
        if (isUpdateUI) {
            //only for updating UI
            updateDownloadInfo(new Request(new Track()));
        }
    }

    public synchronized void removeAllDownloadingTask(final IDbDataCallBack<Integer> callback) {

        // Statuses -1 to 3 are collected. Each is dequeued, stopped and removed from the list, and
        // the callback gets 0 before any deletion.
        final List<Request> downloadedList = getUnfinishedTasks();
        workQueue.removeAll(downloadedList);

        for (Request request : downloadedList) {
            request.isRunning = false;
        }
        taskList.removeAll(downloadedList);
        if(callback != null){
            callback.onResult(0);
        }
        onDelete();
        
        new MyAsyncTask<Void,Void,Void>() {
            @SuppressWarnings("deprecation")
            @Override
            protected Void doInBackground(Void... params) {
                // Deletes every row whose status is not 4, including rows with no request in the
                // snapshot, then deletes each snapshot request's file.
                DataSupport.deleteAll(Track.class, "downloadstatus <> ?", String.valueOf(4));
                for(Request request: downloadedList){
                    if(!TextUtils.isEmpty(request.getTrack().getDownloadedSaveFilePath())) {
                        File file = new File(request.getTrack().getDownloadedSaveFilePath());
                        if (file.exists() && file.isFile()) {
                            file.delete();
                        }
                    }
                }
                return null;
            }
        }.myexec();
    }

    public synchronized List<Request> getUnfinishedTasks() {
        List<Request> unFinishedTasks = new ArrayList<Request>();
        for (Request request : taskList) {
            // Statuses -1 to 3 count as unfinished; 4 and any other value are left out.
            switch (request.getTrack().getDownloadStatus()) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
                unFinishedTasks.add(request);
                break;
            default:
                break;
            }
        }
        return unFinishedTasks;
    }

    public synchronized List<Request> getFinishedTasks() {
        List<Request> finishedTasks = new ArrayList<Request>();
        for (Request request : taskList) {
            switch (request.getTrack().getDownloadStatus()) {
            // Only status 4 is collected.
            case 4:
                finishedTasks.add(request);
                break;
            }
        }
        return finishedTasks;
    }

    public synchronized List<DownLoadedAlbum> getDownLoadedAlbumList() {

        List<DownLoadedAlbum> downloadAlbumList = new ArrayList<DownLoadedAlbum>();
        List<Request> requests = getFinishedTasks();
        try {
            // Sorts finished requests by creation time, newest first. If the sort throws, the
            // error is reported and grouping still runs on the list as it is.
            Collections.sort(requests, new Comparator<Request>() {
                public int compare(Request lhs, Request rhs) {
                    int ret = 0;
                    if (lhs.getTrack().getCreatedAt() > rhs.getTrack().getCreatedAt())
                        ret = -1;
                    else if (lhs.getTrack().getCreatedAt() < rhs.getTrack().getCreatedAt()) {
                        ret = 1;
                    }
                    return ret;
                }
            });
        } catch (Exception e) {
            if (e != null && context != null) {
                MobclickAgent.reportError(context, "手动发送getDownLoadedAlbumList：" + e.getMessage());
            }
        }
        
        // Groups by album id in sorted order, so albums appear in the order of their newest track.
        // Example: t1 (album A, created 30), t2 (B, 20) and t3 (A, 10) give A with count 2, then B
        // with count 1.
        for (Request request : requests) {
            if (request == null || request.getTrack() == null || request.getTrack().getAlbum() == null)
                continue;
            int position = Util.indexOfAlbum(downloadAlbumList, request.getTrack().getAlbum().getAlbumId());
            if(position == -1) {
                DownLoadedAlbum downLoadAlbum = new DownLoadedAlbum();
                downLoadAlbum.setAlbum(request.getTrack().getAlbum());
                downLoadAlbum.setDownloadTrackCount(1);
                downloadAlbumList.add(downLoadAlbum);
            } else {
                downloadAlbumList.get(position).setDownloadTrackCount(downloadAlbumList.get(position).getDownloadTrackCount() + 1);
            }
            
        }
        return downloadAlbumList;

    }

    /**
     * Finished requests of one album in list order; entries without a track or album are skipped.
     */
    public synchronized List<Request> getDownloadedRequestListInAlbum(long albumId) {
        List<Request> trackList = new LinkedList<Request>();
        List<Request> finishedTasks = getFinishedTasks();
        for (Request request : finishedTasks) {
            if((request == null) || (request.getTrack()==null) || (request.getTrack().getAlbum()==null)){
                continue;
            }
            if (request.getTrack().getAlbum().getAlbumId() == albumId) {
                trackList.add(request);
            }
        }
        return trackList;
    }

    /**
     * Same filter as `getDownloadedRequestListInAlbum`, but it returns the tracks themselves.
     */
    public synchronized List<Track> getDownloadedTrackListInAlbum(long albumId) {
        List<Track> trackList = new ArrayList<Track>();
        List<Request> finishedTasks = getFinishedTasks();
        for (Request request : finishedTasks) {
            if((request == null) || (request.getTrack()==null) || (request.getTrack().getAlbum()==null)){
                continue;
            }
            if (request.getTrack().getAlbum().getAlbumId() == albumId) {
                trackList.add(request.getTrack());
            }
        }
        return trackList;
    }

    public synchronized List<Track> getDownloadedSortedTrackList() {
        List<Track> trackList = new ArrayList<Track>();

        for (Request request : getFinishedTasks()) {
            if (request == null || request.getTrack() == null || request.getTrack().getAlbum() == null)
                continue;
            trackList.add(request.getTrack());
        }
        
        try {
            Collections.sort(trackList, new Comparator<Track>() {
                public int compare(Track lhs, Track rhs) {
                    int ret = 0;
                    // Two tracks with different non-negative order positions sort ascending by
                    // position. Otherwise the newer creation time comes first. Example: positions
                    // 3 and 1 put the track at 1 first; positions -1 and 5 fall back to creation
                    // time.
                    if (lhs.getOrderPositon()>=0 && rhs.getOrderPositon()>=0 && lhs.getOrderPositon()!=rhs.getOrderPositon()) {
                        ret = lhs.getOrderPositon()-rhs.getOrderPositon();
                    }else {
                        if(lhs.getCreatedAt()==rhs.getCreatedAt()) {
                            return 0;
                        }else {
                            return lhs.getCreatedAt()>rhs.getCreatedAt() ? -1:1;
                        }
                    }
                    return ret;
                }
            });
        } catch (Exception e) {
            if (e != null && context != null) {
                MobclickAgent.reportError(context, "手动发送getDownloadedSortedTrackList：" + e.getMessage());
            }
        }
        
        return trackList;

    }

    /**
     * Returns the saved path only for a finished request with this data id whose file exists;
     * otherwise it returns null.
     */
    public String getDownloadSavePath(Track track) {
        String path = null;
        if(track == null){
            return null;
        }
        for (Request request : getFinishedTasks()) {
            if (request.getTrack().getDataId() == track.getDataId()) {
                if(!TextUtils.isEmpty(request.getTrack().getDownloadedSaveFilePath())) {
                    File file = new File(request.getTrack().getDownloadedSaveFilePath());
                    if (file.exists()) {
                        return request.getTrack().getDownloadedSaveFilePath();
                    }
                }
            }
        }
        return path;
    }

    public void insertTracks(List<Track> trackList) {
        for (Track track : trackList) {
            // A track whose path is set but whose file is missing is skipped. A track with an
            // empty path is still saved.
            if (!TextUtils.isEmpty(track.getDownloadedSaveFilePath())) {
                File file = new File(track.getDownloadedSaveFilePath());
                if (!file.exists())
                    continue;

            }
            // Track, announcer and album are saved in order, and a failure skips the later saves.
            // Only a track whose save failed is added to `taskList`, not running and without
            // `addToList`'s duplicate check.
            boolean isOk = track.save();
            isOk = isOk&&track.getAnnouncer().save();
            isOk = isOk&&track.getAlbum().save();
            //保存失败，也添加到列表中
            if(!isOk) {
                Request request = new Request(track);
                request.isRunning = false;
                taskList.add(request);
            }
        }

    }

    // 查看是否有下载中的任务
    public synchronized boolean hasDownloadingTask() {
        // Only status 0 or 1 counts as downloading; unfinished tasks at -1, 2 or 3 do not.
        if (getUnfinishedTasks().size() <= 0 || taskList == null || taskList.size() <= 0)
            return false;
        for (Request request : taskList) {
            if (request == null || request.getTrack() == null)
                continue;
            if (request.getTrack().getDownloadStatus() == 1 || request.getTrack().getDownloadStatus() == 0)
                return true;
        }
        return false;
    }

    public void destroy() {
        // Pauses with the auto-paused mark set and without a UI update, then shuts the pool,
        // empties the list and drops the singleton.
        pauseAllDownload(false, true);
        workThreadPool.shutdown();
        taskList.clear();
        currentExcutingTask = null;
        instance = null;
    }

    // 在主线程显示Toast
    public void showToast(final String str) {
        // A Toast must be shown on the main thread, so the call is posted to the main handler and
        // may be made from any thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 刷新下载进度
     *
     * @param request
     */
    public synchronized void updateProcessBar(Request request) {
        // Posts the track's progress to each listener through `ExecutorDelivery`.
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postDownloadProgress(listener, request.getTrack());
        }
    }

    public synchronized void updateDownloadInfo(Request request) {
        for (IDataCallback listener : mListenerList) {
            // Skipped for a null request or track. A request wrapping an empty `Track` is used
            // elsewhere to tell listeners to refresh.
            if(request != null && request.getTrack() != null ){
                executorDelivery.postUpdateTrack(listener, request.getTrack());
            }
        }
    }

    /**
     * Each lifecycle method below forwards the request's track to every listener through
     * `ExecutorDelivery`.
     */
    public synchronized void onComplete(Request request) {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postDownloadedTrack(listener, request.getTrack());
        }
    }

    /**
     * Posts the same start-new-task event as `onStartNewTask`.
     */
    public synchronized void onStart(Request request) {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postStartNewTask(listener, request.getTrack());
        }
    }

    public synchronized void onCancel(Request request) {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postCancelTrack(listener, request.getTrack());
        }
    }

    public synchronized void onError(Request request) {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postErrorTrack(listener, request.getTrack());
        }
    }

    public synchronized void onStartNewTask(Request request) {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postStartNewTask(listener, request.getTrack());
        }
    }

    /**
     * The delete event carries no track, so listeners have to reload.
     */
    public synchronized void onDelete() {
        for (IDataCallback listener : mListenerList) {
            executorDelivery.postDeleteTrack(listener);
        }
    }

    /**
     * Linear search of the list by data id, returning the first match or null.
     */
    public Request getData(long trackId) {
        for (Request request : taskList) {
            if (request.getTrack().getDataId() == trackId) {
                return request;
            }
        }
        return null;
    }


    public void updateFavorited(long trackId, boolean isFavorited, boolean notifyAdapters) {
        // Only finished requests are searched; if none has this data id, neither memory nor the
        // database changes.
        for (Request request : getFinishedTasks()) {
            if (request == null || request.getTrack() == null || request.getTrack().getAlbum() == null)
                continue;
            if (request.getTrack().getDataId() != trackId)
                continue;
            request.getTrack().setLike(isFavorited);
            // Listeners get the updated track only when `notifyAdapters` is true; the database
            // update happens either way.
            if (notifyAdapters) {
                updateDownloadInfo(request);
            }
            // Only the first finished request with this data id is updated; its row is found by
            // data id.
            ContentValues values = new ContentValues();
            values.put("isLike", isFavorited);
            DataSupport.updateAll(Track.class, values, "dataid = ?", String.valueOf(trackId));
            break;
        }
    }

    //当把整个专辑都剪除或全部剪除时，如果正在播放有关音乐，暂停并重置播放列表
    private void doBeforeDelAllDownload(long albumId, boolean allDownload) {
        // In the per-album case, playback stops only when the current sound is a track from this
        // album and the source is local. In the all-downloads case it stops for any local source,
        // and `albumId` is ignored.
        XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(context);
        PlayableModel currentModel = xmPlayerManager.getCurrSound();
        if(currentModel != null && (currentModel instanceof Track) && !allDownload) {
            Track currentTrack = (Track) currentModel;
            if(currentTrack.getAlbum() != null && currentTrack.getAlbum().getAlbumId() == albumId && !xmPlayerManager.isOnlineSource()) {
                xmPlayerManager.stop();
                xmPlayerManager.resetPlayList();
            }
        } else if(allDownload && !xmPlayerManager.isOnlineSource()) {
            xmPlayerManager.stop();
            xmPlayerManager.resetPlayList();
        }
    }

    /**
     * If the deleted track is playing from a local source, it is removed from the play list and
     * playback moves on. The same index now holds the next item, or the previous one is played
     * when the removed track was last. Example: size 5 with index 4 removed leaves size 4, so
     * index 3 plays; with index 2 removed, index 2 plays. An empty list plays nothing.
     */
    private void doBeforeDeleteOnTrack(Track track) {
        if(null != track) {
            XmPlayerManager xmPlayerManager = XmPlayerManager.getInstance(context);
            if(xmPlayerManager != null) {
                PlayableModel currentModel = xmPlayerManager.getCurrSound();
                if(currentModel != null && currentModel.getDataId() == track.getDataId() && !xmPlayerManager.isOnlineSource()) {
                    int oldPlayIndex = xmPlayerManager.getCurrentIndex();
                    xmPlayerManager.stop();
                    xmPlayerManager.removeListByIndex(oldPlayIndex);

                    int playSize = xmPlayerManager.getPlayListSize();
                    if(playSize != 0) {
                        if(oldPlayIndex < playSize) {
                            xmPlayerManager.play(oldPlayIndex);
                        } else if (oldPlayIndex == playSize){
                            xmPlayerManager.play(oldPlayIndex - 1);
                        }
                    }
                }
            }
        }
    }
}
