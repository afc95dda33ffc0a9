/*
 * Binds one downloaded track per row using BaseTrackAdapter's holder. Play count and duration are
 * shown only when positive, and the size slot shows the downloaded size in megabytes. The row
 * button becomes a delete button whose clicks are routed back through the base class's
 * setClickListener.
 */
package com.ximalaya.ting.android.htc.adapter.download;

import android.content.Context;
import android.view.View;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseTrackAdapter;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * 已下载列表中 声音列表数据显示适配器类
 */
public class DownloadedTrackAdapter extends BaseTrackAdapter {
	

	/**
	 * @param context 上下文
	 * @param listData 适配器数据集
	 * @param fragment 适配器对象使用的fragment
	 */
	public DownloadedTrackAdapter(Context context, List<Track> listData, BaseFragment fragment) {
		super(context, listData, fragment);
	}

	/**
	 * 重载BaseTrackAdapter中方法,实现此适配器中数据和布局层级间绑定关系
	 */
	@Override
	protected void bindViewData(ViewHolder holder, Track t, int position) {
		// Zero or negative counts are hidden. "0" is still written so that a recycled view does
		// not keep an older track's number.
		if (t.getPlayCount() > 0) {
			holder.playCount.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
			holder.playCount.setVisibility(View.VISIBLE);
		} else {
			holder.playCount.setText("0");
			holder.playCount.setVisibility(View.GONE);
		}

		if (t.getDuration() > 0) {
			holder.duration.setText(StringUtil.toTime(t.getDuration()));
			holder.duration.setVisibility(View.VISIBLE);
		} else {
			holder.duration.setVisibility(View.GONE);
		}

		holder.cover.setTag(R.id.default_in_src, true);
		ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);

		holder.title.setText(t.getTrackTitle() == null ? "" : t.getTrackTitle());
		holder.btn.setImageResource(R.drawable.btn_del_selector);
		// The updateAt view holds the file size here, for example "2.5M", and no date.
		holder.updateAt.setText(StringUtil.toMBFormatString(t.getDownloadSize())+"M");
		holder.btn.setTag(true);
		// Rebinding on every call ties the button's click to this row's track and position, even
		// when the view is recycled.
		setClickListener(holder.btn, t, position, holder);
	}
	
}
