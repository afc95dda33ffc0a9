/*
 * Downloads APK files in a started and bound Android service, resuming partial files with HTTP
 * Range requests. A start intent either carries an action name that pauses, cancels or resumes a
 * task found by URL, or describes a new task built from ad JSON or plain extras. Each run of a
 * task happens on its own DownloadThread, which calls downloadUpdateFile to stream bytes to disk
 * and then posts a result Message to UpdateHandler. UpdateHandler updates the notification, opens
 * the installer, schedules retries and calls the registered listeners. The task list and each
 * task's isRunning and runner fields are shared between the main thread and download threads.
 * Unfinished tasks are kept as JSON in shared preferences under "download_task_his", and finished
 * ones under "downloaded_already".
 */
package com.ximalaya.ting.android.framework.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.manager.IDownloadServiceStatueListener;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.HttpUrlUtil;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.opensdk.constants.ConstantsOpenSdk;
import com.ximalaya.ting.android.opensdk.model.advertis.Advertis;
import com.ximalaya.ting.android.opensdk.player.appnotification.XmNotificationCreater;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>下载的service
 */
public class DownloadService extends Service {

	private final static String TAG = DownloadService.class.getSimpleName();

	/**
	 * Extra key for the task URL in the pause, cancel and resume intents built by
	 * createPauseOrCanclePendingIntent.
	 */
	private static final String DOWNLOADURL = "downloadUrl";
	// 正常
	public static final int STATUS_DOWNLOADED = 0;
	// 下载中
	public static final int STATUS_DOWNLOADING = 1;
	// 下载失败
	public static final int STATUS_DOWNLOAD_FAILED = 2;
	// 没有下载到
	public static final int STATUS_NO_DOWNLOAD = 3;

	/**
	 * Set when a thread stops because isRunning was cleared or another thread took over the task.
	 */
	public static final int STATUS_PAUSE = 8;

	/**
	 * Set by removeDownload so that the ending thread reports HANDLER_REMOVE instead of a pause.
	 */
	public static final int STATUS_WILL_DEL = 9;
	// 更新成功
	public static final int DOWN_OK = 3;
	// 更新失败
	public static final int DOWN_ERROR = 4;

	/**
	 * Values for Message.what handled by UpdateHandler; getErrorMessage substitutes
	 * REQUEST_TIME_OUT_RETRY for the plain failure codes when a retry is allowed.
	 */
	public static final int REQUEST_TIME_OUT = 5;
	public static final int REQUEST_TIME_OUT_RETRY = 6;
	public static final int HANDLER_PAUSE = 7;
	public static final int HANDLER_REMOVE = 10;
	/**
	 * getErrorMessage allows a retry only while retryCount is below this value.
	 */
	public static final int RETRY_MAX_CONT = 20;
	/**
	 * Retry delay in ms while retryCount is 10 or less; above that, the delay is 2^(retryCount-10)
	 * ms, so retryCount 12 gives 4 ms.
	 */
	public static final int RETRY_TIME = 3000;

	/**
	 * Service-wide flag that every start intent overwrites in getDownloadTask, so the latest
	 * intent decides for all tasks.
	 */
	private boolean showInNotification = true;

	/**
	 * Action of the activity intent opened by tapping a progress notification; each start intent
	 * that carries OPENG_APP_ACTION replaces it.
	 */
	private String openAppAction = ConstantsOpenSdk.OPEN_APP_ACTION;

	/**
	 * Extra keys that callers put on start intents.
	 */
	public static String SHOWINNOTIFICATION = "showInNotification";
	public static String IS_GAME_APK = "is_game_apk";
	public static String APPAD = "AppAd";
	public static String SHALLKEEPKEY = "keepDownResultKey";
	public static String OPENG_APP_ACTION = "openAppAction";

	/**
	 * Values of the ACTION extra; onStartCommand dispatches on them.
	 */
	private static final String PAUSE = "pauseAction";
	private static final String CANCLE = "cancleAction";
	private static final String RESUME = "resumeAction";
	private static final String ACTION = "actionName";
	/**
	 * UpdateHandler created in onCreate; download threads post their results and toasts to it.
	 */
	private Handler mHandler;
	/**
	 * Tasks known to this service, looked up by URL; a finished task leaves the list in
	 * DownloadThread, and a cancelled one leaves it in removeDownload.
	 */
	private List<DownloadTask> mDownloadTaskList = new ArrayList<DownloadTask>();
	/**
	 * Last percentage shown for each task id, used when changeNotification is called with -1.
	 */
	private Map<Long, Integer> lastUpdateMap = new HashMap<Long, Integer>();
	/**
	 * Copy-on-write list, so the handle* loops can iterate while listeners are added or removed.
	 */
	private List<IDownloadServiceStatueListener> mDownloadServiceStatueListeners = new CopyOnWriteArrayList<IDownloadServiceStatueListener>();

