/*
 * Binds Album objects into the shared album row from BaseAlbumAdapter: cover, title, play count,
 * track count and a collect button. bindViewData casts each bound object to Album, and
 * getOtherView builds no other kind of row. The collect icon reflects whether AlbumCollectManager
 * already holds the album, and clicks on it go through the base class's setClickListener.
 */
package com.ximalaya.ting.android.htc.adapter.listenList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

/**
 * 听单专辑列表适配器
 * 
 */
public class ListenAlbumAdaper extends BaseAlbumAdapter {

	public ListenAlbumAdaper(Context context, List<Object> listData, BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	public View getOtherView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	protected void bindViewData(ViewHolder holder, Object object, int position) {
		Album model = (Album) object;

		ImageManager.from(context).displayImage(holder.cover, model.getCoverUrlLarge(), R.drawable.bg_cover);

		holder.title.setText((model != null && model.getAlbumTitle() != null) ? model.getAlbumTitle() : "");
		// The subtitle shows the album title again; a null title becomes empty text.
		holder.subtitle.setText((model.getAlbumTitle() == null) ? "" : model.getAlbumTitle());

		holder.info1.setVisibility(View.VISIBLE);
		holder.info1.setText(StringUtil.getFriendlyNumStr(model.getPlayCount()));
		holder.info2.setVisibility(View.VISIBLE);
		// Track count gets the 集 suffix, so 12 tracks show as "12集".
		holder.info2.setText(model.getIncludeTrackCount() + "集");
		holder.action.setVisibility(View.VISIBLE);
		// A null lookup result means the album is not collected, giving btn_collect; any stored
		// album gives btn_collected.
		holder.action.setImageResource(AlbumCollectManager.getInstance(context).getAlbum(model.getId()) == null ? R.drawable.btn_collect : R.drawable.btn_collected);
		// Hands the action button to the base class so its click carries this album, position and
		// holder.
		setClickListener(holder.action, model, position, holder);
	}

}
