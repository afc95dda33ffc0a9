/*
 * Measures the download directory and cache sizes on a background thread, saves them as DOWN_SIZE
 * and CACHE_SIZE, then redraws the given adapter so its rows read the new values.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * 获得下载文件和缓存文件的大小
 */
class GetSizeAsyncTask extends AsyncTask<Void, Void, Long[]>
{
	 private Context context;
	 private BaseAdapter adapter;
	 GetSizeAsyncTask(BaseAdapter adapter,Context context)
	 {
		  this.adapter = adapter;
		  this.context = context;
	 }
	
	 @Override
	 protected Long[] doInBackground(Void... parm)
	 {
		  // Runs off the main thread; index 0 holds downloads and index 1 cache.
		  long size = FileUtil.sizeOfDownloadDirectory(context);
		  long cachesSize = FileUtil.getCachesSize();
		  return new Long[] { size, cachesSize };
	 }
	
	 @Override
	 protected void onPostExecute(Long[] result)
	 {
		  // Runs on the main thread, so touching preferences and the adapter here is in order.
		  SharedPreferencesUtil s = SharedPreferencesUtil.getInstance(context);
		  s.saveLong(ALiPrefConstants.DOWN_SIZE,result[0]);
		  s.saveLong(ALiPrefConstants.CACHE_SIZE,result[1]);
		  adapter.notifyDataSetChanged();
	 }
}
