/*
 * Turns a list of banners into swipeable image pages, one ImageView per banner, kept at the same
 * index in mFocusImageView as its banner in mFocusImages. buildPages creates the views, and it
 * must run again whenever the banner list changes, which notifyDataSetChanged does before telling
 * the pager. instantiateItem folds the pager position onto a view, loads the image and attaches a
 * click handler. The handler records a statistics event and then opens a screen chosen by the
 * banner's content type. In cycle mode the count is unbounded, so one view can be asked for at
 * several positions.
 */
package com.ximalaya.ting.android.htc.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.activity.WebActivityNew;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.fragment.album.AlbumListFragment;
import com.ximalaya.ting.android.htc.fragment.finding.FocusTrackListFragment;
import com.ximalaya.ting.android.htc.fragment.finding.ListenListDetailFragment;
import com.ximalaya.ting.android.htc.fragment.web.WebFragment;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.banner.Banner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FocusImageAdapter extends PagerAdapter {

	/**
	 * Values for mFrom that choose which statistics event a click reports; any other value,
	 * including the default -1, reports none.
	 */
	public static final int TYPE_DISCOVER = 0;
	public static final int TYPE_RANK = 1;
	/**
	 * Holds one view per banner, in the same order as mFocusImages; buildPages clears and refills
	 * it.
	 */
	private ArrayList<ImageView> mFocusImageView = new ArrayList<ImageView>();
	private List<Banner> mFocusImages;

	private Activity mActivity;
	private BaseFragment mFragment;
	private boolean isFindingFocusImage = false;
	/**
	 * Holds a placeholder per index; it is used only for positions below its length of six, and
	 * later banners fall back to the general placeholder.
	 */
	private int []localDrawableId = new int[]{R.drawable.focus_img_nonet,R.drawable.focus_img_nonet,R.drawable.focus_img_nonet,R.drawable.focus_img_nonet,R.drawable.focus_img_nonet,R.drawable.focus_img_nonet};
    private int mFrom = -1;
	/**
	 * When set and isOnlyOnePage is not, getCount is unbounded and instantiateItem wraps positions
	 * by the number of views.
	 */
	private boolean isCycleScroll = false;
	
	private boolean isOnlyOnePage = false;

	/**
	 * The banner list is held by reference. Later changes to it take effect only after
	 * notifyDataSetChanged rebuilds the views. The activity is read from the fragment once, here,
	 * and every view and click uses it.
	 */
	public FocusImageAdapter(BaseFragment fragment,
			List<Banner> list, int from) {
		mFocusImages = list;
		mFragment = fragment;
		mActivity = mFragment.getActivity();
		mFrom = from;
		buildPages();
	}
	

	/**
	 * Passes -1 as the source, so clicks report no statistics event.
	 */
	public FocusImageAdapter(BaseFragment fragment,
			List<Banner> list) {
		this(fragment, list, -1);
	}
	
	public void setCycleScrollFlag(boolean isCycleScroll){
		this.isCycleScroll = isCycleScroll;
	}
	
	public void setOnlyOnePageFlag(boolean isOnlyOnePage){
		this.isOnlyOnePage = isOnlyOnePage;
	}
	

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page's own view, which a rebuild may already have dropped from the list. In cycle
		// mode with few banners one view serves several positions: it belongs to the position
		// that placed it last, and is left alone when another one is let go.
		ImageView iv = (ImageView) object;
		if (isCycleScroll && !Integer.valueOf(position).equals(iv.getTag(R.id.focus_position))) {
			return;
		}
		// Detaches the drawable's callback before the image is dropped, so the drawable no longer
		// points back at this view.
		if (iv.getDrawable() != null) {
			iv.getDrawable().setCallback(null);
		}
		iv.setImageBitmap(null);
		iv.setTag(null);
		container.removeView(iv);
	}

	/**
	 * Integer.MAX_VALUE lets the pager scroll on in cycle mode without reaching an end;
	 * isOnlyOnePage or a non-cycling adapter reports the real number of views.
	 */
	@Override
	public int getCount() {
		if(!isOnlyOnePage&&isCycleScroll){
			return Integer.MAX_VALUE;
		}else{
			return mFocusImageView.size();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// In cycle mode the pager position is unbounded, so it is folded back onto a real view
		// index, e.g. position 13 with 5 views maps to view 3; the view notes the position it
		// now serves, for destroyItem.
		int page = position;
		// The size check keeps the modulo from dividing by zero when there are no banners.
		if(mFocusImageView.size()!=0&&isCycleScroll){
			position = position % mFocusImageView.size();
		}
		ImageView iv = mFocusImageView.get(position);
		iv.setTag(R.id.focus_position, page);
		final Banner model = mFocusImages.get(position);
		iv.setTag(R.id.default_in_src, true);
		iv.setContentDescription(model.getBannerShortTitle());
		// A banner whose URL is "local" shows a bundled drawable and loads nothing from the
		// network.
		if ("local".equals(model.getBannerUrl()) && position < localDrawableId.length) {
			iv.setImageResource(localDrawableId[position]);
		}else if(isFindingFocusImage && position < localDrawableId.length){
			ImageManager.from(mActivity).displayImage(iv, model.getBannerUrl(), localDrawableId[position]);
		} else {
			ImageManager.from(mActivity).displayImage(iv,
					model.getBannerUrl(), R.drawable.focus_img_nonet);
		}

		// The listener captures this position's banner, and each new instantiation replaces it.
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFrom >= 0 && mActivity != null && mActivity.getApplicationContext() != null) {
					if (mFrom == TYPE_DISCOVER) {
						ToolUtil.onEvent(mActivity, EventStatisticsIds.FIND_DEFAULT_FOCUS);
					} else if (mFrom == TYPE_RANK) {
						ToolUtil.onEvent(mActivity, EventStatisticsIds.FIND_RANKING_FOCUS);
					}
				}
				// Content type 2 opens an album, 3 plays a track, 4 opens a web activity, 6 and 7
				// open album and track lists, 8 and 10 open a web fragment, and 9 opens a listen
				// list. Other types, including 1 and 5, do nothing.
				switch (model.getBannerContentType()) {
				case 2:
					Bundle bundle = new Bundle();
					Album albumModel = new Album();
					albumModel.setId(model.getAlbumId());
					Gson gson = new Gson();
					// Only the id is set on the album, and the album travels to AlbumFragment as
					// JSON under the "album" key.
					bundle.putString("album", gson.toJson(albumModel));
					((MainActivity) mActivity).startFragment(
							AlbumFragment.class, bundle);
					break;
				case 3:
					PlayTools.goPlayByTrackId(mActivity, model.getTrackId());
					break;
				case 4:
					// An empty redirect URL opens nothing.
					if (!TextUtils.isEmpty(model.getBannerRedirectUrl())) {
						Intent intent = new Intent(mActivity,
								WebActivityNew.class);
						intent.putExtra(WebFragment.EXTRA_URL,
								model.getBannerRedirectUrl());
						intent.putExtra(WebFragment.SHOW_SHARE_BTN,
								model.isCanShare());
						intent.putExtra(WebFragment.IS_EXTERNAL_URL,
								model.getIsExternalUrl());
						mActivity.startActivity(intent);
					}
					break;
				case 6:
					((MainActivity) mActivity).startFragment(AlbumListFragment
							.newInstanceFocus(model.getBannerContentType(),
									model.getBannerId(), model.getBannerTitle()));
					break;
				case 7:
					((MainActivity) mActivity)
							.startFragment(FocusTrackListFragment.newInstance(
									model.getBannerContentType(),
									model.getBannerId(), model.getBannerTitle()));
					break;
				case 8:
					if (!TextUtils.isEmpty(model.getBannerRedirectUrl())) {
						Bundle b = new Bundle();
						b.putString(WebFragment.EXTRA_URL,
								model.getBannerRedirectUrl());
						b.putInt(WebFragment.WEB_VIEW_TYPE, model.getBannerContentType());
						((MainActivity) mActivity).startFragment(
								WebFragment.class, b);
					}
					break;
				case 9:
					Bundle listenListBundle = new Bundle();
					listenListBundle.putLong("id", model.getColumnId());
					listenListBundle.putString("title", model.getBannerTitle());
					// Column content type "album" maps to 1 and "track" to 2. Any other value
					// breaks out of the switch without opening a screen.
					if ("album".equals(model.getColumnContentType())) {
						listenListBundle.putInt("contentType", 1);
					} else if ("track".equals(model.getColumnContentType())) {
						listenListBundle.putInt("contentType", 2);
					} else {
						break;
					}
					((MainActivity) mActivity).startFragment(
							ListenListDetailFragment.class, listenListBundle);
					break;
				case 10:
					if (!TextUtils.isEmpty(model.getBannerRedirectUrl())) {
						goToWeb(model);
					}
					break;
				default:
					break;
				}

			}
		});
		// With few banners in cycle mode, the same view may still sit in the container from
		// another position, and addView rejects a child that already has a parent, so the view is
		// detached first.
		if (iv.getParent() != null && iv.getParent() instanceof ViewGroup) {
			((ViewGroup) iv.getParent()).removeView(iv);
		}
		container.addView(iv);
		return iv;
	}

	/**
	 * Opens the redirect URL in a WebFragment, as case 8 does. It skips this when the activity is
	 * finishing, and it posts the work to the UI thread.
	 */
	private void goToWeb(final Banner model) {
		if (!mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Bundle b = new Bundle();
					b.putString(WebFragment.EXTRA_URL,
							model.getBannerRedirectUrl());
					b.putInt(WebFragment.WEB_VIEW_TYPE, model.getBannerContentType());
					((MainActivity) mActivity).startFragment(WebFragment.class,
							b);
				}
			});
			
		}

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * POSITION_NONE makes the pager destroy and re-create every page after a data change, because
	 * buildPages replaces all the views.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * The views are rebuilt before the pager is told, so the getCount and instantiateItem calls
	 * that follow see the new banners.
	 */
	@Override
	public void notifyDataSetChanged() {
		buildPages();
		super.notifyDataSetChanged();
	}
	
	/**
	 * mFocusImages must not be null. Each view spans the screen width minus 20dp, with a height of
	 * 0.46875 times that width. For example, on a 1080px-wide screen at density 3, 20dp is 60px,
	 * so the width is 1020 and the height is 478.
	 */
	public void buildPages(){
		mFocusImageView.clear();
		for(Banner banner :  mFocusImages){
			ImageView imageView = new ImageView(mActivity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int width = BaseUtil.getScreenWidth(mActivity) - BaseUtil.dp2px(mActivity, 20);
			int height = (int) (width * 0.46875f);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
			imageView.setLayoutParams(lp);
			mFocusImageView.add(imageView);
		}
	}

	/**
	 * Empties the view list and clears each view's image and background. Until buildPages runs
	 * again, instantiateItem has no view to return.
	 */
	public void destory() {
		if (mFocusImageView != null && mFocusImageView.size() > 0) {
			Iterator<ImageView> iterator = mFocusImageView.iterator();
			while (iterator.hasNext()) {
				ImageView imgView = iterator.next();
				iterator.remove();
				imgView.setImageDrawable(null);
				imgView.setBackgroundDrawable(null);
			}
		}
	}
	
	
	/**
	 * 过滤掉类型为1和5的焦点图
	 */
	public static List<Banner> filterUserImages(List<Banner> focusImages) {
		// A null input yields an empty list. The result is always a new list, and the input is
		// left unchanged.
		List<Banner> filtered = new ArrayList<Banner>();
		if (focusImages != null) {
			for (Banner bannerModel : focusImages) {
				if (bannerModel.getBannerContentType() != 1 && bannerModel.getBannerContentType() != 5) {
					filtered.add(bannerModel);
				}
			}
		}
		return filtered;
	}

}
