/*
 * Fills the rows of the downloaded-albums list, which mixes downloaded albums, catalog albums and
 * header entries, on top of BaseAlbumAdapter's holder and click wiring. getItemViewType sends both
 * album kinds to bindViewData and every other entry to getOtherView, which draws a "推荐下载" header.
 * A downloaded-album row asks the current Downloader for that album's tracks to show their count
 * and summed size, and gets a delete button. Tapping it opens a confirmation dialog, after which
 * doDeleteDownloadedAlbum removes the album from the Downloader, drops the row from the list and
 * has the hosting DownloadedFragment refresh its counts.
 */
package com.ximalaya.ting.android.htc.adapter.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.download.DownLoadedAlbum;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.BaseAlbumAdapter;
import com.ximalaya.ting.android.htc.fragment.download.DownloadedFragment;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * 已下载列表中 专辑列表页面 数据显示适配器类
 */
public class DownloadedAlbumAdapter extends BaseAlbumAdapter {
	
	
	
	/**
	 * @param context 上下文
	 * @param listData 数据集
	 * @param fragment 适配器对象使用的fragment
	 */
	public DownloadedAlbumAdapter(Context context, List<Object> listData,BaseFragment fragment) {
		super(context, listData,fragment);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return super.getView(position, convertView, parent);
	}
	
	
	/**
	 * 获取适配器中使用Item布局个数
	 */
	@Override
	public int getViewTypeCount() {
		// Android list views keep one recycle pool per view type, so this count must cover every
		// value getItemViewType can return.
		return 3;
	}
	
	@Override
	public void onClick(View view,final Object t,int position,HolderAdapter.BaseViewHolder holder){
		// OneClickHelper rejects rapid repeat taps, and a rejected tap returns before any dialog
		// is built.
		if(!OneClickHelper.getInstance().onClick(view)){
			return;
		}
		// Only downloaded albums can be deleted, because catalog Album rows clear the listener on
		// their action view.
		if(!(t instanceof DownLoadedAlbum)){
			return;
		}
		// The dialog needs a live activity, so a detached fragment or a finishing activity makes
		// the tap a no-op.
		if(this.mFragment==null||this.mFragment.getActivity()==null||this.mFragment.getActivity().isFinishing()){
			return;
		}
		new DialogBuilder(this.mFragment.getActivity()).setMessage(R.string.confirm_delete_all_track_in_album).setOkBtn(
				new DialogBuilder.DialogCallback() {
					@Override
					public void onExecute() {
						// t is final, so the callback deletes the entry that was tapped, however
						// long the dialog stays open.
						doDeleteDownloadedAlbum(t);
					}
				}).showConfirm();
	}
	
	private void doDeleteDownloadedAlbum(Object t){
		DownLoadedAlbum da = (DownLoadedAlbum)t;
		if(da.getAlbum()==null){
			return;
		}
		Downloader dl = Downloader.getCurrentInstance();
		if(dl==null){
			return;
		}
		// The Downloader removes the album by its id before the row leaves the adapter's list, so
		// the screen never shows a row the Downloader has already dropped.
		dl.removeDownLoadedAlbum(da.getAlbum().getAlbumId(), null);
		deleteListData(t);
		// This cast requires the adapter to be built with a DownloadedFragment, or it throws
		// ClassCastException.
		if(mFragment!=null){
			((DownloadedFragment)mFragment).updateloadByCount();	
		}
	}

	/**
	 * 获取Item的类型
	 */
	@Override
	public int getItemViewType(int position) {
		Object o = getItem(position);
		// Both album types share the album item layout, and anything else, such as a header entry,
		// is drawn as a title row.
		return (o instanceof DownLoadedAlbum || o instanceof Album) ? VIEW_TYPE_ITEM : VIEW_TYPE_TITLE;
	}
	
	/**
	 * 重载BaseAlbumAdapter中方法,实现此适配器中数据和布局层级间绑定关系
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void bindViewData(ViewHolder holder, Object o,int position) {
		if(o instanceof DownLoadedAlbum){
			DownLoadedAlbum da = (DownLoadedAlbum) o;
			SubordinatedAlbum t = null;
			if(da!=null){
				t = da.getAlbum();
			}
			ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);
			holder.title.setText(t == null ? "" : t.getAlbumTitle() == null ? "" : t.getAlbumTitle());
			holder.subtitle.setText(t.getAlbumTitle() == null ? "" : t.getAlbumTitle());
			holder.info1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_collect_count, 0, 0, 0);
			holder.info2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_file_size, 0, 0, 0);
			Downloader dl = Downloader.getCurrentInstance();
			if(dl!=null){
				// The count and size both come from the Downloader's track list for this album id,
				// so they describe only tracks already downloaded.
				List<Track>  soundList = dl.getDownloadedTrackListInAlbum(t.getAlbumId());
				holder.info1.setText(StringUtil.getFriendlyNumStr(soundList.size())+"集");
				holder.info2.setText(this.getFileSize(soundList)+"M");
			}
			holder.action.setImageResource(R.drawable.btn_del_selector);
			// The delete icon is bound to this entry and position, so onClick receives the
			// DownLoadedAlbum itself.
			setClickListener(holder.action, o,position,holder);
			holder.action.setVisibility(View.VISIBLE);
			holder.action.setClickable(true);
		}else if(o instanceof Album){
			Album t = (Album) o;
			ImageManager.from(context).displayImage(holder.cover, t.getCoverUrlMiddle(), R.drawable.bg_cover);
			holder.title.setText(t == null ? "" : t.getAlbumTitle() == null ? "" : t.getAlbumTitle());
			holder.subtitle.setText(t.getAlbumIntro() == null ? "" : t.getAlbumIntro());
			holder.info1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_item_playtimes_count, 0, 0, 0);
			holder.info2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_item_sounds_count, 0, 0, 0);
			holder.info1.setText(StringUtil.getFriendlyNumStr(t.getPlayCount()));
			holder.info2.setText(StringUtil.getFriendlyNumStr(t.getIncludeTrackCount())+"集");
			// The arrow is decorative here; its listener is removed and it is made unclickable, so
			// a view recycled from a downloaded-album row cannot trigger a delete.
			holder.action.setOnClickListener(null);
			holder.action.setImageResource(R.drawable.ic_arrow_right);
			holder.action.setVisibility(View.VISIBLE);
			holder.action.setClickable(false);
		}
	}
	
	/**
	 * Sums getDownloadSize over the tracks and formats the total with toMBFormatString; for
	 * example, sizes 3 and 5 give 8 before formatting, and a null list gives an empty string.
	 */
	private String getFileSize(List<Track> list){
		if(list==null){
			return "";
		}
		int count = list.size();
		long size = 0;
		
		for(int i=0;i!=count;i++){
			size = size + list.get(i).getDownloadSize();
		}
		return StringUtil.toMBFormatString(size);		
	}
	
	/**
	 * 返回非专辑类型Item的视图(推荐下载列表头)
	 */
	@Override
	public View getOtherView(int position, View convertView,ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_list_header, parent, false);
		}
		
		// The first header hides its top border so the list does not open with a divider, and
		// later headers show it to separate them from the rows above.
		if(position==0){
			convertView.findViewById(R.id.border_top).setVisibility(View.GONE);
		}else{
			convertView.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
		}
		// Headers in this list have no "more" button, so it is hidden even on recycled views.
		convertView.findViewById(R.id.btn_more).setVisibility(View.GONE);
		((TextView)convertView.findViewById(R.id.title_tv)).setText("推荐下载");
		return convertView;
	}

}
