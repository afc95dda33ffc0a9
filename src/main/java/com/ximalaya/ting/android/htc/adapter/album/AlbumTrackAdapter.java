/*
 * Binds Track rows for an album's track list, showing title, creation time, duration, play count,
 * a now-playing marker and a download button. Each bind asks PlayTools and XmPlayerManager whether
 * the row is the current, playing track, and asks DownloadTools whether it is already downloaded,
 * so calling notifyDataSetChanged after playback or download changes refreshes these states. The
 * download button is wired through setClickListener to onClick, which queues the track and updates
 * that row's button directly.
 */
package com.ximalaya.ting.android.htc.adapter.album;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.NetworkType;

import java.util.List;

public class AlbumTrackAdapter extends HolderAdapter<Track> {

    public AlbumTrackAdapter(Context context, List<Track> data) {
        super(context, data);
    }

    @Override
    public int getConvertViewId() {
        return R.layout.item_track_simple;
    }

    @Override
    public BaseViewHolder buildHolder(View convertView) {
        // Each child view is looked up once per inflated row and kept in the holder, so rebinding
        // a recycled row skips findViewById.
        ViewHolder holder = new ViewHolder();
        holder.playFlag = (ImageView) convertView.findViewById(R.id.play_icon);
        holder.title = (TextView) convertView.findViewById(R.id.sound_title);
        holder.createTime = (TextView) convertView.findViewById(R.id.create_at);
        holder.duration = (TextView) convertView.findViewById(R.id.duration);
        holder.playCount = (TextView) convertView.findViewById(R.id.play_count);
        holder.download = (ImageView) convertView.findViewById(R.id.download);
        holder.border = convertView.findViewById(R.id.border);
        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder baseHolder, Track track, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        holder.title.setText(track.getTrackTitle() == null ? "" : track.getTrackTitle());

        holder.createTime.setText(StringUtil.getFriendlyTimeStr(track.getCreatedAt()));

        // Only the current track shows the marker. It is an animated flag while the player is
        // playing and a still wave frame when paused. It is hidden for every other row, so a
        // recycled view does not keep a stale marker.
        if (PlayTools.isCurrentTrack(context, track)) {
            if (XmPlayerManager.getInstance(context).isPlaying()) {
                holder.playFlag.setImageResource(R.drawable.anim_play_flag);
                if (holder.playFlag.getDrawable() instanceof AnimationDrawable) {
                    final AnimationDrawable animationDrawable = (AnimationDrawable) holder.playFlag.getDrawable();
                    // The animation is started from a posted Runnable so it runs after this bind
                    // pass, once the drawable is set on the view. The isRunning check avoids
                    // restarting it on each rebind.
                    holder.playFlag.post(new Runnable() {

                        @Override
                        public void run() {
                            if (animationDrawable != null && !animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }
                    });
                }
            } else {
                holder.playFlag.setImageResource(R.drawable.play_flag_wave_01);
            }
            holder.playFlag.setVisibility(View.VISIBLE);
        } else {
            holder.playFlag.setVisibility(View.GONE);
        }
        if (track.getPlayCount() > 0) {
            holder.playCount.setText(StringUtil.getFriendlyNumStr(track.getPlayCount()));
            holder.playCount.setVisibility(View.VISIBLE);
        } else {
            holder.playCount.setText("0");
            holder.playCount.setVisibility(View.GONE);
        }
        holder.duration.setText(StringUtil.toTime(track.getDuration()));

        // A downloaded track gets a disabled button so it cannot be queued again. The else branch
        // re-enables the button because the holder may be recycled from a downloaded row.
        if (DownloadTools.isTrackDownloaded(track)) {
            holder.download.setImageResource(R.drawable.btn_downloaded);
            holder.download.setEnabled(false);
        } else {
            holder.download.setImageResource(R.drawable.btn_download_selector);
            holder.download.setEnabled(true);
        }
        if (position + 1 == getCount()) {// 最后一个的时候隐藏分割线
            // INVISIBLE rather than GONE keeps the divider's space, so the last row has the same
            // height as the others.
            holder.border.setVisibility(View.INVISIBLE);
        } else {
            holder.border.setVisibility(View.VISIBLE);
        }

        setClickListener(holder.download, track, position, holder);
    }

    @Override
    public void onClick(View v, Track track, int position, BaseViewHolder holder) {
        // The click goes ahead only when OneClickHelper accepts it for this view. With no network
        // a toast is shown and nothing is queued.
        if (OneClickHelper.getInstance().onClick(v)) {

            if (NetworkType.getNetWorkType(context) == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
                Toast.makeText(context, "当前没有网络", Toast.LENGTH_SHORT).show();
                return;
            }

            if (track instanceof Track) {
                switch (v.getId()) {
                    case R.id.download:
                        // The button switches to the downloaded state, and the statistics event is
                        // logged, only when DownloadTools.addTask reports success. A failed add
                        // leaves the row unchanged.
                        if (DownloadTools.addTask(track)) {
                            ToolUtil.onEvent(context, EventStatisticsIds.ALBUM_SOUNDLIST_DOWNLOAD);
                            ((ViewHolder) holder).download.setImageResource(R.drawable.btn_downloaded);
                            ((ViewHolder) holder).download.setEnabled(false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Row view references filled by buildHolder and reused while the row is recycled.
     */
    protected static class ViewHolder extends BaseViewHolder {
        public ImageView cover;
        public ImageView playFlag;
        public TextView title;
        public TextView createTime;
        public TextView playCount;
        public TextView duration;
        public ImageView download;
        public View border;
    }
}
