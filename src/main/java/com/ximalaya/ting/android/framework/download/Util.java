/*
 * Static helpers for downloaded tracks: saving a track with its announcer and album through
 * LitePal in the background, updating a track's download columns, choosing the download directory,
 * hashing keys to hex names, finding an album in a list, and deleting a track's file and row. Rows
 * are matched by the track's dataid column.
 */
package com.ximalaya.ting.android.framework.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.IDbDataCallBack;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.litepal.crud.DataSupport;

public class Util {
	public static void saveRequest(final Request request,
			final IDbDataCallBack<Boolean> callback) {
		new MyAsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean saveResult = false;

				// && stops at the first failed save, skipping the rest and returning false; a
				// missing announcer or album is reported to analytics instead of saved.
				if (request.getTrack().getAnnouncer() != null
						&& request.getTrack().getAlbum() != null) {
					saveResult = request.getTrack().save()
							&& request.getTrack().getAnnouncer().save()
							&& request.getTrack().getAlbum().save();
				} else {
					MobclickAgent
							.reportError(
									BaseApplication.getMyApplicationContext(),
									"手动发送错误：saveRequest 异常");
				}
				return saveResult;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}.myexec();

	}

	public static void saveBatchRequest(final List<Track> trackList,
			final List<SubordinatedAlbum> albumList,
			final List<Announcer> announcerList) {
		// There is no callback, so callers cannot tell when the three batch saves finish.
		new MyAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				/**
				 * 批量保存
				 */
				DataSupport.saveAll(trackList);
				DataSupport.saveAll(albumList);
				DataSupport.saveAll(announcerList);

				return null;
			}

		}.myexec();
	}

	/**
	 * 获取下载保存地址
	 * 
	 * @param context
	 * @param uniqueName
	 * @return 下载目录下 uniqueName 的路径
	 */
	public static String getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		// Mounted external storage gives
		// <external>/Android/data/<package>/files/download/<uniqueName>; otherwise the app's
		// internal files directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			cachePath = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/" + context.getPackageName()
					+ "/files/download";
		} else {
			cachePath = context.getFilesDir().getPath() + "/download";
		}
		File file = new File(cachePath);
		if (!file.exists()) {
			file.mkdirs();// 创建目录
		}
		return cachePath + File.separator + uniqueName;
	}

	public static void updateTrackToDb(Request request, Downloader downloader) {
		updateTrackToDb(false, request, downloader);
	}

	/**
	 * 更新数据库
	 * 
	 * @param isSyn
	 * @param request
	 * @param downloader
	 */
	public static void updateTrackToDb(boolean isSyn, Request request,
			Downloader downloader) {
		// Only these download-state columns are written, so other stored track fields keep their
		// values.
		ContentValues values = new ContentValues();
		values.put("downloadedSaveFilePath", request.getTrack()
				.getDownloadedSaveFilePath());
		values.put("downloadedSize", request.getTrack().getDownloadedSize());
		values.put("downloadStatus", request.getTrack().getDownloadStatus());
		values.put("downloadSize", request.getTrack().getDownloadSize());
		values.put("sequenceId", request.getTrack().getSequenceId());
		values.put("isAutoPaused", request.getTrack().isAutoPaused());
		values.put("timeline", request.getTrack().getTimeline());
		values.put("downloadTime", request.getTrack().getDownloadTime());

		// Without a downloader or its dataSupport nothing is written; the result callback does
		// nothing.
		if (downloader != null && downloader.dataSupport != null) {
			downloader.dataSupport.updateAll(isSyn,
					new IDbDataCallBack<Integer>() {
						@Override
						public void onResult(Integer result) {

						}
					}, Track.class, values, "dataid = ?", ""
							+ request.getTrack().getDataId());
		}
	}

	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns negative bytes into 0 to 255, and the padding keeps two
			// digits, e.g. 0x0A gives 0a and -1 gives ff.
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public static String hashKeyForDisk(String key) {
		String cacheKey;
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes());
			cacheKey = bytesToHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			// Without MD5 the key's decimal hashCode is used, so names then differ in length and
			// form.
			cacheKey = String.valueOf(key.hashCode());
		}
		return cacheKey;
	}

	public static int indexOfAlbum(List<DownLoadedAlbum> downLoadedAlbums,
			long albumid) {
		for (int i = 0; i < downLoadedAlbums.size(); i++) {
			if (albumid == downLoadedAlbums.get(i).getAlbum().getAlbumId()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 删除数据库数据 跟 保存文件
	 * 
	 * @param track
	 */
	public static void releaseSingleTrack(Track track) {
		// Deletes the file, then rows with this dataid; resetting baseObjId to 0 detaches the
		// object from the deleted row.
		if (track != null) {
			deleteTrackFile(track);
			DataSupport.deleteAll(Track.class, "dataid = ?",
					String.valueOf(track.getDataId()));
			track.baseObjId = 0;
		}
	}

	/**
	 * 删除声音对应的文件
	 * 
	 * @param track
	 */
	public static void deleteTrackFile(Track track) {
		if (track != null
				&& !TextUtils.isEmpty(track.getDownloadedSaveFilePath())) {
			File file = new File(track.getDownloadedSaveFilePath());
			if (file.exists() && file.isFile()) {
				file.delete();
			}
		}
	}

	public static void releaseTrack(final Track track,
			final IDbDataCallBack<Integer> callback) {
		// Unlike releaseSingleTrack, the file is deleted on a background task and the row with a
		// callback, so the two may finish in either order; callback must be non-null.
		if (track != null) {
			if (!TextUtils.isEmpty(track.getDownloadedSaveFilePath())) {
				final File file = new File(track.getDownloadedSaveFilePath());
				if (file.exists() && file.isFile()) {
					new MyAsyncTask<File, Void, Void>() {

						@Override
						protected Void doInBackground(File... params) {
							params[0].delete();
							return null;
						}
					}.myexec(file);
				}
			}
			track.deleteAll(new IDbDataCallBack<Integer>() {

				@Override
				public void onResult(Integer result) {
					callback.onResult(result);
				}
			}, Track.class, "dataid = ?", String.valueOf(track.getDataId()));
		}
	}
}
