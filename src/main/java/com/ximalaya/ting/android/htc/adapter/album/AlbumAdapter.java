/*
 * Fills the album rows of BaseAlbumAdapter from Album objects: cover, title, intro, play and track
 * counts, and a collect button whose icon shows the local collection state. Clicks on that button
 * go back to the base class through setClickListener.
 */
package com.ximalaya.ting.android.htc.adapter.album;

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

public class AlbumAdapter extends BaseAlbumAdapter {

    private int mType = 0;

    /**
     * fromType is stored in mType. The list holds Object, so each item must be an Album when
     * bindViewData casts it.
     */
    public AlbumAdapter(Context ctx, List<Object> objs, BaseFragment fragment, int fromType) {
        super(ctx, objs, fragment);
        this.mType = fromType;
    }

    @Override
    public View getOtherView(int position, View convertView, ViewGroup parent) {
        // No extra view type is built here, so null is returned for it.
        return null;
    }

    @Override
    protected void bindViewData(ViewHolder holder, Object data, int position) {
        Album album = (Album) data;
        ImageManager.from(context).displayImage(holder.cover, album.getCoverUrlMiddle(), R.drawable.bg_cover);
        holder.title.setText(album.getAlbumTitle() == null ? "" : album.getAlbumTitle());
        holder.subtitle.setText(album.getAlbumIntro() == null ? "" : album.getAlbumIntro());

        // A play count of zero or less hides info1 rather than showing 0. info2 always shows the
        // track count from getFriendlyNumStr followed by the 集 suffix.
        if (album.getPlayCount() > 0) {
            holder.info1.setText(StringUtil.getFriendlyNumStr(album.getPlayCount()));
            holder.info1.setVisibility(View.VISIBLE);
        } else {
            holder.info1.setVisibility(View.GONE);
        }
        holder.info2.setText(StringUtil.getFriendlyNumStr(album.getIncludeTrackCount()) + "集");
        holder.action.setVisibility(View.VISIBLE);
        // The icon is chosen by looking up the album id in AlbumCollectManager: no entry means not
        // collected.
        if (AlbumCollectManager.getInstance(context).getAlbum(album.getId()) == null) {
            holder.action.setImageResource(R.drawable.btn_collect);
        } else {
            holder.action.setImageResource(R.drawable.btn_collected);
        }


        setClickListener(holder.action, album, position, holder);
    }
}
