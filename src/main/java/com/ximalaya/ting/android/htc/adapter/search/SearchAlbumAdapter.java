/*
 * Binds album search results on top of BaseAlbumAdapter. Each row shows a title, cover, intro,
 * play count and track count, plus a collect button whose icon shows whether AlbumCollectManager
 * holds the album.
 */
package com.ximalaya.ting.android.htc.adapter.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

public class SearchAlbumAdapter extends BaseAlbumAdapter {
    public SearchAlbumAdapter(Context context, List<Object> listData , BaseFragment fragment) {
        super(context, listData , fragment);
    }

    @Override
    public View getOtherView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindViewData(ViewHolder  holder, Object o, int position) {
        Album t = (Album) o;
        holder.title.setText(t.getAlbumTitle() == null ? "" : t.getAlbumTitle());
        ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);
        // Both counts go through StringUtil.getFriendlyNumStr. Unlike the ranking list, info1
        // stays in use here for the play count, and the track count gets the 集 suffix.
        holder.info1.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
        holder.info2.setText(StringUtil.getFriendlyNumStr(t.getIncludeTrackCount()) + "集");
        holder.subtitle.setText(t.getAlbumIntro() == null ? "" : t.getAlbumIntro());
        holder.action.setVisibility(View.VISIBLE);
        // The collected icon is used when AlbumCollectManager finds the album id, otherwise the
        // collect icon. The button's clicks are then bound to this album and row position.
        holder.action.setImageResource(AlbumCollectManager.getInstance(context).getAlbum(t.getId()) == null ? R.drawable.btn_collect : R.drawable.btn_collected);
        setClickListener(holder.action, t, position, holder);
    }
}
