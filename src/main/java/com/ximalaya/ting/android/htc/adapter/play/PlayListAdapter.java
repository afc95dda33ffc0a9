/*
 * Lists tracks in the player's playlist, each row with a download button. bindViewDatas sets the
 * button state from DownloadTools, colors the track that PlayTools reports as current, and hides
 * the divider on the last row. onClick debounces through OneClickHelper and refuses to act without
 * a network. When DownloadTools.addTask succeeds, it switches that row's button to the downloaded
 * state.
 */
package com.ximalaya.ting.android.htc.adapter.play;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.NetworkType;

import java.util.List;

/**
 * 播放器中的播放列表
 * 
 */
public class PlayListAdapter extends HolderAdapter<Track> {

	public PlayListAdapter(Context context, List<Track> list) {
		super(context, list);
	}

	@Override
	public void onClick(View v, Track model, int position, BaseViewHolder holder) {
		// Only a click that OneClickHelper accepts goes on; rapid repeat taps are dropped here.
		if (OneClickHelper.getInstance().onClick(v)) {
			// With no network, a toast is shown and no download task is added.
			if (NetworkType.getNetWorkType(context) == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
				Toast.makeText(context, "当前没有网络", Toast.LENGTH_SHORT).show();
			} else if (model instanceof Track) {
				switch (v.getId()) {
				case R.id.btn_download:
					// The button changes only if addTask reports success; on false it stays
					// enabled and keeps its icon.
					boolean result = DownloadTools.addTask(model);
					if (result) {
						((ViewHolder) holder).download.setImageResource(R.drawable.btn_downloaded_playlist);
						((ViewHolder) holder).download.setEnabled(false);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public int getConvertViewId() {
		return R.layout.item_playlist;
	}

	@Override
	public BaseViewHolder buildHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.download = (ImageView) convertView.findViewById(R.id.btn_download);
		holder.title = (TextView) convertView.findViewById(R.id.title);
		holder.border = convertView.findViewById(R.id.border);
		return holder;
	}

	@Override
	public void bindViewDatas(BaseViewHolder holder, Track model, int position) {
		ViewHolder tHolder = (ViewHolder) holder;

		if (DownloadTools.isTrackDownloaded(model)) {
			if (tHolder != null) {
				
				if(tHolder.download != null){
					tHolder.download.setImageResource(R.drawable.btn_downloaded_playlist);
				}
				tHolder.download.setEnabled(false);
			}
		} else {
			// If the holder or its download view is missing in the not-downloaded case, binding
			// stops here and title, border and color stay unset.
			if (tHolder != null && tHolder.download != null) {
				tHolder.download.setImageResource(R.drawable.btn_download_playlist);
				tHolder.download.setEnabled(true);
			}else{
				return;
			}
		}

		tHolder.title.setText(model.getTrackTitle());

		// The last row has no divider: with 5 tracks, position 4 gives 5 == getCount(), so the
		// border is GONE.
		tHolder.border.setVisibility(position + 1 == getCount() ? View.GONE : View.VISIBLE);

		// The current track is drawn in #f86442 and all others in white; both colors are set
		// because rows are recycled.
		if (PlayTools.isCurrentTrack(context, model)) {
			tHolder.title.setTextColor(Color.parseColor("#f86442"));
		} else {
			tHolder.title.setTextColor(Color.parseColor("#ffffff"));
		}

		setClickListener(tHolder.download, model, position, tHolder);
	}

	/**
	 * Holds the row views that buildHolder looks up in item_playlist.
	 */
	private static class ViewHolder extends BaseViewHolder {
		ImageView download;
		TextView title;
		View border;
	}
}
