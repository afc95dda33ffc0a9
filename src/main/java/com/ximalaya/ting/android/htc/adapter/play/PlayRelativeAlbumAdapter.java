/*
 * Shows related albums in the player, using String section titles and Album rows in white text on
 * a transparent style. getOtherView reuses convertView for title rows and styles their divider.
 * bindViewData recolors the shared album row and sets the collect icon from AlbumCollectManager.
 * setCollectStatus logs an event, then updates the icon and shows a toast after each collect
 * toggle.
 */
package com.ximalaya.ting.android.htc.adapter.play;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.List;

/**
 * 相关专辑（播放器）
 * 
 */
public class PlayRelativeAlbumAdapter extends BaseAlbumAdapter {

	public PlayRelativeAlbumAdapter(Context context, List<Object> listData, BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, title and album; the inherited getItemViewType decides which one each
		// position gets.
		return 2;
	}

	@Override
	public View getOtherView(int position, View convertView, ViewGroup parent) {
		// 复用布局
		if (convertView == null) {
			// Inflation happens only when no view is recycled, so the transparent background set
			// here is kept by reused headers.
			convertView = LayoutInflater.from(context).inflate(R.layout.view_list_header, parent, false);
			// 透明背景色
			convertView.setBackgroundResource(R.color.transparent);
		}

		// 上方分割线：首项隐藏
		View border = convertView.findViewById(R.id.border_top);
		// Border state is set on every call, because a recycled header may come from either the
		// first position or a later one.
		if (position == 0) {
			border.setVisibility(View.GONE);
		} else {
			border.setVisibility(View.VISIBLE);
			// The divider becomes 1px tall with a 10dp left inset; if lp is null, only its
			// visibility and color change.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) border.getLayoutParams();
			if (lp != null) {
				lp.height = 1;
				lp.leftMargin = BaseUtil.dp2px(context, 10);
				border.setLayoutParams(lp);
			}
			border.setBackgroundColor(Color.parseColor("#19ffffff"));
		}

		// 隐藏更多按钮
		convertView.findViewById(R.id.btn_more).setVisibility(View.GONE);
		TextView title = (TextView) convertView.findViewById(R.id.title_tv);
		// The cast requires title rows to hold Strings; any other object would throw
		// ClassCastException.
		title.setText((String) getItem(position));
		title.setTextColor(Color.parseColor("#ffffff"));
		// Clears any compound drawables the layout puts on the title.
		title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		return convertView;
	}

	@Override
	protected void bindViewData(ViewHolder holder, Object object, int position) {
		Album t = (Album) object;

		// Registers the collect button so the base class dispatches its click with this album.
		setClickListener(holder.action, t, position, holder);

		// Colors and background are applied on every bind because this player list restyles the
		// shared album row layout.
		holder.border.setBackgroundColor(Color.parseColor("#19ffffff"));

		holder.root.setBackgroundResource(R.drawable.bg_item_seletor_transparent);
		holder.title.setTextColor(Color.parseColor("#ffffff"));
		holder.info1.setTextColor(Color.parseColor("#80ffffff"));
		holder.info2.setTextColor(Color.parseColor("#80ffffff"));
		holder.subtitle.setTextColor(Color.parseColor("#80ffffff"));

		holder.title.setText(t.getAlbumTitle() == null ? "" : t.getAlbumTitle());

		// 封面字段为中图地址！！！
		ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);

		holder.info1.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
		// Track count uses getFriendlyNumStr plus the 集 suffix, unlike the raw count used in the
		// listen list.
		holder.info2.setText(StringUtil.getFriendlyNumStr(t.getIncludeTrackCount()) + "集");
		holder.subtitle.setText(t.getAlbumIntro() == null ? "" : t.getAlbumIntro());

		// A null lookup means the album is not collected, giving the plain player collect icon.
		if (AlbumCollectManager.getInstance(context).getAlbum(t.getId()) == null) {
			holder.action.setImageResource(R.drawable.btn_collect_player);
		} else {
			holder.action.setImageResource(R.drawable.btn_collected_player);
		}
		holder.action.setVisibility(View.VISIBLE);
	}

	@Override
	public void setCollectStatus(View v, boolean isCollectSuccess) {
		// The statistics event is logged on every call, for both collecting and uncollecting.
		ToolUtil.onEvent(context, EventStatisticsIds.PLAYER_ALBUM_COLLECT);
		// true gives the collected icon and the 收藏成功 toast; false gives the plain icon and 已取消收藏.
		if (isCollectSuccess) {
			((ImageView) v).setImageResource(R.drawable.btn_collected_player);
			mFragment.showToastShort("收藏成功");
		} 
		else {
			((ImageView) v).setImageResource(R.drawable.btn_collect_player);
			mFragment.showToastShort("已取消收藏");
		}
	}
}
