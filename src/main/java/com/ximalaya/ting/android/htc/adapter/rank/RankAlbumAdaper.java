/*
 * Binds album rows for a ranking list on top of BaseAlbumAdapter and adds a colored rank number to
 * each row. bindViewData fills the cover, title, intro and track count, plus a collect button
 * whose icon follows AlbumCollectManager. It then calls refreshRankPosition to number the row from
 * its list position.
 */
package com.ximalaya.ting.android.htc.adapter.rank;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

public class RankAlbumAdaper extends BaseAlbumAdapter {

    public RankAlbumAdaper(Context context, List<Object> listData, BaseFragment fragment) {
        super(context, listData, fragment);
    }

    @Override
    public View getOtherView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindViewData(ViewHolder holder, Object o, int position) {
        Album t = (Album) o;
        ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);
        holder.title.setText((t != null && t.getAlbumTitle() != null) ? t.getAlbumTitle() : "");
        holder.subtitle.setText(t.getAlbumIntro() == null ? "" : t.getAlbumIntro());
        // Only info2 is used here, holding the track count with the 集 suffix, so 12 tracks show as
        // "12集".
        holder.info1.setVisibility(View.GONE);
        holder.info2.setVisibility(View.VISIBLE);
        holder.info2.setText(t.getIncludeTrackCount() + "集");
        holder.action.setVisibility(View.VISIBLE);
        // The button shows the collected icon when AlbumCollectManager finds the album by id,
        // otherwise the collect icon. setClickListener then ties the button to this album and row.
        holder.action.setImageResource(AlbumCollectManager.getInstance(context).getAlbum(t.getId()) == null ? R.drawable.btn_collect : R.drawable.btn_collected);
        setClickListener(holder.action, t, position, holder);

        // Positions start at 0, so the first row shows rank 1.
        refreshRankPosition(holder.rankNum, position + 1);

    }

    private void refreshRankPosition(TextView rankNumView, int rankPos) {
        rankNumView.setVisibility(View.VISIBLE);
        rankNumView.setText(rankPos + "");
        // Ranks 1, 2 and 3 each get their own color and every rank above 3 shares one. A recycled
        // view therefore has its color reset for any rank of 1 or more.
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
