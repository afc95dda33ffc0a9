/*
 * Fills BaseTrackAdapter's track row for a listen list with duration, play count, cover, title and
 * creation time. It also sets up a download button whose state comes from DownloadTools, and the
 * button is disabled once the track is downloaded.
 */
package com.ximalaya.ting.android.htc.adapter.listenList;

import android.content.Context;
import android.view.View;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseTrackAdapter;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class ListenTrackAdapter extends BaseTrackAdapter {

	public ListenTrackAdapter(Context context, List listData, BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	protected void bindViewData(BaseTrackAdapter.ViewHolder holder, Track track, int position) {

		holder.duration.setVisibility(View.VISIBLE);
		// Duration is formatted by StringUtil.toTime before display.
		holder.duration.setText(StringUtil.toTime(track.getDuration()));
		holder.playCount.setVisibility(View.VISIBLE);
		holder.playCount.setText(StringUtil.getFriendlyNumStr(track.getPlayCount()));

		// The tag is set on every bind, because the cover view of a recycled holder is reused.
		holder.cover.setTag(R.id.default_in_src, true);
		ImageManager.from(context).displayImage(holder.cover, track.getCoverUrlSmall(), R.drawable.bg_cover);

		holder.title.setText(track.getTrackTitle() == null ? "" : track.getTrackTitle());


		// Both branches set the image and the enabled state, so a recycled row never keeps the
		// previous track's button state.
		if (DownloadTools.isTrackDownloaded(track)) {
			holder.btn.setImageResource(R.drawable.btn_downloaded);
			holder.btn.setEnabled(false);
		} else {
			holder.btn.setImageResource(R.drawable.btn_download_selector);
			holder.btn.setEnabled(true);
		}
		holder.updateAt.setText(StringUtil.getFriendlyTimeStr(track.getCreatedAt()));
		// Registers the download button so the base class dispatches its click with this track.
		setClickListener(holder.btn, track, position, holder);
	}

}
