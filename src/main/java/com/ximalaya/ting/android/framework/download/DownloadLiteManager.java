/*
 * Downloads one URL per thread to a file, resuming from the bytes the file already holds and
 * stopping at a cap derived from the duration. download builds a task and a DownloadThread,
 * records it by URL and starts it. The thread runs doDownloadFile, then reports completion or
 * error through its Handler and the shared DownloadCallback; progress reaches both during the read
 * loop. The connection and cancel flag are single fields on the shared instance, so cancel and
 * disconnect act on whichever download last opened a connection.
 */
package com.ximalaya.ting.android.framework.download;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class DownloadLiteManager {

	private static final int TIMEOUT = 30000;

	private static DownloadLiteManager downloadMgr;
	
	public static final String MSG_DATA_FILEPATH = "msg_data_filepath";
	
	/**
	 * Message.what values: STATUS_UPDATE carries percent in arg1 and total size in KB in arg2,
	 * COMPLETED carries the file URI under MSG_DATA_FILEPATH, ERROR carries nothing.
	 */
	public static final int MESSAGE_STATUS_UPDATE = 0;
	
	public static final int MESSAGE_COMPLETED = 1;
	
	public static final int MESSAGE_ERROR = 2;
	
	/**
	 * Keyed by URL; a second download of the same URL replaces the entry, and entries leave only
	 * after success or an exception.
	 */
	private HashMap<String, DownloadThread> threads;
	
	private DownloadCallback  mCallback;

	private DownloadLiteManager() {

	}

	// 单例
	public static DownloadLiteManager getInstance() {
		if (downloadMgr == null) {
			synchronized (DownloadLiteManager.class) {
				if (downloadMgr == null) {
					downloadMgr = new DownloadLiteManager();
				}
			}
		}
		return downloadMgr;
	}

	private HttpURLConnection httpURLConnection;

	/**
	 * doDownloadFile resets this to false when it starts, so a cancel issued before a download
	 * begins does not stop it.
	 */
	private volatile boolean isCancel = false;

	public void cancel() {
		isCancel = true;
		if (httpURLConnection == null) {
			return;
		}
		// Disconnecting from another thread makes a blocked read throw; run then still sends
		// onError and MESSAGE_ERROR, skipping only the log.
		new Thread() {
			public void run() {
				disconnect();// 如果正在连接，断开连接
			};
		}.start();
	}
	
	public void setCallback(DownloadCallback callback){
		this.mCallback = callback;
	}

	/***
	 * 设置通知
	 * @param url
	 * @param handler
	 */
	public void setNotifyHandler(String url , Handler handler) {
		if(threads == null){
			return;
		}
		DownloadThread thread = threads.get(url);
		if( thread != null){
			thread.setNotifyHanlder(handler);
		}
	}
	
	public void download(String url, String savePath,String fileName, int duration ,Handler uiHandler) {
		DownloadTask task = new DownloadTask(url, savePath, 
				TextUtils.isEmpty(fileName) ? genFileName(url) : fileName, duration);
		DownloadThread thread = new DownloadThread(task , uiHandler);
		
		if(threads == null){
			threads = new HashMap<String, DownloadLiteManager.DownloadThread>();
		}
		
		threads.put(url, thread);
		
		thread.start();
	}

	/***
	 * 下载文件，断点续传
	 * 
	 * @param task
	 * @param thread
	 *            下载线程，其 handler 用于通知刷新UI
	 * @return 已下载的字节数
	 * @throws IOException
	 */
	private long doDownloadFile(DownloadTask task, DownloadThread thread)
			throws IOException {
		isCancel = false;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		long downloadCount = 0;

		try {
			URL downloadUrl = new URL(task.url);
			httpURLConnection = (HttpURLConnection) downloadUrl
					.openConnection();
			// 检查保存目录
			File dir = new File(task.savePath);
			if (!dir.exists()) {
				// 创建目录
				if (!dir.mkdirs()) {
					return 0;
				}
			}

			// Append mode puts new bytes after what an earlier attempt left, and the channel size
			// becomes the resume offset.
			fos = new FileOutputStream(new File(task.savePath, task.fileName), true);
			// The cap is 8192 bytes per unit of duration, e.g. duration 30 gives 245760; a file
			// already that long returns at once, with no request.
			int rangeEnd = (1024 * 64) * task.duration / 8;
			FileChannel fc = fos.getChannel();
			if (fc.size() > 0) {
				downloadCount = fc.size();
				if(downloadCount >= rangeEnd) {
					return downloadCount;
				}
			}
			
			// Asks for the current size through the cap inclusive, e.g. 1000 bytes on disk and cap
			// 245760 give bytes=1000-245760.
			String range = String.format("bytes=%d-%d", downloadCount, rangeEnd);
			httpURLConnection.setRequestProperty("RANGE" , range);
			httpURLConnection.setConnectTimeout(TIMEOUT);
			httpURLConnection.setReadTimeout(TIMEOUT);
			// getContentLength opens the connection, so the header and timeouts must be set before
			// it. An empty body or a 416 returns the bytes on disk, which run treats as finished
			// if nonzero.
			if (httpURLConnection.getContentLength() == 0 || httpURLConnection.getResponseCode() == 416) {
				return downloadCount;
				// 需要判断 断点续传返回的响应码
			}
			// A server that ignores the range answers 200 with the whole file, which replaces the
			// bytes already on disk.
			if (downloadCount > 0 && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				fc.truncate(0);
				downloadCount = 0;
			}
			// The content length covers only the requested range, so adding the offset gives the
			// whole-file size used for percent.
			final long totalSize = httpURLConnection.getContentLength()
					+ downloadCount;

			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				Logger.throwRuntimeException("下载更新文件，服务器返回404");
				return 0;
			}
			inputStream = httpURLConnection.getInputStream();

			byte[] buffer = new byte[1024];
			int readsize = 0;
			
			int down_step = 5;
			// The first read is always reported.
			int completedPercent = -down_step;
			
			while (!isCancel) {
				readsize = inputStream.read(buffer);
				if (readsize == -1) {// 读取完毕
					break;
				}
				fos.write(buffer, 0, readsize);
				downloadCount += readsize;

				int percent = (int) (100 * downloadCount / totalSize);
				// Reports go out only after percent rises by at least down_step, e.g. after 7 the
				// next report is at 12 or more.
				if (percent - down_step < completedPercent) {
					continue ;
				}
				completedPercent = percent;
				
				if(thread.getHandler() != null) {
					Message msg = Message.obtain();
					msg.what = MESSAGE_STATUS_UPDATE;
					msg.arg1 = completedPercent;
					msg.arg2 = (int) (totalSize/1024);
					thread.getHandler().sendMessage(msg);
				}
				if (mCallback != null) {
					mCallback.onProgressUpdate(task.url, completedPercent);
				}
			}
		} finally {
			try {
				disconnect();
				if (inputStream != null)
					inputStream.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				Logger.e("disconnectError", e.getMessage(), e);
			}
		}


		return downloadCount;
	}

	private String genFileName(String url) {
		// With no slash, lastIndexOf gives -1 and the whole URL becomes the name; e.g. a/b.mp3
		// gives b.mp3.
		return url.substring(url.lastIndexOf("/") + 1,
				url.length());
	}

	private void disconnect() {
		if (httpURLConnection != null) {
			try {
				httpURLConnection.disconnect();
			} catch (Exception e) {
				Logger.e("disconnectError", e.getMessage(), e);
			}
		}
	}
	
	/**
	 * getHandler is read on every progress report, so a handler set through setNotifyHandler
	 * receives later updates.
	 */
	private class DownloadThread extends Thread{
		
		private DownloadTask task ;
		
		private Handler uiHandler;
		
		public DownloadThread(DownloadTask task , Handler uiHandler) {
			this.task = task;
			this.uiHandler = uiHandler;
		}
		
		public void setNotifyHanlder(Handler handler){
			this.uiHandler = handler;
		}
		
		public Handler getHandler() {
			return this.uiHandler;
		}		
		
		@Override
		public void run() {
			try {
				if(!StorageUtils.checkSdcard()){
					return ;
				}				
				Thread.sleep(500);
				long downloadSize = doDownloadFile(task, this);
				// A cancelled download, or one that returned zero bytes, sends neither completion
				// nor error and stays in threads.
				if (!isCancel && downloadSize > 0) {
					if (uiHandler != null) {
						Message msg = Message.obtain();
						msg.what = MESSAGE_COMPLETED;

						Bundle bundle = new Bundle();
						bundle.putString(MSG_DATA_FILEPATH,
								Uri.fromFile(new File(task.savePath, task.fileName))
										.toString());
						msg.setData(bundle);
						uiHandler.sendMessage(msg);
					}
					if (mCallback != null) {
						mCallback.onSuccess(task.url);
					}
					if(threads != null){
						threads.remove(task.url);
					}
					
				}				
			} catch (SocketTimeoutException e) {
				if (!isCancel) {
					Logger.e("DownloadLiteManager", e.getMessage());
				}
				if (mCallback != null) {
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				if(threads != null){
					threads.remove(task.url);
				}
			} catch (IOException e) {
				if (!isCancel) {
					Logger.e("DownloadLiteManager", e.getMessage());
				}
				if (mCallback != null) {
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				if(threads != null){
					threads.remove(task.url);
				}
			} catch (Exception e) {
				if (!isCancel) {
					Logger.e("DownloadLiteManager", e.getMessage());
				}
				if (mCallback != null) {
					mCallback.onError(task.url);
				}
				if(uiHandler != null){
					Message msg = Message.obtain();
					msg.what = MESSAGE_ERROR;
					uiHandler.sendMessage(msg);
				}
				if(threads != null){
					threads.remove(task.url);
				}
			} finally {
				disconnect();
			}
		}
	}
	
	private class DownloadTask{
		private String url;
		private String savePath;
		private String fileName;
		private int duration;
		
		public DownloadTask(String url, String savePath, String fileName, int duration) {
			this.url = url;
			this.savePath = savePath;
			this.fileName = fileName;
			this.duration = duration;
		}
	}

	/**
	 * One callback serves every download and receives the same throttled percent as the Handler,
	 * keyed by the URL passed to download.
	 */
	public interface DownloadCallback {
		public void onProgressUpdate(String url,int percent);
		public void onSuccess(String url);
		public void onError(String url);
	}
}