	private NotificationManager mNotificationManager;
	private Binder binder;

	/**
	 * Gives bound clients the service instance so they can call getTasks, pauseDownload,
	 * startDownload and the other public methods.
	 */
	public class Binder extends android.os.Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * One download, identified by its url in equals and hashCode; Gson also stores instances in
	 * shared preferences and skips the transient fields.
	 */
	public class DownloadTask {
		public long id;
		public String name;
		public String url;
		public String path;
		/**
		 * Moves to DOWNLOADING in downloadUpdateFile, then to DOWNLOADED, DOWNLOAD_FAILED, PAUSE
		 * or WILL_DEL.
		 */
		public int status = STATUS_NO_DOWNLOAD;
		// 需要保存到SharedPreferen中的结果key
		public String keepDownResultKey;
		/**
		 * Holds the progress notification so changeNotification can edit its contentView.
		 */
		public transient Notification notification;
		/**
		 * Raised only when a REQUEST_TIME_OUT_RETRY message is handled, and reset to 0 by starts
		 * from intents or startDownload; at 0 the thread shows a start toast.
		 */
		public int retryCount = 0;
		/**
		 * Highest percentage sent to the notification so far; it survives a resume, so shown
		 * progress never goes down.
		 */
		public int updatePercentage = 0;
		// 下载完成后是否自动弹出安装
		public boolean isAutoNotifyInstall;
		//是否游戏app
		public boolean isGameApk;

		/**
		 * Cleared by pauseDownload and removeDownload to stop the read loop; volatile so the
		 * download thread sees the change.
		 */
		public volatile boolean isRunning = true;
		// The thread that downloads this task now; one it replaced stops at its next read.
		public transient volatile Thread runner;

		/**
		 * Either part may still be null until downloadUpdateFile fills in a default name and
		 * folder.
		 */
		public String getFilePath() {
			return path + File.separator + name;
		}

