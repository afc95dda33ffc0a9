/*
 * Renders search suggestions. Each item is either an album suggestion with a cover, highlighted
 * title and category, or a plain keyword suggestion with highlighted text. getView picks the row
 * kind by item type, and each kind reuses a recycled view only when its tag holds a model of the
 * same type. Both kinds turn em markers in the text into colored font tags, render them through
 * Html.fromHtml, and hide the bottom border on the last row.
 */
package com.ximalaya.ting.android.htc.adapter.search;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.AbstractAdapter;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.model.word.AlbumResult;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;

import java.util.List;

public class SuggestWordAdapter extends AbstractAdapter<Object> {

    public SuggestWordAdapter(Context context, List<Object> listData) {
        super(context, listData);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any item that is not an AlbumResult is cast to QueryResult, so the list must hold only
        // these two types.
        Object o = this.listData.get(position);
        if(o instanceof AlbumResult){
            AlbumResult model = (AlbumResult) o;
            return getAlbumView(position, model, convertView, parent);
        }else{
            QueryResult model = (QueryResult) o;
            return  getSimpleView(position, model, convertView, parent);
        }

    }

    private View getAlbumView(int position, AlbumResult model, View convertView, ViewGroup parent){
        // The tag marks the row kind. It is set to the first model bound when the view is inflated
        // and is not updated on reuse, so only its type matters.
        if(convertView == null || !(convertView.getTag() instanceof AlbumResult)){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_suggest, parent, false);
            convertView.setTag(model);
        }
        // The border is hidden only on the last row, and shown on every other row because a
        // recycled view may have had it hidden.
        if(position + 1 == getCount()){
            convertView.findViewById(R.id.border).setVisibility(View.GONE);
        }else{
            convertView.findViewById(R.id.border).setVisibility(View.VISIBLE);
        }
        ImageView cover = (ImageView) convertView.findViewById(R.id.cover);
        ImageManager.from(context).displayImage(cover,model.getCoverUrlSmall(),R.drawable.bg_cover);
        TextView  title = (TextView) convertView.findViewById(R.id.title);
        title.setText(Html.fromHtml(highlight(model.getHightlightAlbumTitle())));

        TextView  category = (TextView) convertView.findViewById(R.id.category);
        category.setText(model.getCategoryName() == null ? "" : model.getCategoryName());
        return convertView;
    }

    private String highlight(String source){
       // The non-greedy match wraps each em pair on its own, so "<em>ab</em>c<em>d</em>" becomes
       // two font spans with "c" left plain. source must not be null, since replaceAll is called
       // on it.
       return source.replaceAll("<em>(.*?)</em>","<font color=\"#FC5726\">$1</font>");
    }

    private View getSimpleView(int position, QueryResult model, View convertView, ViewGroup parent){
        // Uses the same reuse rule as album rows, keyed on QueryResult. A keyword row uses the
        // text-only layout.
        if(convertView == null || !(convertView.getTag() instanceof QueryResult)){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_suggest_text, parent, false);
            convertView.setTag(model);
        }
        if(position + 1 == getCount()){
            convertView.findViewById(R.id.border).setVisibility(View.GONE);
        }else{
            convertView.findViewById(R.id.border).setVisibility(View.VISIBLE);
        }
        TextView  title = (TextView) convertView.findViewById(R.id.text);
        title.setText(Html.fromHtml(highlight(model.getHighlightKeyword())));
        return convertView;
    }



}
