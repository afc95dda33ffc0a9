/*
 * Binds track rows for a ranking list on top of BaseTrackAdapter. bindViewData hides the duration
 * and play count, and fills the cover, title and update time. It sets the download button state
 * from DownloadTools and numbers the row with a colored rank taken from its position.
 */
package com.ximalaya.ting.android.htc.adapter.rank;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseTrackAdapter;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class RankTrackAdapter extends BaseTrackAdapter {
    public RankTrackAdapter(Context context, List<Track> listData, BaseFragment fragment) {
        super(context, listData, fragment);
    }

    @Override
    protected void bindViewData(ViewHolder holder, Track t, int position) {
        // INVISIBLE keeps the space of these two views in the layout, unlike GONE, so every ranked
        // row keeps the same layout.
        holder.duration.setVisibility(View.INVISIBLE);
        holder.playCount.setVisibility(View.INVISIBLE);
        holder.cover.setTag(R.id.default_in_src, true);
        ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlSmall(), R.drawable.bg_cover);
        holder.title.setText(t.getTrackTitle() == null ? "" : t.getTrackTitle());
        // A downloaded track shows the downloaded icon with the button disabled. Otherwise the
        // selector icon is shown and the button is enabled again, which a recycled row needs.
        if (DownloadTools.isTrackDownloaded(t)) {
            holder.btn.setImageResource(R.drawable.btn_downloaded);
            holder.btn.setEnabled(false);
        } else {
            holder.btn.setImageResource(R.drawable.btn_download_selector);
            holder.btn.setEnabled(true);
        }
        holder.updateAt.setText(StringUtil.getFriendlyTimeStr(t.getUpdatedAt()));
        setClickListener(holder.btn, t, position, holder);
        // The rank is the position plus one, so position 0 shows 1.
        refreshRankPosition(holder.rankNum, position + 1);
    }

    private void refreshRankPosition(TextView rankNumView, int rankPos) {
        rankNumView.setVisibility(View.VISIBLE);
        rankNumView.setText(rankPos + "");
        // Uses the same color rule as the album ranking list: ranks 1 to 3 each have their own
        // color and ranks above 3 share one.
        if(rankPos == 1){
            rankNumView.setTextColor(Color.parseColor("#F86442"));
        }else if(rankPos == 2){
            rankNumView.setTextColor(Color.parseColor("#f79100"));

        } else if(rankPos == 3){
            rankNumView.setTextColor(Color.parseColor("#9ebc0c"));
        } else if(rankPos > 3){
            rankNumView.setTextColor(Color.parseColor("#999999"));
        }
    }

}
