/*
 * Lists tracks still in the download queue, each with cover, title, duration, play count, update
 * time, downloaded/total size and a status line. It follows HolderAdapter's steps:
 * item_downloading is inflated, buildHolder caches its child views in a ViewHolder, and
 * bindViewDatas fills them per track. The delete icon gets the adapter as its listener once in
 * buildHolder and is rebound to the current track on each bind. onClick confirms with a dialog and
 * then asks the current Downloader to cancel that task.
 */
package com.ximalaya.ting.android.htc.adapter.download;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class DownloadingTrackAdapter extends HolderAdapter<Track> {

	public DownloadingTrackAdapter(Context context, List<Track> list) {
		super(context, list);
	}
	
	@Override
	public void onClick(View view,final Track t,int position,BaseViewHolder holder){
		if(!OneClickHelper.getInstance().onClick(view)){
			return;
		}
		// Only the delete icon is handled; clicks from any other view id fall through and do
		// nothing.
		switch(view.getId()){
		case R.id.delete:
			new DialogBuilder(context).setMessage("确定取消该任务？").setOkBtn(new DialogBuilder.DialogCallback() {
				@Override
				public void onExecute() {
					Downloader dl = Downloader.getCurrentInstance();
					if(dl!=null){
						// The task is cancelled in the Downloader, and this adapter's list is left
						// unchanged here.
						dl.removeDownLoadingTask(t, null);
					}
				}
			}).setCancelBtn(R.string.cancel).showConfirm();
			break;
		}
	}
	
	@Override
	public int getConvertViewId() {
		return R.layout.item_downloading;
	}
	
	/**
	 * Caches the child views so that findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private static class ViewHolder extends BaseViewHolder {
		ImageView coverImg;
		ImageView deleteImg;
		TextView soundNameTxt;
		TextView update_at;
		TextView playtimes_num;
		TextView alltime_num;
		TextView pauseTxt;
		TextView downloadSizeTxt;
		ProgressBar progressBar;
	}

	@Override
	public BaseViewHolder buildHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.coverImg = (ImageView)convertView.findViewById(R.id.cover);
		holder.deleteImg = (ImageView)convertView.findViewById(R.id.delete);
		holder.soundNameTxt = (TextView)convertView.findViewById(R.id.sound_name);
		holder.update_at = (TextView)convertView.findViewById(R.id.update_at);
		holder.playtimes_num = (TextView)convertView.findViewById(R.id.playtimes_num);
		holder.alltime_num = (TextView)convertView.findViewById(R.id.alltime_num);
		holder.pauseTxt = (TextView)convertView.findViewById(R.id.pause_txt);
		holder.downloadSizeTxt = (TextView)convertView.findViewById(R.id.download_size);
		holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
		// The adapter itself is the listener, and setClickListener in bindViewDatas supplies the
		// track and position that reach onClick.
		holder.deleteImg.setOnClickListener(this);
		return holder;
	}

	@Override
	public void bindViewDatas(BaseViewHolder holder, Track t,int position) {
		ViewHolder vh = (ViewHolder)holder;
		ImageManager.from(context).displayImage(vh.coverImg, t.getCoverUrlMiddle(), R.drawable.bg_cover);
		vh.soundNameTxt.setText(t.getTrackTitle());
		// The progress bar is hidden first, and only status 1 shows it again, so a recycled view
		// does not keep a bar from an active download.
		vh.progressBar.setVisibility(View.INVISIBLE);
		vh.alltime_num.setText(StringUtil.toTime(t.getDuration()));
		vh.playtimes_num.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
		vh.update_at.setText(StringUtil.getFriendlyTimeStr(t.getUpdatedAt()));
		// Shows downloaded over total size, for example "1.2M/3.5M".
		vh.downloadSizeTxt.setText(StringUtil.toMBFormatString(t.getDownloadedSize())+"M/"+StringUtil.toMBFormatString(t.getDownloadSize())+"M");
		// 下载状态: 1 下载中, 2/3 已暂停, 0 等待下载
		if(t.getDownloadStatus() == 1){
			vh.progressBar.setVisibility(View.VISIBLE);
			vh.pauseTxt.setVisibility(View.VISIBLE);
			vh.pauseTxt.setText("正在下载");
		}else if(t.getDownloadStatus() == 2){
			vh.progressBar.setVisibility(View.INVISIBLE);
			vh.pauseTxt.setVisibility(View.VISIBLE);
			vh.pauseTxt.setText("已暂停下载");
		}else if(t.getDownloadStatus() == 3){
			vh.progressBar.setVisibility(View.INVISIBLE);
			vh.pauseTxt.setVisibility(View.VISIBLE);
			vh.pauseTxt.setText("已暂停下载");
		}else if(t.getDownloadStatus() == 0){
			vh.progressBar.setVisibility(View.INVISIBLE);
			vh.pauseTxt.setVisibility(View.VISIBLE);
			vh.pauseTxt.setText("等待下载");
		}
		// Rebinding on every call keeps the delete click pointed at this row's current track after
		// recycling.
		setClickListener(vh.deleteImg, t, position, holder);
	}

}