		/**
		 * Uses only url, matching equals.
		 */
		@Override
		public int hashCode() {
			int result = 0;
			result += 31 + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		/**
		 * Tasks are equal only when both urls are non-null and equal, so a task with a null url is
		 * not even equal to itself.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof DownloadTask) {
				DownloadTask other = (DownloadTask) obj;
				if (url != null && other.url != null) {
					return url.equals(other.url);
				}
			}
			return false;
		}
	}

	/**
	 * Builds a new task from a start intent. The ad branch parses Advertis JSON and leaves path
	 * empty so downloadUpdateFile picks a folder. The plain branch returns null when download_url
	 * is empty. In both branches, id is taken from the current time and later serves as the
	 * notification id. As a side effect, the method sets the service-wide showInNotification and
	 * openAppAction.
	 */
	private DownloadTask getDownloadTask(Intent intent) {
		DownloadTask downloadTask = null;
		if (intent != null) {
			showInNotification = intent.getBooleanExtra(SHOWINNOTIFICATION, true);
			boolean isGameApk = intent.getBooleanExtra(IS_GAME_APK, false);
			String keepDownResultKey = intent.getStringExtra(SHALLKEEPKEY);
			if (intent.hasExtra(OPENG_APP_ACTION)) {
				openAppAction = intent.getStringExtra(OPENG_APP_ACTION);
			}
			if (intent.hasExtra(APPAD)) {
				String advertisStr = intent.getStringExtra(APPAD);
				Gson gson = new Gson();
				Advertis advertis = gson.fromJson(advertisStr, Advertis.class);
				downloadTask = new DownloadTask();
				downloadTask.keepDownResultKey = keepDownResultKey;
				downloadTask.id = System.currentTimeMillis();
				//这个地方是下载链接
				downloadTask.url = advertis.getLinkUrl();
				downloadTask.name = advertis.getName();
				downloadTask.isAutoNotifyInstall = advertis.getIsAutoNotifyInstall();
				downloadTask.isGameApk = isGameApk;
				Logger.e(TAG, "isAutoNotifyInstall(appad):" + downloadTask.isAutoNotifyInstall);
			} else {
				String fileName = intent.getStringExtra("file_name");
				String downloadUrl = intent.getStringExtra("download_url");
				String savePath = intent.getStringExtra("save_path");
				boolean isAutoNotifyInstall = intent.getBooleanExtra("isAutoNotifyInstall", false);
				Logger.e(TAG, "isAutoNotifyInstall:" + isAutoNotifyInstall);
				Logger.e(TAG, "fileName:" + fileName);
				Logger.e(TAG, "downloadUrl:" + downloadUrl);
				if (!TextUtils.isEmpty(downloadUrl)) {
					downloadTask = new DownloadTask();
					downloadTask.id = System.currentTimeMillis();
					downloadTask.url = downloadUrl;
					downloadTask.name = fileName;
					downloadTask.path = savePath;
					downloadTask.keepDownResultKey = keepDownResultKey;
					downloadTask.isAutoNotifyInstall = isAutoNotifyInstall;
					downloadTask.isGameApk = isGameApk;
				}
			}
		}
		return downloadTask;
	}

	/**
	 * Intents with ACTION are control commands routed by URL. Other intents create a task, unless
	 * a task with the same URL already exists; in that case the existing task is restarted only if
	 * it had failed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(ACTION)) {
			String action = intent.getStringExtra(ACTION);
			String downloadUrl = intent.getStringExtra(DOWNLOADURL);
			Logger.d(TAG, "onStartCommand " + action);
			if (PAUSE.equals(action)) {
				pauseDownload(downloadUrl);
			} else if (CANCLE.equals(action)) {
				removeDownload(downloadUrl);
			} else if (RESUME.equals(action)) {
				startDownload(downloadUrl);
			}
			return super.onStartCommand(intent, flags, startId);
		} else {
			DownloadTask downloadTask = getDownloadTask(intent);
			if (downloadTask != null) {
				for (DownloadTask dt : mDownloadTaskList) {
					if (downloadTask.equals(dt)) {
						// A task that is running or paused is left as it is; only a failed one is
						// restarted, with its retry count reset.
						if (dt.status == STATUS_DOWNLOAD_FAILED) {
							DownloadThread thread = new DownloadThread(dt);
							dt.retryCount = 0;
							thread.start();
						}
						return super.onStartCommand(intent, flags, startId);
					}
				}
				// Added to the list before the thread starts, so pause or cancel by URL can find
				// it at once; the thread constructor also records it in preferences.
				mDownloadTaskList.add(downloadTask);
				DownloadThread thread = new DownloadThread(downloadTask);
				downloadTask.retryCount = 0;
				thread.start();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mHandler = new UpdateHandler();
		binder = new Binder();
	}

	/**
	 * Game APKs on Wi-Fi get an automatic retry while retryCount is below 20, so retryCount 19
	 * retries and 20 gets defaultMsg; all other tasks get defaultMsg.
	 */
	private int getErrorMessage(DownloadTask task, int defaultMsg) {
		if (task.isGameApk && NetworkType.isConnectToWifi(getApplicationContext()) && task.retryCount < RETRY_MAX_CONT) {
			return REQUEST_TIME_OUT_RETRY;
		}
		return defaultMsg;
	}

	/**
	 * Builds the custom progress view with pause and cancel buttons and stores the notification in
	 * the task for changeNotification to edit. It is posted under the task id cast to int.
	 */
	public void createNotification(DownloadTask task) {
		@SuppressWarnings("deprecation")
		RemoteViews updateRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_item);
		updateRemoteViews.setTextViewText(R.id.notificationTitle, "正在开始下载");
		updateRemoteViews.setTextViewText(R.id.notificationPercent, task.updatePercentage + "%");
		updateRemoteViews.setProgressBar(R.id.notificationProgress, 100, 0, false);
		updateRemoteViews.setOnClickPendingIntent(R.id.notificationMyPause, createPauseOrCanclePendingIntent(PAUSE, task.url));
		updateRemoteViews.setOnClickPendingIntent(R.id.notificationMyCancle, createPauseOrCanclePendingIntent(CANCLE, task.url));

		Intent updateIntent = new Intent(openAppAction);
		//若目标Activity已在栈顶，则直接跳转而不重新启动
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 and flags 0, so every task's tap intent resolves to the same
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);

