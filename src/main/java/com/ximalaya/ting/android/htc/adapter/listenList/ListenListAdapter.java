/*
 * Renders a listen list that mixes String section titles with Column entries. getItemViewType
 * marks Column objects as item rows and everything else as title rows, which getOtherView draws as
 * headers. bindViewData looks at the next row's type to find the end of each group, so a title
 * must come before the columns it heads. Each column's footnote icon depends on its content type.
 */
package com.ximalaya.ting.android.htc.adapter.listenList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.htc.tools.HTCViewUtil;
import com.ximalaya.ting.android.opensdk.model.column.Column;

import java.util.List;

/**
 * 听单列表适配器
 * 
 */
public class ListenListAdapter extends BaseAlbumAdapter {

	// item类型：标题
	private static final int VIEW_TYPE_TITLE = 0;
	// item类型：听单列表item
	private static final int VIEW_TYPE_ITEM = 1;

	public ListenListAdapter(Context context, List<Object> listData, BaseFragment fragment) {
		super(context, listData, fragment);
	}

	@Override
	public int getViewTypeCount() {
		// 两种类型：字符串一种类型、Column一种类型
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		if (object instanceof Column) {
			return VIEW_TYPE_ITEM;
		} else {
			return VIEW_TYPE_TITLE;
		}
	}

	@Override
	public View getOtherView(int position, View convertView, ViewGroup parent) {
		// A fresh header is inflated on every call and convertView is ignored; the more button is
		// always hidden.
		View header = layoutInflater.inflate(R.layout.view_list_header, parent, false);
		header.findViewById(R.id.btn_more).setVisibility(View.GONE);
		Object object = getItem(position);

		// Only String items set the title text; any other non-Column object keeps the layout's
		// text.
		if (object instanceof String) {
			((TextView) header.findViewById(R.id.title_tv)).setText((String) object);
		}

		// The top border separates a section from the one above, so only the first row hides it.
		if(position != 0){
			header.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
		}else{
			header.findViewById(R.id.border_top).setVisibility(View.GONE);
		}
		return header;
	}

	@Override
	protected void bindViewData(ViewHolder holder, Object object, int position) {
		// The cast relies on getItemViewType having returned VIEW_TYPE_ITEM. For the spacing call
		// below, a row ends its group when it is the final row or the next row is a title: in
		// [title, col, col, title, col], rows 2 and 4 end groups.
		Column model = (Column) object;

		// 首项与分组末项的间距
		HTCViewUtil.buildAlbumItemSpace(context, holder.root, position == 0,
				position + 1 == getCount() || getItemViewType(position + 1) == VIEW_TYPE_TITLE);

		ImageManager.from(context).displayImage(holder.cover, model.getCoverUrlSmall(), R.drawable.bg_cover);

		holder.title.setText(model.getColumnTitle() == null ? "" : model.getColumnTitle());
		holder.subtitle.setText(model.getColumnSubTitle());

		// info1 carries the column footnote, and info2 is hidden for columns.
		holder.info1.setVisibility(View.VISIBLE);
		holder.info2.setVisibility(View.GONE);
		holder.info1.setText(model.getColumnFootNote());
		holder.action.setVisibility(View.VISIBLE);

		// Content type 2 gets the album_collect_count drawable; any other value gets
		// finding_album_img.
		if (model.getColumnContentType() == 2) {
			holder.info1.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.album_collect_count), null,
					null, null);
		} else {
			holder.info1.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.finding_album_img), null,
					null, null);
		}
	}

}
