package com.ximalaya.ting.android.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ximalaya.ting.android.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter built on view holders: a row is inflated from getConvertViewId(), its holder is
 * made by buildHolder and kept as the row's tag, and bindViewDatas fills it. Clicks registered with
 * setClickListener arrive at onClick(View, T, int, BaseViewHolder).
 */
public abstract class HolderAdapter<T> extends BaseAdapter implements View.OnClickListener {
    protected Context context;
    protected LayoutInflater layoutInflater;
    protected List<T> listData;

    public HolderAdapter(Context context, List<T> listData) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // The caller's list is used as it is, so changes made through getListData() show after
        // notifyDataSetChanged().
        this.listData = listData != null ? listData : new ArrayList<T>();
    }

    public List<T> getListData() {
        return listData;
    }

    public void addListData(List<T> list) {
        addListDataWithoutNotify(list);
        notifyDataSetChanged();
    }

    public void addListDataWithoutNotify(List<T> list) {
        if (list == null) {
            return;
        }
        // listData is protected, so a subclass may have set it to null; the null checks in this
        // class cover that.
        if (listData == null) {
            listData = new ArrayList<T>();
        }
        listData.addAll(list);
    }

    public void clear() {
        if (listData != null) {
            listData.clear();
            notifyDataSetChanged();
        }
    }

    public void deleteListData(int position) {
        // An out-of-range position is ignored instead of throwing.
        if (listData != null && position >= 0 && position < listData.size()) {
            listData.remove(position);
            notifyDataSetChanged();
        }
    }

    public void deleteListData(T t) {
        // Removes only the first element equal to t; when none is found, nothing is redrawn.
        if (listData != null && listData.remove(t)) {
            notifyDataSetChanged();
        }
    }

    public int indexOf(T t) {
        return listData == null ? -1 : listData.indexOf(t);
    }

    public boolean containItem(T t) {
        return indexOf(t) >= 0;
    }

    /**
     * Replaces the element equal to t with t.
     */
    public void updateItem(T t) {
        // Found by equals, so t may be a new object for the same item. Nothing is redrawn here:
        // call notifyDataSetChanged or updateViewItem.
        int index = indexOf(t);
        if (index >= 0) {
            listData.set(index, t);
        }
    }

    /**
     * Binds the row view of position again, without redrawing the whole list. A null view (the row
     * is off screen) is ignored.
     */
    public void updateViewItem(View view, int position) {
        if (view == null || listData == null || position < 0 || position >= listData.size()) {
            return;
        }
        Object tag = view.getTag();
        // Only rows made by getView carry a holder as their tag; any other view is skipped.
        if (tag instanceof BaseViewHolder) {
            bindViewDatas((BaseViewHolder) tag, listData.get(position), position);
        }
    }

    @Override
    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public Object getItem(int position) {
        if (listData == null || position < 0 || position >= listData.size()) {
            return null;
        }
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        // A recycled view whose tag is not a holder is inflated anew instead of being cast.
        if (convertView == null || !(convertView.getTag() instanceof BaseViewHolder)) {
            convertView = layoutInflater.inflate(getConvertViewId(), parent, false);
            holder = buildHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        // Unlike getItem, the position is not checked; ListView asks only for positions below
        // getCount().
        bindViewDatas(holder, listData.get(position), position);
        return convertView;
    }

    /**
     * Makes a click on view call onClick(view, t, position, holder). holder may be null.
     */
    public void setClickListener(View view, T t, int position, BaseViewHolder holder) {
        if (view == null) {
            return;
        }
        // A keyed tag, so the plain tag that holds the row's holder is left as it is.
        view.setTag(R.id.holder_adapter_click, new ClickData(t, position, holder));
        // One listener, this adapter, for every view; the item travels in the keyed tag.
        view.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View view) {
        Object tag = view.getTag(R.id.holder_adapter_click);
        // A view registered with setOnClickListener(this) but never bound has no data to report.
        if (tag instanceof ClickData) {
            ClickData data = (ClickData) tag;
            // Unchecked cast: the model was stored by setClickListener as a T.
            onClick(view, (T) data.model, data.position, data.holder);
        }
    }

    public abstract int getConvertViewId();

    public abstract BaseViewHolder buildHolder(View convertView);

    public abstract void bindViewDatas(BaseViewHolder holder, T t, int position);

    public abstract void onClick(View view, T t, int position, BaseViewHolder holder);

    public static class BaseViewHolder {
    }

    /**
     * What setClickListener stores on a view. The position is the one at binding time, so it holds
     * only until the list changes.
     */
    private static class ClickData {
        final Object model;
        final int position;
        final BaseViewHolder holder;

        ClickData(Object model, int position, BaseViewHolder holder) {
            this.model = model;
            this.position = position;
            this.holder = holder;
        }
    }
}
