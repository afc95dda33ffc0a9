/*
 * Binds a list that mixes HotAggregation section headers with Album rows. Headers are built in
 * getOtherView with a "more" button, and album rows in bindViewData with a collect button. Both
 * register through setClickListener, so every tap arrives in onClick, where the collect button
 * goes to the base adapter and the more button opens an album list for the header's category and
 * tag.
 */
package com.ximalaya.ting.android.htc.adapter.category;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumListFragment;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.HotAggregation;

import java.util.List;

public class CategoryRecommendAdapter extends BaseAlbumAdapter {

    public CategoryRecommendAdapter(Context context, List<Object> listData, BaseFragment fragment) {
        super(context, listData, fragment);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types: the album row and the header that getOtherView builds.
        return 2;
    }

    @Override
    public void onClick(View view, Object t, int position, HolderAdapter.BaseViewHolder holder) {
        // An album row's collect button is handled by the base adapter.
        if (view.getId() == R.id.action_iv) {
            super.onClick(view, t, position, holder);
            return;
        }
        // OneClickHelper is consulted first for every non-collect view. The casts require the
        // adapter to be hosted by a BaseFragment2 and btn_more to be registered only with
        // HotAggregation models, as getOtherView does.
        if (OneClickHelper.getInstance().onClick(view) && view.getId() == R.id.btn_more && mFragment != null) {
            HotAggregation model = (HotAggregation) t;
            ((BaseFragment2) mFragment).startFragment(AlbumListFragment.newInstanceCategoryDetail(model.getCategoryId(),model.getTagName(), true,true));
        }
    }

    @Override
    public View getOtherView(int position, View view, ViewGroup parent) {
        View header;
        // The first header has its own layout; later headers use the shared one with its top
        // border shown to separate sections. A new header is inflated on each call, and the passed
        // view is not reused.
        if (position != 0) {
            header = layoutInflater.inflate(R.layout.view_list_header, parent, false);
            View border_top = header.findViewById(R.id.border_top);
            border_top.setVisibility(View.VISIBLE);
        } else {
            header = layoutInflater.inflate(R.layout.view_list_header_1, parent, false);
        }

        HotAggregation model = (HotAggregation) getItem(position);

        TextView title_tv = (TextView) header.findViewById(R.id.title_tv);
        title_tv.setText(model.getDisplayTagName());
        View btn_more = header.findViewById(R.id.btn_more);
        btn_more.setVisibility(View.VISIBLE);
        // No holder is passed, since the more-button branch of onClick needs only the model.
        setClickListener(btn_more, model, position, null);

        return header;
    }

    @Override
    protected void bindViewData(ViewHolder holder, Object t, int position) {
        Album model = (Album) t;
        ImageManager.from(context).displayImage(holder.cover, model.getCoverUrlMiddle(), R.drawable.bg_cover);
        holder.title.setText(model.getAlbumTitle() == null ? "" : model.getAlbumTitle());
        // The completion marker shows only when getIsFinished returns 2.
        holder.complete.setVisibility(model.getIsFinished()==2 ? View.VISIBLE : View.GONE);

        // A count of zero or below hides its field; otherwise StringUtil formats it, and the track
        // count gets a suffix.
        if (model.getPlayCount() > 0) {
            holder.info1.setVisibility(View.VISIBLE);
            holder.info1.setText(StringUtil.getFriendlyNumStr(model.getPlayCount()));
        } else {
            holder.info1.setVisibility(View.GONE);
        }
        if (model.getIncludeTrackCount() > 0) {
            holder.info2.setVisibility(View.VISIBLE);
            holder.info2.setText(StringUtil.getFriendlyNumStr(model.getIncludeTrackCount()) + "集");
        } else {
            holder.info2.setVisibility(View.GONE);
        }
        holder.subtitle.setText(model.getAlbumIntro() == null ? "" : model.getAlbumIntro());
        holder.action.setVisibility(View.VISIBLE);
        // The icon reflects whether AlbumCollectManager currently holds this album id; a tap
        // reaches onClick and is passed to the base adapter.
        holder.action.setImageResource(AlbumCollectManager.getInstance(context).getAlbum(model.getId()) == null ? R.drawable.btn_collect : R.drawable.btn_collected);
        setClickListener(holder.action, model, position, holder);
    }
}
