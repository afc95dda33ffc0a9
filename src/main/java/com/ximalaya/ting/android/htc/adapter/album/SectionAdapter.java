/*
 * Builds one label per page of tracks from a total count and a page size, and shows them as
 * fixed-size centred TextViews with the selected one highlighted. reset rebuilds the labels and
 * selectItemAt moves the highlight. Both call notifyDataSetChanged so the list redraws.
 */
package com.ximalaya.ting.android.htc.adapter.album;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.util.BaseUtil;

import java.util.ArrayList;

// 选集
public class SectionAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * mSelectedItem starts at 0, so the first range is highlighted until selectItemAt is called.
     */
    private int mPageSize, mTotalCount, mSelectedItem;
    private ArrayList<String> mData;

    public SectionAdapter(Context context, int total, int pageSize) {
        mContext = context;
        initData(total, pageSize);
    }

    /**
     * The page count rounds up, so a partial last page gets its own label. For example, total 45
     * and pageSize 20 give 3 pages labelled 1~20, 21~40 and 41~45, with the upper bound capped at
     * total.
     */
    private void initData(int total, int pageSize) {
        mTotalCount = total;
        mPageSize = pageSize;
        if (mPageSize <= 0) {
        }
        int count = 0;
        if (mTotalCount % mPageSize != 0) {
            count = mTotalCount / mPageSize + 1;
        } else {
            count = mTotalCount / mPageSize;
        }
        if (count > 0) {
            mData = new ArrayList<String>(count);
            for (int i = 0; i < count; i++) {
                mData.add(String.valueOf(mPageSize * i + 1) + "~" + String.valueOf(mPageSize * i + pageSize > total ? total : mPageSize * i
                        + pageSize));
            }
        }
    }

    public void reset(int total, int pageSize) {
        initData(total, pageSize);
        notifyDataSetChanged();
    }

    public void selectItemAt(int position) {
        mSelectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = null;
        // A new TextView is made only when there is no recycled view. A recycled view is
        // recoloured for both states because it may have shown the selected item before.
        if (convertView == null) {
            textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(BaseUtil.dp2px(mContext, 70),
                    BaseUtil.dp2px(mContext, 28));
            textView.setLayoutParams(params);
        } else {
            textView = (TextView) convertView;
        }
        if (position == mSelectedItem) {
            textView.setTextColor(Color.parseColor("#ffffff"));
            textView.setBackgroundColor(Color.parseColor("#f86442"));
        } else {
            textView.setTextColor(Color.parseColor("#707788"));
            textView.setBackgroundColor(Color.parseColor("#f5f8fa"));
        }
        textView.setText(mData.get(position));
        return textView;
    }
}
