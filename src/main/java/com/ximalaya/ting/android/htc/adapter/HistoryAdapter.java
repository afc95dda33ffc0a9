/*
 * Shows play-history tracks in the base album list layout. Each row gives the album title, the
 * track title and, when known, how far the track was last played. Items that are not Tracks are
 * reported as title rows. The row's action button deletes that entry through HistoryManager, using
 * the row position.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

public class HistoryAdapter extends BaseAlbumAdapter {

	public HistoryAdapter(Context context, List<Object> listData,
			BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	public View getOtherView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	

	/**
	 * Any item that is not a Track is treated as a title row.
	 */
	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		if(obj instanceof Track){
			return VIEW_TYPE_ITEM;
		}else{
			return VIEW_TYPE_TITLE;
		}
	}

	@Override
	protected void bindViewData(ViewHolder holder, Object o, int position) {
		Track t = (Track) o;
		ImageManager.from(context).displayImage(
				holder.cover,
				t.getCoverUrlMiddle(),
				R.drawable.bg_cover);

		holder.title.setText(t.getAlbum() != null && t.getAlbum().getAlbumTitle() != null ? t
				.getAlbum().getAlbumTitle() : "");
		// The subtitle's right margin is reset on every bind, so a recycled row always gets the
		// default spacing.
		if(context!=null){
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
			lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.size_space_default);
			holder.subtitle.setLayoutParams(lp);
		}
	
		holder.subtitle.setText(TextUtils.isEmpty(t.getTrackTitle()) ? "" : t.getTrackTitle());
		holder.info2.setVisibility(View.GONE);
		holder.info1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// The stored progress is in milliseconds and is passed on in seconds. For example, 125000
		// ms becomes 125, and StringUtil formats it together with the track's duration. A value of
		// zero or less hides the progress line.
		if (t.getLastPlayedMills() > 0) {
			holder.info1.setText("上次播放至："
					+ StringUtil.toTimeForHistory(t.getLastPlayedMills() / 1000,
							t.getDuration()));
			holder.info1.setVisibility(View.VISIBLE);
		} else {
			holder.info1.setVisibility(View.GONE);
		}
		// The action button deletes this entry from the history.
		holder.action.setImageResource(R.drawable.btn_del_selector);
		holder.action.setVisibility(View.VISIBLE);
		setClickListener(holder.action, t, position, holder);
	}

	@Override
	public void onClick(View v, Object object, int position, BaseViewHolder holder) {
		// Rows follow the history list's order, so the row position is the history position.
		if (v.getId() == R.id.action_iv && object instanceof Track && OneClickHelper.getInstance().onClick(v)) {
			// Deletion happens only when OneClickHelper accepts the click.
			HistoryManager.getInstance(context).deleteSound(position);
		}
	}
}
