/*
 * Lists collected albums under string section titles and marks albums that have tracks newer than
 * the album's own last-upload time. mUpdateMap, keyed by album id, holds UpdateBatch records;
 * getIfUpdated returns one only when it is newer than the album's last uploaded track.
 * bindViewData uses that record for the badge, the time text and the subtitle. It also sets the
 * action tag from AlbumCollectManager, which the base onClick reads. Removing an album also drops
 * its update entry and any title at the head of the list that no longer has albums under it.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatch;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.List;

/**
 * 收藏 album item adapter, with section title rows
 */
public class CollectAdapter extends BaseAlbumAdapter {

    /**
     * Can be replaced as a whole through setUpdatedInfo, including with null, which getIfUpdated
     * tolerates.
     */
    private LongSparseArray<UpdateBatch> mUpdateMap;

    public CollectAdapter(Context context, List<Object> listData, BaseFragment fragment) {
        super(context, listData, fragment);
        mUpdateMap = new LongSparseArray<>();
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two constants from the base class: titles and albums.
        return 2;
    }

    @Override
    protected void bindViewData(ViewHolder holder, Object obj, int position) {
        Album album = (Album) obj;
        ImageManager.from(context).displayImage(holder.cover, album.getCoverUrlMiddle(), R.drawable.bg_cover);
        holder.title.setText(album.getAlbumTitle() == null ? "" : album.getAlbumTitle());
        holder.info2.setVisibility(View.GONE);
        holder.info1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        long updateAt = 0;

        UpdateBatch updateBatch = getIfUpdated(album);
        if (updateBatch != null) {
            updateAt = updateBatch.getUpdateAt();
        }

        // Example: a batch time of 2000 against a last track time of 1500 shows the badge and
        // times the text from 2000. Without a batch, the text uses the last track's time, or 0
        // when there is no last track.
        if (updateAt > 0 && album.getLastUptrack() != null && album.getLastUptrack().getUpdatedAt() < updateAt) {
            holder.newUpdated.setVisibility(View.VISIBLE);
            holder.info1.setText("最后更新 " + StringUtil.getFriendlyTimeStr(updateAt));
        } else {
            holder.info1.setText("最后更新 " + StringUtil.getFriendlyTimeStr(album.getLastUptrack() != null ? album.getLastUptrack().getUpdatedAt() : 0));
            holder.newUpdated.setVisibility(View.INVISIBLE);
        }
        holder.action.setVisibility(View.VISIBLE);

        // A non-empty track title from the batch wins; otherwise the album's last track title, or
        // an empty string.
        if (updateBatch != null && !TextUtils.isEmpty(updateBatch.getTrackTitle()))
            holder.subtitle.setText(updateBatch.getTrackTitle());
        else
            holder.subtitle.setText(album.getLastUptrack() != null && album.getLastUptrack().getTrackTitle() != null ? album.getLastUptrack().getTrackTitle() : "");

        // The tag records the stored state so that the base onClick knows whether to confirm an
        // uncollect.
        if (AlbumCollectManager.getInstance(context).getAlbum(album.getId()) == null) {
            holder.action.setImageResource(R.drawable.btn_collect);
            holder.action.setTag(Boolean.FALSE);
        } else {
            holder.action.setImageResource(R.drawable.btn_collected);
            holder.action.setTag(Boolean.TRUE);
        }
        setClickListener(holder.action, album, position, holder);

    }

    @Override
    protected void doUnCollectAndRemove(final Album album, final int position) {
        new MyAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AlbumCollectManager.getInstance(context).deleteAlbum(album);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mFragment != null && mFragment.canUpdateUi()) {
                    getUpdatedInfo().remove(album.getId());
                    getListData().remove(position);
                    // Drops a leading title left with nothing under it. Example: ["H1", A, "H2",
                    // B] minus A becomes ["H1", "H2", B], item 1 is a String, so "H1" is removed.
                    // ["H1", A] minus A leaves ["H1"], a count of 1, so it is removed too. Only
                    // the first title is checked.
                    if (getItem(0) instanceof String && (getCount() == 1 || getCount() > 1 && getItem(1) instanceof String)) {
                        deleteListData(0);
                    } else {
                        notifyDataSetChanged();
                    }
                    // An empty list switches the page to its no-content state.
                    if (getCount() == 0) {
                        mFragment.onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                    }
                    mFragment.showToastShort("已取消收藏");
                }
            }
        }.execute();
    }

    /**
     * Finds the first title equal to "推荐收藏" and answers whether the position lies after it. For a
     * title at index 3, position 5 gives true and position 3 gives false. Without such a title the
     * result is false.
     */
    public boolean isRecommendAlbumItem(int position) {
        boolean result = false;
        int size = getCount();
        for (int i = 0; i != size; ++i) {
            Object obj = getItem(i);
            if (obj instanceof String && "推荐收藏".equals(obj)) {
                if (position > i){
                    result = true;
                }
                break;
            }
        }
        return result;
    }

    public LongSparseArray<UpdateBatch> getUpdatedInfo() {
        return mUpdateMap;
    }

    public void setUpdatedInfo(LongSparseArray<UpdateBatch> map) {
        mUpdateMap = map;
    }

    /**
     * Requires the album to have a last track whose time is strictly older than the batch; equal
     * times give null.
     */
    public UpdateBatch getIfUpdated(Album album) {
        if (mUpdateMap != null && mUpdateMap.get(album.getId()) != null) {
            UpdateBatch updateBatch = mUpdateMap.get(album.getId());
            if (album.getLastUptrack() != null && album.getLastUptrack().getUpdatedAt() < updateBatch.getUpdateAt()) {
                return updateBatch;
            }
        }
        return null;
    }

    @Override
    public View getOtherView(int position, View convertView, ViewGroup parent) {
        // The item at this position must be a String, because it is cast for the title text. The
        // top border is hidden only on the first row, and the more button is always hidden.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_list_header, parent, false);
        }
        if (position == 0) {
            convertView.findViewById(R.id.border_top).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
        }
        convertView.findViewById(R.id.btn_more).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.title_tv)).setText((String) getItem(position));
        return convertView;
    }
}
