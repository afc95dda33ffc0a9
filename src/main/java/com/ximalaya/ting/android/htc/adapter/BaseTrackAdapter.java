/*
 * Binds Track rows and handles each row's button and cover clicks for downloading, deleting and
 * playback. bindViewDatas sets the row border, sets the play or pause flag from the player's
 * current state and attaches the cover listener, then passes the rest to the subclass's
 * bindViewData. The button's Boolean tag, set by the subclass, chooses between deleting a
 * downloaded track, which is refused while that track is the current sound, and adding a download
 * task. A cover click pauses the track if it is playing, or otherwise starts the whole list from
 * this row. onEventPlay and onEventDownload are empty hooks run before those actions.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.download.DownloadedTrackListFragment;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

import java.util.List;

public abstract class BaseTrackAdapter extends HolderAdapter<Track> {
    protected BaseFragment mFragment;

    public BaseTrackAdapter(Context context, List<Track> listData, BaseFragment fragment) {
        super(context, listData);
        mFragment = fragment;
    }

    @Override
    public void onClick(View v, Track t, final int position, BaseViewHolder holder) {
        if (!OneClickHelper.getInstance().onClick(v))
            return;

        // The parameter is already typed Track, so this only rejects null.
        if (t instanceof Track) {
            int id = v.getId();
            if (id == R.id.btn) {
                if (v.getTag() == Boolean.TRUE) {
                    if (t.equals(XmPlayerManager.getInstance(context).getCurrSound())) {
                        mFragment.showToastShort("该声音正在播放，无法删除");
                    } else {
                        // Guards against a position captured when the row was bound, after the
                        // list has since shrunk.
                        if (position < getListData().size()) {
                            Downloader downloader = Downloader.getCurrentInstance();
                            if (downloader != null) {
                                // Removal depends on a live Downloader; without one, the list and
                                // the view stay unchanged.
                                downloader.removeDownloadedTrack(t, null);
                                getListData().remove(position);
                                notifyDataSetChanged();
                                // The downloaded-tracks screen shows a count in its title, so it
                                // is refreshed after each removal.
                                if (mFragment instanceof DownloadedTrackListFragment) {
                                    ((DownloadedTrackListFragment) mFragment).updateSoundCountTitle();
                                }
                            }
                        }
                    }
                } else {
                    onEventDownload();
                    // The icon changes and the button is disabled only when addTask accepts the
                    // track; if it is refused, the row stays clickable.
                    if (DownloadTools.addTask(t)) {
                        ((ViewHolder) holder).btn.setImageResource(R.drawable.btn_downloaded);
                        ((ViewHolder) holder).btn.setEnabled(false);
                    }

                }
            }else if (id == R.id.cover) {
                onEventPlay();
                // The flag image is swapped at once, before the player's state changes. Playing
                // starts from listData at this position, so later tracks in the adapter follow in
                // order.
                if (PlayTools.isCurrentTrackPlaying(context, t)) {
                    XmPlayerManager.getInstance(context).pause();
                    ((ViewHolder) holder).playFlag.setImageResource(R.drawable.flag_player_play);
                } else {
                    ((ViewHolder) holder).playFlag.setImageResource(R.drawable.flag_player_pause);
                    PlayTools.playList(context, listData, position, false);
                }
            }
        }
    }

    /**
     * Hook run before a cover click is handled; the default does nothing.
     */
    protected void onEventPlay() {
    }

    /**
     * Hook run before a download task is added; the default does nothing.
     */
    protected void onEventDownload() {
    }

    public int getConvertViewId() {
        return R.layout.item_track;
    }

    /**
     * The view ids come from item_track, the layout named by getConvertViewId.
     */
    public BaseViewHolder buildHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.root = view;
        holder.rankNum = (TextView) view.findViewById(R.id.rank_num);
        holder.playFlag = (ImageView) view.findViewById(R.id.play_icon);
        holder.cover = (ImageView) view.findViewById(R.id.cover);
        holder.cover = (ImageView) view.findViewById(R.id.cover);
        holder.title = (TextView) view.findViewById(R.id.sound_name);

        holder.btn = (ImageButton) view.findViewById(R.id.btn);
        holder.updateAt = (TextView) view.findViewById(R.id.update_at);
        holder.playCount = (TextView) view.findViewById(R.id.playtimes_num);
        holder.duration = (TextView) view.findViewById(R.id.alltime_num);

        holder.playFlag = (ImageView) view.findViewById(R.id.play_icon);

        holder.newUpdate = (ImageView) view.findViewById(R.id.new_update);
        holder.adIndicator = (ImageView) view.findViewById(R.id.ad_indicator);
        holder.border = view.findViewById(R.id.border);
        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder holder, Track t, int position) {
        ViewHolder thisHolder = (ViewHolder) holder;

        // The last row hides its border but keeps its space, because INVISIBLE still takes part in
        // layout.
        if (position + 1 == getCount()) {
            thisHolder.border.setVisibility(View.INVISIBLE);
        } else {
            thisHolder.border.setVisibility(View.VISIBLE);
        }

        setClickListener(thisHolder.cover, t, position, thisHolder);

        // The flag shows the player's state at bind time and is not refreshed until the row is
        // bound again or clicked.
        if (PlayTools.isCurrentTrackPlaying(context, t))
            thisHolder.playFlag.setImageResource(R.drawable.flag_player_pause);
        else
            thisHolder.playFlag.setImageResource(R.drawable.flag_player_play);

        setClickListener(thisHolder.cover, t, position, thisHolder);

        bindViewData(thisHolder, t, position);
    }

    /**
     * Subclasses set the title, counts, time and the button image and tag.
     */
    abstract protected void bindViewData(ViewHolder thisHolder, Track t, int position);

    /**
     * Filled by buildHolder; the position field is not assigned here.
     */
    protected static class ViewHolder extends BaseViewHolder {
        public View root;
        public TextView rankNum;
        public ImageView playFlag;
        public ImageView cover;
        public TextView title;
        public ImageButton btn;
        public TextView updateAt;
        public TextView playCount;
        public TextView duration;
        public ImageView newUpdate;
        public ImageView adIndicator;
        public View border;
        public int position;
    }
}