		NotificationCompat.Builder builder = XmNotificationCreater.setSmallIcon(DownloadService.this, new NotificationCompat.Builder(this)).setWhen(System.currentTimeMillis()).setContent(updateRemoteViews)
				.setTicker(task.name + "正在下载中").setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true);
		Notification notification = builder.build();
		task.notification = notification;
		mNotificationManager.notify((int) task.id, notification);
	}

	/**
	 * Starts this service again with the action and URL. The request code, URL hash plus action
	 * hash, keeps the intents of different tasks and actions apart, since PendingIntents that
	 * differ only in extras are otherwise reused.
	 */
	private PendingIntent createPauseOrCanclePendingIntent(String action, String downloadUrl) {
		Intent pauseIntent = new Intent(DownloadService.this, DownloadService.class);
		pauseIntent.putExtra(ACTION, action);
		pauseIntent.putExtra(DOWNLOADURL, downloadUrl);
		Logger.d(TAG, "createPauseOrCanclePendingIntent " + action);
		PendingIntent pausePendingIntent = PendingIntent.getService(DownloadService.this, downloadUrl.hashCode() + action.hashCode(), pauseIntent, 0);
		return pausePendingIntent;
	}

	/**
	 * 
	 * 下载更新文件
	 */
	public long downloadUpdateFile(final DownloadTask task) throws IOException {

		// Returns the bytes on disk on success, and Integer.MAX_VALUE when the task was paused,
		// removed or taken over by another thread. It returns 0 when the folder cannot be made or
		// the server answers 404, and -1 when the size is unknown; DownloadThread treats anything
		// from 0 down as failure.
		int down_step = 1;// 提示step
		int updateCount = 0;// 已提示的进度
		long totalSize = 0;// 文件总大小
		long downloadCount = 0;// 已经下载好的大小
		long result;

		// A task paused before the start reports the pause and returns the stop value without
		// opening a connection.
		if (!task.isRunning) {
			handlePause(task.url);
			return Integer.MAX_VALUE;
		}
		task.status = STATUS_DOWNLOADING;
		// Posted to the main looper so start listeners run on the main thread.
		new Handler(getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				handleStart(task.url);

			}
		});
		// 取得connect对象
		HttpURLConnection connection = HttpUrlUtil.getHttpURLConnection(task.url, null);

		// With no name, the last path segment of the connection URL is decoded, so
		// ".../my%20app.apk" becomes "my app.apk"; the second substring drops any "/" that
		// decoding produced.
		String retureUrl = null;
		if (TextUtils.isEmpty(task.name)) {
			retureUrl = connection.getURL().toString();
			task.name = URLDecoder.decode(retureUrl.substring(retureUrl.lastIndexOf("/") + 1, retureUrl.length()), "utf-8");
			task.name = task.name.substring(task.name.lastIndexOf("/") + 1, task.name.length());
		}
		// Appends ".apk" unless the name ends with it: "game" becomes "game.apk", and "a.apk.tmp"
		// becomes "a.apk.tmp.apk".
		if (task.name.lastIndexOf(".apk") == -1 || task.name.lastIndexOf(".apk") != task.name.length() - 4) {
			task.name += ".apk";
		}
		// Default folder: the first vold path, else the external files dir, else internal files
		// when the external dir is empty or storage is not mounted; "/files/update" is appended.
		if (TextUtils.isEmpty(task.path)) {
			String rootPath = null;
			if (StorageUtils.getVoldFilePaths() != null && StorageUtils.getVoldFilePaths().size() > 0) {
				rootPath = StorageUtils.getVoldFilePaths().get(0);
			}
			if (TextUtils.isEmpty(rootPath)) {
				File file = getExternalFilesDir("");
				if (file != null) {
					rootPath = file.getAbsolutePath();
				}
				if (TextUtils.isEmpty(rootPath) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					rootPath = getFilesDir().getAbsolutePath();
				}
			}

			task.path = rootPath + "/files/update";
			Logger.d(TAG, "保存的地址是   " + task.path);
		}

		File updateDir = new File(task.path);
		if (!updateDir.exists()) {
			// A 0 result is reported as a failure by DownloadThread.
			if (!updateDir.mkdirs()) {
				return 0;
			}
		}

		// 判断是否是文件夹
		if (updateDir.isDirectory() && !task.isGameApk) {
			// 遍历该文件夹下的文件
			File[] files = updateDir.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0, len = files.length; i < len; i++) {
					// 对比名字,如果名字相同删除该文件
					if (task.name.equals(files[i].getName())) {
						files[i].delete();
					}
				}
			}
		}
		if (showInNotification) {
			createNotification(task);
		}

		InputStream input = null;
		// 读取到的数据
		int readsize = 0;
		byte[] buffer = new byte[1024];

		File file = new File(task.getFilePath());
		// 设置下载点
		FileOutputStream fos = new FileOutputStream(file, true);
		FileChannel fc = fos.getChannel();
		// With 5000 bytes on disk the header is "bytes=5000-". It must be set before
		// getResponseCode, which sends the request.
		if (fc.size() > 0) {
			downloadCount = fc.size();
			connection.setRequestProperty("RANGE", "bytes=" + downloadCount + "-");
		}
		// 获取文件大小
		if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
			String contentRange = connection.getHeaderField("Content-Range");
			if (!TextUtils.isEmpty(contentRange)) {
				String total = contentRange.substring(contentRange.lastIndexOf("/") + 1);
				totalSize = Long.valueOf(total);
			}
		} else {
			// getContentLength returns an int, and -1 when the length is unknown.
			totalSize = connection.getContentLength();
			// A server that ignores the range answers 200 with the whole file, which replaces the
			// bytes already on disk.
			if (downloadCount > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fc.truncate(0);
				downloadCount = 0;
			}
		}
		// 判断文件是否已经下载完成了
		if (downloadCount >= totalSize && (totalSize == 0 || connection.getResponseCode() == 416)) {
			fos.close();
			if (connection != null) {
				connection.disconnect();
			}
			if (showInNotification) {
				changeNotification(task, 100);
			}
			return !task.isRunning ? Integer.MAX_VALUE : downloadCount;
		}
		// An unknown length gives -1, which counts as failure.
		if (totalSize < 0) {
			fos.close();
			if (connection != null) {
				connection.disconnect();
			}
			return -1;
		}

		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			Logger.throwRuntimeException("下载更新文件，服务器返回404");
			fos.close();
			if (connection != null) {
				connection.disconnect();
			}
			return 0L;
		}

		input = connection.getInputStream();
		// 从输入流中读取数据写到文件中
		while ((task.isRunning && task.runner == Thread.currentThread()) && ((readsize = input.read(buffer)) != -1)) {
			fos.write(buffer, 0, readsize);
			downloadCount += readsize;// 下载的总大小
			if (showInNotification) {
				// 当前进度减去上次进度和收缩步长
				long temp_count = 100 * downloadCount / totalSize - down_step;
				if (updateCount == 0 || temp_count >= updateCount) {
					updateCount = (int) (100 * downloadCount / totalSize);
					if (updateCount > task.updatePercentage) {
						task.updatePercentage = updateCount;
						changeNotification(task, updateCount);
					}
				}
			}
		}

		if (connection != null) {
			connection.disconnect();
		}

		input.close();
		fos.close();
		// Only the current runner with isRunning set reports a size; a stopped or replaced thread
		// returns the stop value.
		if (task.isRunning && task.runner == Thread.currentThread()) {
			result = downloadCount;
		} else {
			result = Integer.MAX_VALUE;
		}
		return result;
	}

	/**
	 * With -1 it reuses this task's last shown percentage, or 0 if there is none, so a pause at
	 * 40% still shows 40%. It rewrites the title, percent and bar, and switches the button between
	 * pause and resume with a matching PendingIntent. It does nothing when no progress
	 * notification was built.
	 */
	private void changeNotification(DownloadTask task, int updatePercent) {
		if (task != null) {
			if (lastUpdateMap == null) {
				lastUpdateMap = new HashMap<Long, Integer>();
			}
			if (updatePercent == -1) {
				Integer lastPercentage = lastUpdateMap.get(task.id);
				if (lastPercentage != null) {
					updatePercent = lastPercentage.intValue();
				}
			}
			if (updatePercent == -1) {
				updatePercent = 0;
			}
			lastUpdateMap.put(task.id, updatePercent);
			if (task.notification != null && task.notification.contentView != null) {
				RemoteViews updateRemoteViews = task.notification.contentView;
				updateRemoteViews.setTextViewText(R.id.notificationPercent, updatePercent + "%");
				updateRemoteViews.setTextViewText(R.id.notificationTitle, task.name);
				updateRemoteViews.setProgressBar(R.id.notificationProgress, 100, updatePercent, false);
				updateRemoteViews.setTextViewText(R.id.notificationMyPause, task.isRunning ? "暂停" : "继续");
				updateRemoteViews.setOnClickPendingIntent(R.id.notificationMyPause, createPauseOrCanclePendingIntent(task.isRunning ? PAUSE : RESUME, task.url));
				mNotificationManager.notify((int) task.id, task.notification);
			}
		}
	}

	/**
	 * Runs one attempt of a task and reports the outcome to UpdateHandler.
	 */
	private class DownloadThread extends Thread {
		private DownloadTask task;
		private Thread previous;

		/**
		 * Takes task.runner on the caller's thread before starting, so the older thread stops at
		 * its next loop check; it also records the task in preferences.
		 */
		public DownloadThread(DownloadTask task) {
			this.task = task;
			previous = task.runner;
			task.runner = this;
			saveDownloadTaskBySharePre(task);
		}

		@Override
		public void run() {
			// A resume while the paused thread is still in a read waits until that thread has ended.
			if (previous != null) {
				try {
					// The join keeps two threads from writing the same file at once; if
					// interrupted, the thread goes ahead anyway.
					previous.join();
				} catch (InterruptedException e) {
				}
			}
			Logger.d("mydownload", "start" + task.name + "@" + task.retryCount);
			Message message = null;
			try {
				if (showInNotification) {
					// The toast appears only on a first attempt, not on automatic retries.
					if (task.retryCount <= 0) {
						if (!TextUtils.isEmpty(task.name)) {
							showToast("开始下载" + task.name);
						} else {
							showToast("开始下载");
						}
					}
				}
				// When checkSdcard is false, no message is sent and the status stays as it was.
				if (FileUtil.checkSdcard()) {
					long downloadCount = downloadUpdateFile(task);
					// The stop value means removal when removeDownload set STATUS_WILL_DEL, and a
					// pause otherwise.
					if (downloadCount == Integer.MAX_VALUE) {
						message = Message.obtain();
						if (task.status == STATUS_WILL_DEL) {
							message.what = HANDLER_REMOVE;
						} else {
							message.what = HANDLER_PAUSE;
							task.status = STATUS_PAUSE;
						}
						message.obj = task;
					} else if (downloadCount > 0) {
						message = Message.obtain();
						message.what = DOWN_OK;
						message.obj = task;
						task.status = STATUS_DOWNLOADED;
						// Records success under the caller's key in shared preferences.
						if (!TextUtils.isEmpty(task.keepDownResultKey)) {
							SharedPreferencesUtil.getInstance(getApplicationContext()).saveBoolean(task.keepDownResultKey, true);
						}
					} else {
						task.status = STATUS_DOWNLOAD_FAILED;
						message = Message.obtain();
						message.what = getErrorMessage(task, DOWN_ERROR);
						message.obj = task;
						Logger.d("mydownload", "downloadCoutn" + downloadCount);
					}
				}
			} catch (SocketTimeoutException timeoutExp) {
				message = Message.obtain();
				message.what = getErrorMessage(task, REQUEST_TIME_OUT);
				message.obj = task;
				task.status = STATUS_DOWNLOAD_FAILED;
			} catch (IOException e) {
				message = Message.obtain();
				message.what = getErrorMessage(task, DOWN_ERROR);
				message.obj = task;
				task.status = STATUS_DOWNLOAD_FAILED;
			} finally {
				Logger.d("mydownload", task.retryCount + ":finally" + (message == null ? "null" : message.what));
				// The retry delay is 3000 ms up to retryCount 10, then 2^(n-10) ms, e.g. 2 ms at
				// 11 and 32 ms at 15.
				if (message != null && mHandler != null) {
					if (message.what == REQUEST_TIME_OUT_RETRY) {
						int delayTime = RETRY_TIME;
						if (task.retryCount > 10) {
							delayTime = (int) Math.pow(2, task.retryCount - 10);
						}
						mHandler.sendMessageDelayed(message, delayTime);
					} else {
						mHandler.sendMessage(message);
					}
				}

				// Only finished tasks leave the list here; failed and paused tasks stay so they
				// can be resumed by URL.
				if (task.status == STATUS_DOWNLOADED) {
					mDownloadTaskList.remove(task);
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private class UpdateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			DownloadTask task = (DownloadTask) msg.obj;
			if (task != null) {
				String taskName;
				if (TextUtils.isEmpty(task.name)) {
					taskName = task.url;
				} else {
					taskName = task.name;
				}
				Notification notification = null;
				switch (msg.what) {

				case DOWN_OK:
					// 下载完成后记录下载结果，执行安装提示
					File file = new File(task.getFilePath());
					if (file != null) {
						String fileName = file.getName().toUpperCase();
						if (TextUtils.isEmpty(fileName) || !fileName.endsWith(".APK")) {
							return;
						}
						Uri uri = Uri.fromFile(file);
						String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
						// The MIME type comes from the file extension; the installer opens at once
						// only when isAutoNotifyInstall is set and a type was found.
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!TextUtils.isEmpty(mimeType)) {
							intent.setDataAndType(uri, mimeType);
							if (task.isAutoNotifyInstall) {
								Intent installIntent = new Intent(Intent.ACTION_VIEW);
								installIntent.setDataAndType(uri, mimeType);
								installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(installIntent);
							}
						}
						PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, intent, 0);
						notification = setLastEventInfo(task.name, "下载成功 ,点击打开", task.name + "下载完成", contentIntent, false);

						// Moves the task record from the history list into the downloaded map and
						// tells listeners.
						downloadSuccessSaveModle(task);
					}
					break;
				// Failure and timeout both show a final notification whose tap sends RESUME for
				// the URL.
				case DOWN_ERROR:
					handleError(task.url);
					PendingIntent errorIntent = createPauseOrCanclePendingIntent(RESUME, task.url);
					notification = setLastEventInfo(taskName, "下载中断，点击继续", null, errorIntent, false);
					break;
				case REQUEST_TIME_OUT:
					handleError(task.url);
					PendingIntent timeoutIntent = createPauseOrCanclePendingIntent(RESUME, task.url);
					notification = setLastEventInfo(taskName, "下载中断，点击继续", null, timeoutIntent, false);
					break;
				case REQUEST_TIME_OUT_RETRY:
					handleError(task.url);
					// A new thread starts only if the task is still failed after the delay, not if
					// it was resumed or removed in the meantime.
					if (task.status == STATUS_DOWNLOAD_FAILED) {
						task.retryCount++;
						DownloadThread thread = new DownloadThread(task);
						thread.start();
					}
					break;
				case HANDLER_PAUSE:
					handlePause(task.url);
					break;
				case HANDLER_REMOVE:
					handleRemove(task.url);
					break;
				default:
					break;
				}

				// The progress notification is cancelled and the final one is posted under the
				// same id.
				if (notification != null && showInNotification) {
					cancleNotification(task.id);
					mNotificationManager.notify((int) task.id, notification);
				}
			}
		}
	}

	/**
	 * Builds the plain notification for end states; every caller here passes autoCancel false.
	 */
	private Notification setLastEventInfo(String contentTitle, String contentText, String tickText, PendingIntent contentIntent, boolean autoCancel) {

		NotificationCompat.Builder builder = XmNotificationCreater.setSmallIcon(DownloadService.this, new NotificationCompat.Builder(this)).setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).setTicker(tickText).setWhen(System.currentTimeMillis()).setAutoCancel(autoCancel);

		Notification notification = builder.build();
		return notification;
	}

	/**
	 * Posts to mHandler so the toast is made on the main thread, although DownloadThread calls
	 * this.
	 */
	private void showToast(final String msg) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(DownloadService.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<DownloadTask> getTasks() {
		return mDownloadTaskList;
	}

	public void addDownloadStatueListener(IDownloadServiceStatueListener l) {
		if (!mDownloadServiceStatueListeners.contains(l)) {
			mDownloadServiceStatueListeners.add(l);
		}
	}

	public void removeDownloadStatueListener(IDownloadServiceStatueListener l) {
		if (mDownloadServiceStatueListeners != null) {
			mDownloadServiceStatueListeners.remove(l);
		}
	}

	/**
	 * Each handle* method forwards one event to all registered listeners; handlePause is also
	 * called directly on a download thread when a task starts already paused.
	 */
	private void handlePause(String url) {
		for (IDownloadServiceStatueListener l : mDownloadServiceStatueListeners) {
			l.onPauseCallBack(url);
		}
		Logger.d(TAG, "handlePause   " + url);
	}

	private void handleStart(String url) {
		for (IDownloadServiceStatueListener l : mDownloadServiceStatueListeners) {
			l.onStartCallBack(url);
		}
		Logger.d(TAG, "handleStart   " + url);
	}

	private void handleRemove(String url) {
		for (IDownloadServiceStatueListener l : mDownloadServiceStatueListeners) {
			l.onRemoveCallBack(url);
		}
		Logger.d(TAG, "handleRemove   " + url);
	}

	private void handleError(String url) {
		for (IDownloadServiceStatueListener l : mDownloadServiceStatueListeners) {
			l.onDownloadErrorCallBack(url);
		}
		Logger.d(TAG, "handleError   " + url);
	}

	private void handleDownloadOK(String url, String filePath) {
		for (IDownloadServiceStatueListener l : mDownloadServiceStatueListeners) {
			l.onDownloadSuccessCallBack(url, filePath);
		}
		Logger.d(TAG, "handleDownloadOK   " + url + "    " + filePath);
	}

	/**
	 * True only while the status is DOWNLOADING; an unknown URL gives false.
	 */
	public boolean isDowning(String url) {
		DownloadTask task = getDownloadTaskByUrl(url);
		if (task != null && task.status == STATUS_DOWNLOADING) {
			return true;
		}
		return false;
	}

	/**
	 * Marks the task WILL_DEL and clears isRunning so a running thread ends with HANDLER_REMOVE.
	 * It then drops the task from the list and preferences, deletes the file, tells listeners and
	 * cancels the notification at once.
	 */
	public void removeDownload(String url) {
		DownloadTask task = getDownloadTaskByUrl(url);
		if (task != null) {
			task.status = STATUS_WILL_DEL;
			task.isRunning = false;
			mDownloadTaskList.remove(task);
			removeDownloadTaskBySharePre(url);
			FileUtil.deleteDir(task.getFilePath());
			handleRemove(url);
			cancleNotification(task.id);
		}
	}

	/**
	 * The thread stops after its current read and returns the stop value, which becomes
	 * HANDLER_PAUSE; the notification keeps its last percentage and offers resume.
	 */
	public void pauseDownload(String url) {
		DownloadTask task = getDownloadTaskByUrl(url);
		if (task != null) {
			task.isRunning = false;
			task.status = STATUS_PAUSE;
			changeNotification(task, -1);
		}
	}

	/**
	 * Starts a thread unless the status is DOWNLOADING. Because pauseDownload sets PAUSE at once,
	 * a quick resume creates a new thread that takes runner and joins the old one.
	 */
	public void startDownload(String url) {
		DownloadTask task = getDownloadTaskByUrl(url);
		if (task != null) {
			task.isRunning = true;

			if (task.status != STATUS_DOWNLOADING) {
				DownloadThread thread = new DownloadThread(task);
				task.retryCount = 0;
				task.isRunning = true;
				thread.start();
			}
			changeNotification(task, -1);
		}

	}

	/**
	 * An unknown URL reports STATUS_NO_DOWNLOAD.
	 */
	public int getStatueByUrl(String url) {
		DownloadTask task = getDownloadTaskByUrl(url);
		if (task != null) {
			return task.status;
		}
		return STATUS_NO_DOWNLOAD;
	}

	/**
	 * Returns the first task whose url matches exactly, or null for an empty URL.
	 */
	private DownloadTask getDownloadTaskByUrl(String url) {
		if (mDownloadTaskList != null && !TextUtils.isEmpty(url)) {
			for (int i = 0; i < mDownloadTaskList.size(); i++) {
				if (url.equals(mDownloadTaskList.get(i).url)) {
					return mDownloadTaskList.get(i);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Uses the same int-cast id as the notify calls.
	 */
	private void cancleNotification(long id) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel((int) id);
	}

	/**
	 * Synchronized because DownloadThread constructors call it from the main thread and from
	 * binder callers. It returns early if the URL is already in the stored JSON list, and
	 * otherwise appends the task with its state at that moment.
	 */
	private synchronized void saveDownloadTaskBySharePre(DownloadTask task) {

		if (task != null && !TextUtils.isEmpty(task.url)) {
			SharedPreferencesUtil share = SharedPreferencesUtil.getInstance(this);
			String json = share.getString("download_task_his");
			List<DownloadTask> downloadTasks = null;
			if (!TextUtils.isEmpty(json)) {
				Type tasksType = new TypeToken<List<DownloadTask>>() {
				}.getType();
				downloadTasks = new Gson().fromJson(json, tasksType);
				// An empty parsed list is replaced by a fresh one before appending.
				if (downloadTasks != null && !downloadTasks.isEmpty()) {
					for (DownloadTask savedTask : downloadTasks) {
						if (task.url.equals(savedTask.url)) {
							return;
						}
					}
				} else {
					downloadTasks = new ArrayList<DownloadTask>();
				}
			}
			if (downloadTasks == null) {
				downloadTasks = new ArrayList<DownloadTask>();
			}
			downloadTasks.add(task);
			try {
				String jsons = new Gson().toJson(downloadTasks);
				share.saveString("download_task_his", jsons);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Removes the first entry with this URL and rewrites the list; returning right after the
	 * remove avoids going on iterating a list that was changed.
	 */
	private void removeDownloadTaskBySharePre(String downloadUrl) {
		if (!TextUtils.isEmpty(downloadUrl)) {
			SharedPreferencesUtil share = SharedPreferencesUtil.getInstance(this);
			String json = share.getString("download_task_his");
			List<DownloadTask> downloadTasks = null;
			if (!TextUtils.isEmpty(json)) {
				Type tasksType = new TypeToken<List<DownloadTask>>() {
				}.getType();
				downloadTasks = new Gson().fromJson(json, tasksType);
				if (downloadTasks != null && !downloadTasks.isEmpty()) {
					for (DownloadTask savedTask : downloadTasks) {
						if (downloadUrl.equals(savedTask.url)) {
							downloadTasks.remove(savedTask);
							share.saveString("download_task_his", new Gson().toJson(downloadTasks));
							return;
						}
					}

				}
			}
		}
	}

	/**
	 * Stores URL to file path in a JSON map, where a later success for the same URL replaces the
	 * earlier one, then reports success to listeners.
	 */
	private void downloadSuccessSaveModle(DownloadTask task) {
		if (task != null) {
			removeDownloadTaskBySharePre(task.url);
			SharedPreferencesUtil share = SharedPreferencesUtil.getInstance(this);
			String json = share.getString("downloaded_already");
			Map<String, String> alreadDowned = null;
			if (!TextUtils.isEmpty(json)) {
				Type downloadtype = new TypeToken<Map<String, String>>() {
				}.getType();
				alreadDowned = new Gson().fromJson(json, downloadtype);
			}
			if (alreadDowned == null) {
				alreadDowned = new HashMap<String, String>();
			}
			alreadDowned.put(task.url, task.getFilePath());
			share.saveString("downloaded_already", new Gson().toJson(alreadDowned));
			handleDownloadOK(task.url, task.getFilePath());
		}
	}

}
