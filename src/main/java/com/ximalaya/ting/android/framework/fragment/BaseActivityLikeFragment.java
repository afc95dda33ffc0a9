/*
 * Lets a fragment behave like a standalone screen. When its activity is created it records the
 * creation time and installs a finish listener, so that sliding the fragment away calls finish().
 * finish() removes the fragment through the host activity on the UI thread. doAfterAnimation holds
 * a callback until 400 ms after that recorded time, so UI updates start once the entry animation
 * is over.
 */
package com.ximalaya.ting.android.framework.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ximalaya.ting.android.framework.activity.BaseFragmentActivity;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.opensdk.util.Logger;

/**
 * 当做activity的fragment都可以继承自
 * 
 */
public abstract class BaseActivityLikeFragment extends BaseFragment {
	//创建是的时间
	public long createTime = 0;
	//显示动画的时间
	private final int totalTime = 400;
	public BaseActivityLikeFragment() {
		
	}
	public BaseActivityLikeFragment(boolean canSiled,final SlideView.IOnFinishListener onFinishListener) {
		super(canSiled, onFinishListener);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before super.onActivityCreated, which runs initUi and loadData, so a
		// doAfterAnimation call made from them measures from this moment.
		createTime = System.currentTimeMillis();
		super.onActivityCreated(savedInstanceState);
		// Replaces any constructor listener, but BaseFragment keeps it only when a SlideView was
		// built, meaning the slide-capable constructor was used.
		setOnFinishListener(new SlideView.IOnFinishListener() {

			@Override
			public boolean onFinish() {
				finish();
				return true;
			}
			
		});
		
	}
	public void finish(){
		if(isAdded() && getActivity()!=null){
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Removal happens only when the host's class name contains "MainActivity";
					// under any other host finish() does nothing.
					if(getActivity()!=null && getActivity().getClass().getName().contains("MainActivity"))
						((BaseFragmentActivity)getActivity()).removeFramentFromManageFragment(BaseActivityLikeFragment.this);
				}
			};
			// Runs inline on the main thread; otherwise it is handed to the activity's UI thread.
			if(Looper.myLooper() == Looper.getMainLooper()){
				task.run();
			}else if(getActivity()!=null){
				getActivity().runOnUiThread(task);
			}
			
		}
	}
	
	public long getAnimationLeftTime(){
	    // Example: created at 1000 ms and checked at 1250 ms gives 400 + 1000 - 1250 = 150 ms
	    // left; the result turns negative once 400 ms have passed.
	    return totalTime + createTime - System.currentTimeMillis();
	}
	protected void finishFragment(){
		Logger.d("backPress", getClass().getSimpleName());
		if(!isAdded()) return;
		try{
			getActivity().onBackPressed();
		}catch(Exception e){}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	public boolean onBackPressed() {
			// Never consumes the back press, so the child back-stack popping in BaseFragment is
			// not used here.
			return false;
	}
	@Override
	public void startActivityForResult(Intent intent,int requestCode){
		try{
			if(getActivity()!=null){
				// Goes through the activity, so the result comes to the activity's
				// onActivityResult.
				getActivity().startActivityForResult(intent, requestCode);
			}
		}catch(Exception e){
		}
	}
	/**
	 * 更新ui要在动画结束后才进行
	 */
	protected void doAfterAnimation(final IHandleOk callback){
		if(callback == null)
			return;
		long leftTime = getAnimationLeftTime();
		// canUpdateUi is checked again when the delay ends, so a fragment closed in the meantime
		// gets no callback.
		if(leftTime > 0 &&mContainerView!=null){
			mContainerView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(canUpdateUi())//退出了，就不要回调了
						callback.onReady();
				}
			}, leftTime);
		}else{
			// With no time left, or no container view, the callback runs at once on the main
			// thread or is posted from other threads.
			if(canUpdateUi()){
				if(Looper.myLooper() == Looper.getMainLooper())
					callback.onReady();
				else
					mContainerView.post(new Runnable() {
					
					@Override
					public void run() {
						callback.onReady();
					}
				});
				
			}
		}
	}
	
	
}
