/*
 * Inflates a recommendation grid item and gathers its child views into a holder stored as the root
 * view's tag. Code that binds the item can then fetch the views from the tag instead of searching
 * for them again.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.htc.R;

public class RecommendItemHolder {
	public ImageView complete;
	public ImageView cover;
	public ImageView album_edge;
	public ImageView ic_play;
	public TextView name;
	public TextView desc;
	public View content;

	
	public static View getView(Context c) {
		View view = View.inflate(c, R.layout.item_recommend_grid, null);
		RecommendItemHolder holder = findView(view);
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Any id missing from the view leaves that field null. The content field is the root view
	 * itself.
	 */
	public static RecommendItemHolder findView(View view){
		RecommendItemHolder cache = new RecommendItemHolder();
		cache.complete = (ImageView) view
				.findViewById(R.id.album_complete);
		cache.cover = (ImageView) view
				.findViewById(R.id.cover);
		cache.name = (TextView) view
				.findViewById(R.id.name);
		cache.desc = (TextView) view
				.findViewById(R.id.desc);
		cache.ic_play = (ImageView) view
				.findViewById(R.id.ic_play);
		cache.album_edge = (ImageView) view
				.findViewById(R.id.album_edge);
		cache.content = view;
		return cache;
	}
	
}
