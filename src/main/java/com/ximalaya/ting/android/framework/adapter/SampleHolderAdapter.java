/*
 * HolderAdapter over a list of strings. Each row uses the platform's activity_list_item layout,
 * and its holder caches the text1 TextView. Binding sets the string as the text and registers the
 * row's click handler, which does nothing here.
 */
package com.ximalaya.ting.android.framework.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class SampleHolderAdapter extends HolderAdapter<String> {

    public SampleHolderAdapter(Context context, List<String> dataList ){
        super(context,dataList);
    }

    @Override
    public int getConvertViewId() {
        return android.R.layout.activity_list_item;
    }

    @Override
    public BaseViewHolder buildHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        // The lookup runs once per inflated view, and bindViewDatas reuses the cached TextView.
        holder.tv = (TextView) convertView.findViewById(android.R.id.text1);

        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder holder, String model, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        setClickListener(viewHolder.tv, model, position, viewHolder);
        viewHolder.tv.setText(model);
    }

    @Override
    public void onClick(View v, String model, int position,BaseViewHolder holder) {

    }

    private static class ViewHolder extends BaseViewHolder {
        TextView tv;
    }
}
