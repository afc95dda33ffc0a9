/*
 * Keeps the rows in one list that addListData and clear change in place, notifying the view after
 * each change.
 */
package com.ximalaya.ting.android.framework.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a List; the subclass supplies getView.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> listData;

    public AbstractAdapter(Context context, List<T> listData) {
        this.context = context;
        // A null list becomes an empty one, so the other methods need no null checks.
        this.listData = listData != null ? listData : new ArrayList<T>();
    }

    public void addListData(List<T> list) {
        if (list != null) {
            listData.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        listData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < listData.size() ? listData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so a row's id moves when rows before it are added or removed.
        return position;
    }
}
