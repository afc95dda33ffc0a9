/*
 * Turns a mixed list of Album objects and other entries into album rows and subclass-drawn title
 * rows, and handles the collect button on each album row. getItemViewType separates Album items
 * from everything else. getView builds and caches a ViewHolder for album rows and hands every
 * other row to getOtherView. A click on the action image passes a one-click guard, then reads that
 * view's Boolean tag, which the subclass sets while binding, to choose between collecting and a
 * confirm-then-remove path. Work on AlbumCollectManager runs in MyAsyncTask, and the UI updates
 * that follow run only while mFragment reports canUpdateUi.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.HTCViewUtil;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.List;

public abstract class BaseAlbumAdapter extends HolderAdapter<Object> {

    /**
     * Any entry that is not an Album counts as a title row, so these two values are the only view
     * types the adapter returns.
     */
    protected static final int VIEW_TYPE_TITLE = 0;
    protected static final int VIEW_TYPE_ITEM = 1;
    /**
     * Used for toasts, for the canUpdateUi check and, in subclasses, for page state; the async
     * callbacks skip UI work when it is null.
     */
    protected BaseFragment mFragment;

    public BaseAlbumAdapter(Context context, List<Object> listData, BaseFragment fragment) {
        super(context, listData);
        mFragment = fragment;
    }

    public abstract View getOtherView(int position, View convertView, ViewGroup parent);

    @Override
    public void onClick(View v, Object object, final int position, BaseViewHolder holder) {
        // When the helper rejects the click, the whole handler is skipped and no collect or
        // uncollect task starts.
        if (!OneClickHelper.getInstance().onClick(v))
            return;

        if (object instanceof Album) {
            final Album album = (Album) object;
            int id = v.getId();
            if (id == R.id.action_iv) {
                // A TRUE tag means the album was collected when the row was bound, so the user
                // confirms and the row is then removed. Any other tag goes to doCollectAction,
                // which checks the store again before acting.
                if (v.getTag() == Boolean.TRUE) {
                    doConfirmUnCollect(new DialogBuilder.DialogCallback() {
                        @Override
                        public void onExecute() {
                            doUnCollectAndRemove(album, position);
                        }
                    });
                } else
                    doCollectAction(v, album);
            }

        }
    }

    /**
     * A confirm dialog is only built from an Activity context; with any other context the callback
     * runs at once without asking. A null callback does nothing.
     */
    private void doConfirmUnCollect(DialogBuilder.DialogCallback callback) {
        if (callback != null) {
            if (context instanceof Activity ) {
                new DialogBuilder(context).setMessage(R.string.confirm_uncollect_album).setOkBtn(callback).showConfirm();
            } else{
                callback.onExecute();
            }
        }
    }

    /**
     * Subclasses may return another layout, but buildHolder looks up the ids of this one.
     */
    public int getConvertViewId() {
        return R.layout.item_album;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only album rows are recycled through a holder. ListView hands back convertViews of the
        // same view type, so getOtherView only receives title views.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            BaseViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, so layout params on the layout's root are not applied.
                convertView = layoutInflater.inflate(getConvertViewId(), null);
                holder = buildHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (BaseViewHolder) convertView.getTag();
            }
            bindViewDatas(holder, listData.get(position), position);
        } else {
            convertView = getOtherView(position, convertView, parent);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof Album) {
            return VIEW_TYPE_ITEM;
        }
        return VIEW_TYPE_TITLE;
    }

    public BaseViewHolder buildHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.root = view;
        holder.border = view.findViewById(R.id.border);
        holder.rankNum = (TextView) view.findViewById(R.id.rank_num);

        holder.cover = (ImageView) view.findViewById(R.id.cover);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        holder.complete = (ImageView) view.findViewById(R.id.album_complete);
        holder.info1 = (TextView) view.findViewById(R.id.info_1);
        holder.info2 = (TextView) view.findViewById(R.id.info_2);
        holder.action = (ImageView) view.findViewById(R.id.action_iv);
        holder.newUpdated = (ImageView) view.findViewById(R.id.iv_new_update);
        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder holder, Object t, int position) {
        ViewHolder thisHolder = (ViewHolder) holder;

        // Marks whether the row opens or closes its group. For the list [title, A, A, title, A],
        // position 2 is last because the next item is a title, and position 4 is last because 4 +
        // 1 equals a count of 5. Position 0 is an album row only when the list starts with an
        // album.
        HTCViewUtil.buildAlbumItemSpace(context, thisHolder.root,
                position == 0,
                position + 1 == getCount() || getItemViewType(position + 1) == VIEW_TYPE_TITLE);
        bindViewData(thisHolder, t, position);
    }

    /**
     * Toggles the stored state off the UI thread. If the album is stored it is deleted and the
     * result is false; otherwise it is stored and the result is true. That result drives the icon
     * and the toast.
     */
    private void doUnCollect(final View view, final Album t) {
        new MyAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                if (AlbumCollectManager.getInstance(context).getAlbum(t.getId()) != null) {
                    AlbumCollectManager.getInstance(context).deleteAlbum(t);
                    return false;
                } else {
                    AlbumCollectManager.getInstance(context).putAlbum(t);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (mFragment != null && mFragment.canUpdateUi()) {
                    setCollectStatus(view, result);
                }
            }

        }.execute();
    }

    /**
     * Runs the same toggle as doUnCollect, so the icon follows the store's state after the task,
     * whatever it was when clicked.
     */
    private void doCollect(final View view, final Album t) {

        new MyAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (AlbumCollectManager.getInstance(context).getAlbum(t.getId()) != null) {
                    AlbumCollectManager.getInstance(context).deleteAlbum(t);
                    return false;
                } else {
                    AlbumCollectManager.getInstance(context).putAlbum(t);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (mFragment != null && mFragment.canUpdateUi()) {
                    setCollectStatus(view, result);
                }
            }

        }.execute();

    }

    /**
     * Reads the store on the calling thread to choose the path. An album that is not stored is
     * collected immediately, and a stored one is toggled only after confirmation.
     */
    private void doCollectAction(final View view, final Album t) {
        if (AlbumCollectManager.getInstance(context).getAlbum(t.getId()) == null) {
            doCollect(view, t);
        } else {
            doConfirmUnCollect(new DialogBuilder.DialogCallback() {
                @Override
                public void onExecute() {
                    doUnCollect(view, t);
                }
            });
        }
    }

    /**
     * The view must be an ImageView and mFragment must be non-null; both callers satisfy this only
     * after their canUpdateUi check.
     */
    public void setCollectStatus(View view, boolean isCollected) {
        if (isCollected) {
            ((ImageView) view).setImageResource(R.drawable.btn_collected);
            mFragment.showToastShort("收藏成功");
        } else {
            ((ImageView) view).setImageResource(R.drawable.btn_collect);
            mFragment.showToastShort("已取消收藏");
        }
    }

    /**
     * Subclasses fill the album fields and set the action tag; this runs after the group spacing
     * is applied.
     */
    abstract protected void bindViewData(ViewHolder holder, Object obj, int position);

    /**
     * The position is captured at click time, so it must still point at the same row when the
     * background delete finishes.
     */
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
                    deleteListData(position);
                    mFragment.showToastShort("已取消收藏");
                }
            }
        }.execute();
    }

    /**
     * Filled once per inflated row by buildHolder; public so subclasses can bind the views.
     */
    public static class ViewHolder extends BaseViewHolder {
        public View root;
        public TextView rankNum;
        public ImageView cover;
        public TextView title;
        public TextView subtitle;
        public ImageView complete;
        public TextView info1;
        public TextView info2;
        public ImageView action;
        public ImageView newUpdated;
        public View border;
    }

}
