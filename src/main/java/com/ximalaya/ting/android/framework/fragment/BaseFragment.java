/*
 * Base for fragments that wraps the subclass layout with optional loading, network-error and
 * no-content views. onCreateView builds the root as a SlideView in slide mode, as a RelativeLayout
 * when any state view exists, or as the bare layout otherwise. onActivityCreated binds XDCS data
 * from the arguments to the content view, then runs initUi and loadData. Subclasses report results
 * through onPageLoadingCompleted, which switches which state view is visible and calls the
 * loadDataOk or loadDataError hook. It also tracks ImageViews so their images can be dropped and
 * reloaded, and it handles the child back stack on back press.
 */
package com.ximalaya.ting.android.framework.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.manager.XDCSCollectUtil;
import com.ximalaya.ting.android.framework.util.FragmentUtil;
import com.ximalaya.ting.android.framework.util.ViewUtil;
import com.ximalaya.ting.android.framework.view.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有的fragment都要继承自此类
 * 
 */

public abstract class BaseFragment extends Fragment {

	/**
	 * Set only by the two-argument constructor; onCreateView reads it to decide whether the root
	 * is a SlideView.
	 */
	private boolean mCanSlided = false;

	/** 包含加载，内容为空，网络错误的视图view **/
	private View mLoadingView;
	private View mNetworkErrorView;
	private View mNoContentView;

	/** 当前声明周期内，处理过的imageview，用于清理 **/
	private List<ImageView> mImageViewList = new ArrayList<ImageView>();

	/**
	 * Holds the root returned by onCreateView: the SlideView, the RelativeLayout wrapper, or the
	 * inflated layout itself. findViewById searches from here.
	 */
	public View mContainerView;
	/** 标记是否将mContainerView添加到了其他view里面 */
	public boolean isViewContained = false;
	/**
	 * Assigned in onAttach; getWindow and the toast helpers depend on it.
	 */
	protected Activity mActivity;
	/*标记下面有行的播放控件*/
	private boolean underThisHasPlayFragment = false;

	/** 标记onActivityCreated时候，是否执行loadData **/
	private boolean mShallLoadDataInit = true;
	// 是否支持网络错误点击重试
	private boolean isNetworkErrorViewClickable = true;

	/**
	 * Non-null only in slide mode after onCreateView; setOnFinishListener, setSlideAble and
	 * setOnSlideListener do nothing useful without it.
	 */
	private SlideView mSlideView;
	private SlideView.IOnFinishListener mOnFinishListener;
	
	/**标记是否add成功*/
    private boolean isAdd = false;

	/**
	 * Taken from the application, so it is available before the fragment is attached.
	 */
	protected Context mContext = BaseApplication.getMyApplicationContext();
	public BaseFragment() {

	}

	public BaseFragment(boolean canSlided, SlideView.IOnFinishListener onFinishListener) {
		this.mCanSlided = canSlided;
		this.mOnFinishListener = onFinishListener;
	}

	@Override
	public void onResume() {
		if(!isAdded()) return;
		super.onResume();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden){  
		super.onHiddenChanged(hidden);  
		// Hiding and showing do not run the pause and resume callbacks, so they are called by hand
		// here and mirrored through FragmentUtil.
		if(hidden){  
	        //相当于Fragment的onPause  
			onPause();
			FragmentUtil.pauseOrResumeFragment(this, true);
		}  
		else {  
	        //相当于Fragment的onResume  
			onResume(); 
			FragmentUtil.pauseOrResumeFragment(this, false);
		}  
	}   
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public void setOnSlideListener(SlideView.SlideListener l) {
		if (mSlideView != null) {
			mSlideView.setOnSlideListener(l);
		}
	}

