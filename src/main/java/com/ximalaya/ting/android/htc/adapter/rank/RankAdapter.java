/*
 * Builds a mixed list for a ranking screen: Rank objects become rank rows and every other item
 * becomes a section header. getItemViewType sorts each position by type. getView sends rank rows
 * through the holder cycle of getConvertViewId, buildHolder and bindViewDatas, keeping the holder
 * in the view tag, and sends header rows to getOtherView. A rank row shows a cover, a title and
 * the titles of its first two ranked items. Its spacing flags depend on whether the next row is a
 * header or the end of the list.
 */
package com.ximalaya.ting.android.htc.adapter.rank;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.HTCViewUtil;
import com.ximalaya.ting.android.opensdk.model.ranks.Rank;
import com.ximalaya.ting.android.opensdk.model.ranks.RankItem;

import java.util.List;

public class RankAdapter extends HolderAdapter<Object> {

    /**
     * Header rows use type 0 and rank rows use type 1, and getViewTypeCount returns 2, so the list
     * recycles the two kinds separately.
     */
    private final static int VIEW_TYPE_TITLE = 0;
    private final static int VIEW_TYPE_ITEM = 1;

    public RankAdapter(Context context, List<Object> listData) {
        super(context, listData);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = this.getItem(position);
        // Any object that is not a Rank, including a String title, counts as a header row.
        return o instanceof Rank ? VIEW_TYPE_ITEM : VIEW_TYPE_TITLE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            BaseViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(getConvertViewId(), null);
                holder = buildHolder(convertView);
                convertView.setTag(holder);
            } else {
                // A recycled view here is always a rank row, because getItemViewType keeps the two
                // kinds apart, so its tag can be cast to the holder.
                holder = (BaseViewHolder) convertView.getTag();
            }
            bindViewDatas(holder, listData.get(position), position);
        } else {
            convertView = this.getOtherView(position, convertView, parent);
        }
        return convertView;
    }

    private View getOtherView(int position, View convertView, ViewGroup parent) {
        // A header row inflates a new view on each call rather than reusing convertView. The more
        // button is always hidden, and the title text is set only when the item is a String.
        View view = layoutInflater.inflate(R.layout.view_list_header, parent, false);
        view.findViewById(R.id.btn_more).setVisibility(View.GONE);
        Object o = this.getItem(position);
        if (o instanceof String) {
            ((TextView) view.findViewById(R.id.title_tv)).setText((String) o);
        }
        // The top border shows on every header except the one at position 0, separating a section
        // from the rows above it.
        if (position != 0) {
            view.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.border_top).setVisibility(View.GONE);
        }
        return view;
    }

    private String getFriendlyRank(int position, String title) {
        // Returns an empty string for a null or empty title, otherwise puts the rank number in
        // front, so (1, "Foo") gives "1 Foo".
        return TextUtils.isEmpty(title) ? "" : position + " " + title;
    }

    @Override
    public void onClick(View v, Object model, int position, BaseViewHolder holder) {
    }

    @Override
    public int getConvertViewId() {
        return R.layout.item_rank;
    }

    @Override
    public BaseViewHolder buildHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.cover = (ImageView) convertView.findViewById(R.id.rank_img);
        holder.root = convertView;
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.firstTitle = (TextView) convertView.findViewById(R.id.first_title);
        holder.secondTitle = (TextView) convertView.findViewById(R.id.second_title);
        holder.border = convertView.findViewById(R.id.border);
        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder h, Object o, int position) {
        Rank model = (Rank) o;
        ViewHolder holder = (ViewHolder) h;
        // The third argument is true only at position 0. The fourth is true when this is the last
        // row or the next row is a header, so in [header, rankA, rankB, header, rankC] both rankB
        // and rankC get true. The end-of-list test comes first so getItemViewType is never asked
        // about a position past the end.
        HTCViewUtil.buildAlbumItemSpace(
                context,
                holder.root,
                position == 0,
                position + 1 == getCount() || (getItemViewType(position + 1) == VIEW_TYPE_TITLE));

        ImageManager.from(context).displayImage(holder.cover, model.getCoverUrl(), R.drawable.bg_cover);
        holder.title.setText(model.getRankTitle() == null ? "" : model.getRankTitle());
        List<RankItem> rankItems = model.getRankItemList();
        // Only the first two rank items are shown. Both lines are cleared when an item is absent,
        // because a recycled row may still carry text from another rank.
        if (rankItems != null && rankItems.size() > 0) {
            holder.firstTitle.setText(getFriendlyRank(1, rankItems.get(0).getTitle()));
            if(model.getRankItemList().size() > 1){
                holder.secondTitle.setText(getFriendlyRank(2, rankItems.get(1).getTitle()));
            }else{
                holder.secondTitle.setText("");
            }
        } else {
            holder.firstTitle.setText("");
            holder.secondTitle.setText("");
        }
    }

    protected static class ViewHolder extends BaseViewHolder {
        ImageView cover;
        View root;
        TextView title;
        TextView firstTitle;
        TextView secondTitle;
        View border;
    }

}
