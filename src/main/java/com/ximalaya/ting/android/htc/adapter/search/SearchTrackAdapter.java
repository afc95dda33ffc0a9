/*
 * Binds track search results on top of BaseTrackAdapter and reports search-specific statistics
 * events. bindViewData shows the play count and duration only when they are positive, fills the
 * cover, title and update time, and sets the download button from DownloadTools. The two event
 * overrides send search event ids through ToolUtil.onEvent.
 */
package com.ximalaya.ting.android.htc.adapter.search;

import android.content.Context;
import android.view.View;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseTrackAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class SearchTrackAdapter extends BaseTrackAdapter {
    public SearchTrackAdapter(Context context, List<Track> listData , BaseFragment fragment) {
        super(context, listData , fragment);
    }



    @Override
    protected void bindViewData(BaseTrackAdapter.ViewHolder  holder, Track t, int position) {
        // A count of 0 or less hides the view with GONE, removing its space. Its text is still
        // reset to "0" so a recycled row carries no old count.
        if (t.getPlayCount() > 0) {
            holder.playCount.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
            holder.playCount.setVisibility(View.VISIBLE);
        } else {
            holder.playCount.setText("0");
            holder.playCount.setVisibility(View.GONE);
        }

        // Duration is formatted by StringUtil.toTime only when it is positive. Otherwise the view
        // is removed from the layout and its earlier text stays, hidden.
        if(t.getDuration() > 0){
            holder.duration.setText(StringUtil.toTime(t.getDuration()));
            holder.duration.setVisibility(View.VISIBLE);
        } else{
            holder.duration.setVisibility(View.GONE);
        }
        holder.cover.setTag(R.id.default_in_src, true);
        ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(),
                R.drawable.bg_cover);
        holder.title.setText(t.getTrackTitle() == null ? "" : t.getTrackTitle());
        // Download state is set in both branches because rows are recycled: a downloaded track
        // disables the button and any other track enables it again.
        if (DownloadTools.isTrackDownloaded(t)) {
            holder.btn.setImageResource(R.drawable.btn_downloaded);
            holder.btn.setEnabled(false);
        } else {
            holder.btn.setImageResource(R.drawable.btn_download_selector);
            holder.btn.setEnabled(true);
        }
        holder.updateAt.setText(
                StringUtil.getFriendlyTimeStr(t.getUpdatedAt()));
        setClickListener(holder.btn, t, position, holder);
    }

    @Override
    protected void onEventDownload() {
        ToolUtil.onEvent(context, EventStatisticsIds.SEARCH_SOUND_DOWNLOAD);
    }

    @Override
    protected void onEventPlay() {
        ToolUtil.onEvent(context, EventStatisticsIds.SEARCH_SOUND_PLAY);
    }

}