	/**
	 * 子类需要继承这个方法，当做创建view时候的index，不要再容器里调用layout<Br/>
	 * 例如：return R.layout.main_tab_home<Br/>
	 */
	public abstract int getContainerLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup.LayoutParams vgLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		if (mCanSlided) {
			mSlideView = new SlideView(getActivity());
			// With attachToRoot true, inflate returns the SlideView itself, which is why the cast
			// on the next lines works.
			mContainerView = inflater.inflate(getContainerLayoutId(),
					mSlideView, true);
			mLoadingView = getLoadingView();
			mNetworkErrorView = getNetworkErrorView();
			mNoContentView = getNoContentView();
			SlideView parentContainer = (SlideView) mContainerView;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// All state views share centered params and are added after the content, so they sit
			// on top of it.
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (mLoadingView != null) {
				parentContainer.addView(mLoadingView, lp);
			}
			if (mNetworkErrorView != null) {
				parentContainer.addView(mNetworkErrorView, lp);
				// 默认不显示
				mNetworkErrorView.setVisibility(View.GONE);
			}
			if (mNoContentView != null) {
				parentContainer.addView(mNoContentView, lp);
				// 默认不显示
				mNoContentView.setVisibility(View.GONE);
			}
			mSlideView.setOnFinishListener(mOnFinishListener);
			isViewContained = true;
		} else {
			mLoadingView = getLoadingView();
			mNetworkErrorView = getNetworkErrorView();
			mNoContentView = getNoContentView();
			// When no state view exists, the layout is inflated without a wrapper and returned
			// early. This skips the match-parent params and the click-through guard below.
			if (mLoadingView == null && mNetworkErrorView == null
					&& mNoContentView == null) {
				// 都为空
				isViewContained = false;
				mContainerView = inflater.inflate(getContainerLayoutId(),
						container, false);
				return mContainerView;

			}

			RelativeLayout parentContainer = new RelativeLayout(getActivity());

			mContainerView = inflater.inflate(getContainerLayoutId(),
					parentContainer, true);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			if (mLoadingView != null) {
				parentContainer.addView(mLoadingView, lp);
			}
			if (mNetworkErrorView != null) {
				parentContainer.addView(mNetworkErrorView, lp);
				// 默认不显示
				mNetworkErrorView.setVisibility(View.GONE);
			}
			if (mNoContentView != null) {
				parentContainer.addView(mNoContentView, lp);
				// 默认不显示
				mNoContentView.setVisibility(View.GONE);
			}
			isViewContained = true;
		}

