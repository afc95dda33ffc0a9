/*
 * Binds one track row: its play count, duration, cover, title, creation time and download button.
 * The download button is disabled once the track has been downloaded. Clicks on the button are
 * handed to the base adapter through setClickListener, and the rank number is always hidden.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.content.Context;
import android.view.View;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class TrackAdapter extends BaseTrackAdapter {

	public TrackAdapter(Context context, List<Track> listData,
			BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	protected void bindViewData(ViewHolder holder, Track t,int position) {
		// A zero play count hides the label, and its text is still reset so a recycled row does
		// not keep an old number.
		if (t.getPlayCount() > 0) {
			holder.playCount.setText(StringUtil.getFriendlyNumStr(t
					.getPlayCount()));
			holder.playCount.setVisibility(View.VISIBLE);
		} else {
			holder.playCount.setText("0");
			holder.playCount.setVisibility(View.GONE);
		}

		// A duration of zero or less hides the duration label.
		if (t.getDuration() > 0) {
			holder.duration.setText(StringUtil.toTime(t.getDuration()));
			holder.duration.setVisibility(View.VISIBLE);
		} else {
			holder.duration.setVisibility(View.GONE);
		}

		holder.cover.setTag(R.id.default_in_src, true);
		ImageManager.from(context).displayImage(
				holder.cover,
				t.getCoverUrlSmall(),R.drawable.bg_cover);

		holder.title.setText(t.getTrackTitle() == null ? "" : t.getTrackTitle());

		// A downloaded track gets a disabled button, so it cannot be queued again from this row.
		if (DownloadTools.isTrackDownloaded(t)) {
			holder.btn.setImageResource(R.drawable.btn_downloaded);
			holder.btn.setEnabled(false);
		} else {
			holder.btn.setImageResource(R.drawable.btn_download_selector);
			holder.btn.setEnabled(true);
		}
		holder.updateAt.setText(StringUtil.getFriendlyTimeStr(t.getCreatedAt()));
		// The listener is set on every bind, so a recycled row acts on its current track and
		// position.
		setClickListener(holder.btn, t,position,holder);
		holder.rankNum.setVisibility(View.GONE);
	}

}
