/*
 * Shows three rows, holding total, downloaded and cache sizes, read from the DOWN_SIZE and
 * CACHE_SIZE preferences. On each resume, once the entry animation is done, GetSizeAsyncTask
 * measures both sizes, saves them and redraws the list. Tapping the download or cache row asks for
 * confirmation, clears those files and sets that preference to 0. The adapter and sp are created
 * in loadData, and onResume uses the adapter.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * 下载及缓存大小界面
 *
 */
public class DownloadAndCacheSizeFragment  extends BaseFragment2{
	/**
	 * Row titles indexed by list position, so the array needs three entries.
	 */
	String[] space_size_name;
	/**
	 * Overwritten from preferences every time a row is drawn.
	 */
	private long sizeOfDownload;
	private long cachesSize;
	private ListView contain_list;
	private SpaceAdapter mSpaceAdapter;
	private SharedPreferencesUtil sp;

	public DownloadAndCacheSizeFragment() {
		super(true, null);
	}

	class SpaceAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// 0 is the total, 1 downloads, 2 cache.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null)
			{
				vh = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_space_size, null);
				vh.txt_spaceName = (TextView) convertView.findViewById(R.id.txt_spaceName);
				vh.txt_spaceSize = (TextView) convertView.findViewById(R.id.txt_spaceSize);
				vh.img_delIcon =  convertView.findViewById(R.id.img_delIcon);
				convertView.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.txt_spaceName.setText(space_size_name[position]);
			// Re-read for every row, so a zero saved after clearing shows on the next redraw.
			sizeOfDownload = sp.getLong(ALiPrefConstants.DOWN_SIZE);
			cachesSize = sp.getLong(ALiPrefConstants.CACHE_SIZE);
			switch (position) {
			case 0:
				// Total of both sizes: 300 MB of downloads and 20 MB of cache give 320 MB; this
				// row never shows a delete icon.
				vh.txt_spaceSize.setText(FileSizeUtil.formatFileSize(sizeOfDownload+cachesSize, true));
				vh.img_delIcon.setVisibility(View.INVISIBLE);
				break;
			case 1:
				vh.txt_spaceSize.setText(FileSizeUtil.formatFileSize(sizeOfDownload, true));
				// The delete icon appears only when there is something to clear.
				if (sizeOfDownload>0) {
					vh.img_delIcon.setVisibility(View.VISIBLE);
				}else{
					vh.img_delIcon.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				vh.txt_spaceSize.setText(FileSizeUtil.formatFileSize(cachesSize, true));
				if (cachesSize>0) {
					vh.img_delIcon.setVisibility(View.VISIBLE);
				}else{
					vh.img_delIcon.setVisibility(View.INVISIBLE);
				}
				break;
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView txt_spaceName;
			TextView txt_spaceSize;
			View img_delIcon;
		}
	}
	
	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_contain;
	}

	@Override
	protected View getNetworkErrorView() {
		return null;
	}

	@Override
	protected View getNoContentView() {
		return null;
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("下载及缓存管理");
		
		// Only views are looked up here; the adapter is attached in loadData.
		contain_list=(ListView) findViewById(R.id.contain_list);
	}
	
	@Override
	public void onResume() {
		ToolUtil.onEvent(getActivity(), EventStatisticsIds.SETTING_CLEAR);
		// The work runs in onReady, after the fragment's animation.
		doAfterAnimation(new IHandleOk() {
			
			@Override
			public void onReady() {
		        // A new task each time, since an AsyncTask instance can run only once.
		        new GetSizeAsyncTask(mSpaceAdapter,getActivity()).execute();
		        // Draws the stored sizes right away; the task redraws again when its sizes are
		        // measured.
		        mSpaceAdapter.notifyDataSetChanged();
			}
		});
		super.onResume();
	}

	@Override
	protected void loadData() {
		space_size_name = getResources().getStringArray(R.array.space_size_name);
		mSpaceAdapter = new SpaceAdapter();
		sp = SharedPreferencesUtil.getInstance(getActivity());
		contain_list.setAdapter(mSpaceAdapter);
		contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 has no action.
				switch (position) {
				case 1:
						new DialogBuilder(getActivity()).setTitle("提示")
							.setMessage("确定要清空下载文件")
							.setCancelBtn("取消")
							.setOkBtn("确定", new DialogBuilder.DialogCallback() {
								
								@Override
								public void onExecute() {
									// With no current downloader nothing is deleted and the stored
									// size stays unchanged.
									Downloader downloader = Downloader.getCurrentInstance();
									if(downloader != null){
										downloader.removeAllDownLoadedTask(null);
										SharedPreferencesUtil.getInstance(getActivity()).saveLong(ALiPrefConstants.DOWN_SIZE, 0);
										mSpaceAdapter.notifyDataSetChanged();
									}
								}
							}).setCancelBtn(new DialogBuilder.DialogCallback() {
								
								@Override
								public void onExecute() {
									
								}
							}).showConfirm();
					break;
				case 2:
						new DialogBuilder(getActivity())
							.setTitle("提示")
							.setMessage("确定要清除缓存")
							.setCancelBtn("取消")
							.setOkBtn("确定", new DialogBuilder.DialogCallback() {
								
								@Override
								public void onExecute() {
									 // The cache size is zeroed only in onReady, after the clean
									 // reports it is done.
									 FileUtil.cleanCacheFile(getActivity(),new IHandleOk() {
											
											@Override
											public void onReady() {
												SharedPreferencesUtil.getInstance(getActivity()).saveLong(ALiPrefConstants.CACHE_SIZE, 0);
												mSpaceAdapter.notifyDataSetChanged();
											}
										});
								}
							}).setCancelBtn(new DialogBuilder.DialogCallback() {
								
								@Override
								public void onExecute() {
									
								}
							}).showConfirm();
					break;
				}
				// Runs while the dialog is still open, so the rows redraw with the preferences
				// unchanged.
				mSpaceAdapter.notifyDataSetChanged();
			}
		});

	}

}