		mContainerView.setLayoutParams(vgLp);
		mContainerView.setClickable(true);// 防止点击穿透
		return mContainerView;
	}

	/**
	 * The listener is stored only when a SlideView exists. Calls made before onCreateView, or in
	 * non-slide mode, are dropped.
	 */
	public void setOnFinishListener(final SlideView.IOnFinishListener l) {
		if (mSlideView != null) {
			this.mOnFinishListener = l;
			mSlideView.setOnFinishListener(mOnFinishListener);
		}
	}

	/**
	 * 子类需要继承此方法，返回加载数据的view
	 * 
	 * @return null代表没有
	 */
	protected abstract View getLoadingView();

	/**
	 * 子类需要继承此方法，返回网络错误的view
	 * 
	 * @return null代表没有
	 */
	protected abstract View getNetworkErrorView();

	/**
	 * 子类需要继承此方法，返回没有内容的view
	 * 
	 * @return null代表没有
	 */
	protected abstract View getNoContentView();

	/**
	 * 加载数据成功情况下，回调此方法，子类可以覆盖此方法
	 */
	protected void loadDataOk() {

	}

	/**
	 * 加载数据失败的情况下，回调此方法，子类可以覆盖此方法
	 */
	protected void loadDataError() {

	}

	public enum LoadCompleteType {
		OK, NETWOEKERROR, NOCONTENT, LOADING
	}

	public void onPageLoadingCompleted(LoadCompleteType loadCompleteType) {
		// Each case shows at most one state view and hides the rest; null views are skipped.
		// LOADING calls no hook.
		switch (loadCompleteType) {
		case OK:
			loadingOkProcess();
			break;
		case NETWOEKERROR:
			loadingErrorProcess();
			break;
		case NOCONTENT:
			loadingNoContentProcess();
			break;
		case LOADING:
			loadingProcess();
		    break;
		}
	}

	private void loadingOkProcess() {
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setVisibility(View.GONE);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mNoContentView != null) {
			mNoContentView.setVisibility(View.GONE);
		}
		loadDataOk();
	}

	private void loadingErrorProcess() {
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setVisibility(View.VISIBLE);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mNoContentView != null) {
			mNoContentView.setVisibility(View.GONE);
		}
		loadDataError();
	}

	private void loadingNoContentProcess() {
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setVisibility(View.GONE);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}
		if (mNoContentView != null) {
			mNoContentView.setVisibility(View.VISIBLE);
		}
		// No content is reported through the same failure hook as a network error.
		loadDataError();
	}

	private void loadingProcess() {
		if (mNetworkErrorView != null) {
			mNetworkErrorView.setVisibility(View.GONE);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
		}
		if (mNoContentView != null) {
			mNoContentView.setVisibility(View.GONE);
		}
	}

	/**
	 * 这个fragment的下面是否含有play_fragment
	 */
	public boolean getUnderThisHasPlayFragment() {
		return underThisHasPlayFragment;
	}

	public void setUnderThisHasPlayFragment(boolean is) {
		this.underThisHasPlayFragment = is;
	}

	

	/**
	 * 设置onActivityCreated的时候是否loadData
	 * 
	 * @param shallLoad
	 *            true载入，false不载入
	 */
	public void setShallLoadDataInit(boolean shallLoad) {
		this.mShallLoadDataInit = shallLoad;
	}

	/**
	 * 获取包含了加载，内容为空，网络错误的视图view
	 */
	public View getContainerView() {
		// Picks ViewUtil's grandchild lookup when onCreateView built a wrapper and its child
		// lookup otherwise, matching the extra level of nesting.
		return isViewContained ? ViewUtil.getGrandChildView(getView())
				: ViewUtil.getChildView(getView());
	}


	protected abstract void initUi(Bundle savedInstanceState);

	protected abstract void loadData();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are bound to the content view at the depth that matches how onCreateView
		// nested it; nothing is bound without arguments.
		if (getArguments() != null && !isViewContained) {
			XDCSCollectUtil.bindXDCSDataToView(getArguments().getString(
					XDCSCollectUtil.XDCS_DATA_BUNDLE), ViewUtil
					.getChildView(getView()));
		}
		if (getArguments() != null && isViewContained) {
			XDCSCollectUtil.bindXDCSDataToView(getArguments().getString(
					XDCSCollectUtil.XDCS_DATA_BUNDLE), ViewUtil
					.getGrandChildView(getView()));
		}

		// initUi runs before loadData, so views exist by the time loading starts.
		initUi(savedInstanceState);

		if (mShallLoadDataInit) {
			loadData();
		}

		// Tapping the error view switches to the loading state and reloads. The clickable flag is
		// read only here, so changing it later does not remove a listener that is already set.
		if (isNetworkErrorViewClickable && mNetworkErrorView != null) {
			mNetworkErrorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPageLoadingCompleted(LoadCompleteType.LOADING);
					loadData();
				}
			});
		}

	}

	public void setNetworkErrorViewClickable(boolean isClick) {
		isNetworkErrorViewClickable = isClick;
	}

	public Window getWindow() {
		// Uses mActivity, which is null until onAttach.
		return mActivity.getWindow();
	}

	public void setSlideAble(boolean canSlide) {
		// In non-slide mode this only shows a toast.
		if (mSlideView == null) {
			showToastLong("该fragment不支持滑动，设置无效，请使用另外一个构造函数初始化fragment!");
		} else {
			mSlideView.setSlide(canSlide);
		}

	}

	/**
	 * 缓存一个下载的图片对应的ImageView，为了之后可以进行回收
	 * 
	 * @param imgview
	 * @param url
	 * @param defaultDrawableId
	 */
	public void addImageViewInRecycleList(ImageView imgview, String url,
			int defaultDrawableId) {
		// A view already in the list is not added again, but its URL and default drawable tags are
		// still replaced; restoreImageViewBitmap reads these tags.
		if (!mImageViewList.contains(imgview))
			mImageViewList.add(imgview);
		imgview.setTag(R.id.tag_first, url);
		imgview.setTag(R.id.tag_second, defaultDrawableId);
	}

	/**
	 * 恢复缓存的ImageView的图片
	 */
	public void restoreImageViewBitmap() {
		for (ImageView img : mImageViewList) {
			String url = (String) img.getTag(R.id.tag_first);
			// Both tags are set for every listed view, because addImageViewInRecycleList is the
			// only place that fills the list.
			int drawableId = (Integer) img.getTag(R.id.tag_second);
			ImageManager.from(getActivity()).displayImage(img, url, drawableId);
		}
	}

	/**
	 * 图片回收，去除背景和前景层的图片，但是并没有回收缓存的bitmap
	 */
	public void recycleImageViewBitmap() {
		// Only the drawables are cleared; the list is kept so restoreImageViewBitmap can reload
		// them.
		for (ImageView img : mImageViewList) {
			img.setBackgroundDrawable(null);

			img.setImageDrawable(null);
		}
	}

	public View findViewById(int id) {
		View view;
		// Before onCreateView has run, the lookup falls back to the activity's whole view tree.
		if (mContainerView != null) {
			view = mContainerView.findViewById(id);
		} else {
			view = getActivity().findViewById(id);
		}
		return view;
	}

	protected Intent intent(Class<?> clz) {
		Intent intent = new Intent(getActivity(), clz);
		// Records the caller's class name, and the flag brings an existing instance of the target
		// to the front instead of starting another.
		intent.putExtra("from_activity", getActivity().getComponentName().getClassName());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 已存在的activity移到前台
		return intent;
	}
	
	public void startActivityClass(Class<?> clz){
		Intent intent=intent(clz);
		startActivity(intent);
	}
	
	public void showToastShort(String text) {
		// Null or empty text, or a fragment not attached, shows nothing.
		if(!TextUtils.isEmpty(text) && mActivity!=null)
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT)
					.show();
	}
	
	public void showToastLong(String text) {
		if(!TextUtils.isEmpty(text) && mActivity!=null)
			Toast.makeText(mActivity, text, Toast.LENGTH_LONG)
					.show();
	}
	
	public void showToastShort(int textId) {
		// Resource ids of zero or less are ignored.
		if(textId > 0 && mActivity!=null)
		Toast.makeText(mActivity, textId, Toast.LENGTH_SHORT)
				.show();
	}
	public void showToastLong(int textId) {
		if(textId > 0 && mActivity!=null)
			Toast.makeText(mActivity, textId, Toast.LENGTH_LONG)
					.show();
	}
	
	/**
	 * fragment会随着网络请求的回调而更新ui，但是点的太快可能fragment已经不在了，所以先判断是否还存在
	 */
	public boolean canUpdateUi(){
		return isAdded() && !isRemoving() && !isDetached();
	}
	  //处理fragment里有fragmentmanager被回退了的问题
	  public boolean onBackPressed(){
		  boolean handleSelf = false;
		  // Pops only when more than one child entry exists, removing just the top one. For
		  // example, 3 entries leave 2 and return true, while 1 entry returns false.
		  if(getChildFragmentManager().getBackStackEntryCount() > 1){
			  getChildFragmentManager().popBackStack(getChildFragmentManager().getBackStackEntryAt(getChildFragmentManager().getBackStackEntryCount()-1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			  handleSelf = true;
		  }
		  return handleSelf;
	  }
	  @Override 
	  public void onDestroyView() { 
	      super.onDestroyView(); 
	      // Drops the listeners set on these views and forgets the tracked ImageViews, so a later
	      // restoreImageViewBitmap reloads nothing until views are registered again.
	      if (mSlideView != null) {
	    	  mSlideView.setOnFinishListener(null);
		  }
	      if(mNetworkErrorView!=null)
	      {
	    	  mNetworkErrorView.setOnClickListener(null);
	      }
	      if(mNoContentView!=null)
	      {
	    	  mNoContentView.setOnClickListener(null);
	      }
	      mImageViewList.clear();
	    
	  }
	public SlideView getSlideView() {
		return mSlideView;
	}
	public void setIsAdd(boolean isAdd) {
		this.isAdd = isAdd;
	}
	
	public boolean isAddFix(){
	    // Counts as added as soon as setIsAdd(true) is called, even before isAdded() turns true.
	    return isAdd || isAdded();
	}

	public View getCreateNoContentView() {
        // Null before onCreateView or when the subclass supplies no no-content view.
        return mNoContentView;
    }
}
