/*
 * Keeps a stack of child fragments in mStacks, held through soft references, and shows them in the
 * view R.id.base_manage_layout through the child FragmentManager. Every startFragment overload
 * ends in pushFragment. pushFragment pauses the current top, or the hosting BaseFragmentActivity
 * when the stack is empty, then records the new fragment and adds it with animations. A back press
 * goes to the top child first; if that child declines or has been collected, removeTopFragment
 * pops it and resumes the one beneath, or the activity. Animated removals reuse the
 * in_anim/out_anim values that pushFragment stored in the fragment's arguments.
 */
package com.ximalaya.ting.android.framework.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.activity.BaseFragmentActivity;
import com.ximalaya.ting.android.framework.manager.XDCSCollectUtil;
import com.ximalaya.ting.android.framework.util.FragmentUtil;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * managefragment内部管理所有的子级fragment
 *
 * @see getChildFragmentManager
 * @see BaseFragmentActivity 此处使用一些功能，与之联动
 */
public class ManageFragment extends BaseFragment {
    /**
     * Set by onBackPressed: true when the top child handled the back press itself, false when the
     * top child was popped instead.
     */
    private boolean isFragmentInsideBack=false;

    /**
     *  这里运用软引用
     */
    public List<SoftReference<Fragment>> mStacks = new ArrayList<SoftReference<Fragment>>();


    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        return null;
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_manage;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void loadDataOk() {

    }

    @Override
    protected void loadDataError() {

    }


    @Override
    protected void initUi(Bundle savedInstanceState) {

    }


    /**
     * Creates a new stack only when the field has been set to null; an existing stack, with its
     * entries, is kept as is.
     */
    public void init() {
        if (mStacks == null) {
            mStacks = new ArrayList<SoftReference<Fragment>>();
        }
    }

    /**
     * @see com.ximalaya.ting.android.framework.activity.BaseFragmentActivity
     */
    @Override
    public boolean onBackPressed() {
        //如果maintabfragment一开始没有进一步加fragment
        boolean isAllowed= false;
        // Returns true whenever there is at least one entry, whether the child handled the press
        // or was popped. An empty stack reports false, meaning the press was not handled here. A
        // live top entry must be a BaseActivityLikeFragment, or the cast below throws
        // ClassCastException; a collected top gives null, which casts without error.
        if(mStacks.size()>0) {
            isAllowed = true;
            //否则1.委托自己fragment处理
            BaseActivityLikeFragment fra = (BaseActivityLikeFragment) getCurrentFragment();
            //如果托管失败，就1.那么子fragment remove  2.让基类Activity退出destory
            if(fra == null || !fra.onBackPressed()) {
                // The top child declined to handle back or was collected, so it is popped, and the
                // one beneath it (or the activity) is resumed.
                removeTopFragment();
                isFragmentInsideBack=false;
            }else
                isFragmentInsideBack=true;
        }
        return isAllowed;
    }


    /**
     * 核弹爆炸,强制清理!! @see cleanFragmentsAsLowMemory
     */
    public void clearAllFragmentFromStacks() {
        // Removes every live child in one transaction and resets each isAdd flag. Collected
        // entries are simply dropped by the clear. Unlike cleanFragmentsAsLowMemory, the top entry
        // goes as well, and nothing is resumed afterwards.
        if (mStacks.size() > 0) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            //remove all frgments
            for (SoftReference<Fragment> softFra : mStacks) {
                Fragment fra = softFra.get();
                if(fra != null) {
                    ft.remove(fra);
                    ((BaseFragment) fra).setIsAdd(false);
                }
            }
            // commitAllowingStateLoss lets this run even after the host has saved its state; the
            // change is then not part of that saved state.
            ft.commitAllowingStateLoss();
            //remove all fragments from record
            mStacks.clear();
        }
    }


    /**
     * 核弹爆炸,强制清理!!
     */
    public void cleanFragmentsAsLowMemory() {
        // Example: for the stack [A, B, C, D], the loop removes A, B and C, then breaks when i
        // reaches 3 (size-1), leaving [D].
        int size = mStacks.size();
        //只保留最上面的一个
        if (size > 1) {
            // Only size-1 iterations run, so the last (top) entry always survives. Dead entries
            // are removed from the stack and counted like live ones.
            int i = 0;
            for (Iterator<SoftReference<Fragment>> iterator = mStacks.iterator(); iterator.hasNext(); ) {
                if (i == size-1) {
                    break;
                }
                SoftReference<Fragment> softFra = iterator.next();
                Fragment tfra=softFra.get();
                if (tfra == null) {
                    iterator.remove();
                    i++;
                    continue;
                }else {
                    iterator.remove();
                    // isAnim is false, so these lower fragments are removed with no custom
                    // animation and nothing is paused or resumed.
                    removeFragment(tfra,false);
                }
                i++;
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    /**
     * Returns the referent of the last entry. Both an empty stack and a collected top entry give
     * null, and callers treat the two cases alike.
     */
    public Fragment getCurrentFragment() {
        SoftReference<Fragment> softFra = null;
        Fragment fragment = null;
        if(mStacks.size()>0) {
            softFra = mStacks.get(mStacks.size() - 1);
            fragment = softFra.get();
        }
        return fragment;
    }

    /**
     * Null-safe count; getStackNum reads mStacks.size() with no null check.
     */
    public int getFragmentCount(){
        return mStacks == null ? 0: mStacks.size();
    }

    /**
     * 加页面
     * @param fragment
     * @param inAnim
     * @param outAnim
     */
    private void pushFragment(Fragment fragment,int inAnim,int outAnim) {
        //加载页面
        if (fragment != null)
            removeFragmentFromStacks(fragment, true);
        // removeFragmentFromStacks(fragment, true) has just dropped any stacked fragment of the
        // same class, or sent a back press if fragment was already the top. Next, the current top
        // is paused through onPause and FragmentUtil.pauseOrResumeFragment; with an empty stack
        // the host activity gets onPauseMy instead.
        if (mStacks.size() > 0) {
            SoftReference<Fragment> softFra = mStacks.get(mStacks.size() - 1);
            Fragment fra=softFra.get();
            if(fra != null) {
                fra.onPause();
                FragmentUtil.pauseOrResumeFragment(fra, true);
            }
        }
        else{
            FragmentActivity fraAct = getActivity();
            if(fraAct != null && !fraAct.isFinishing() && fraAct instanceof BaseFragmentActivity)
                ((BaseFragmentActivity)fraAct).onPauseMy();
        }
        if (fragment == null) {
            return;
        }
        // An instance whose isAddFix reports true is not added again. The setIsAdd(true) done here
        // is reset to false by removeFragment and clearAllFragmentFromStacks.
        if (!((BaseFragment) fragment).isAddFix()) {//每个fragment留机会调用一次
            ((BaseFragment) fragment).setIsAdd(true);
            mStacks.add(new SoftReference<Fragment>(fragment));//软引用防止内存泄漏
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // If either id is 0, the default slide-right set is used. If both are non-zero but
            // either is -1, no custom animation is set. Any other pair is used for enter, exit,
            // pop enter and pop exit, and is saved in the arguments. Examples: (0,0) gives the
            // default slide, (-1,-1) gives none, (a,b) gives a custom animation.
            if (inAnim != 0 && outAnim != 0) {
                if(inAnim != -1 && outAnim != -1) {
                    ft.setCustomAnimations(inAnim, outAnim, inAnim, outAnim);
                    // Arguments are created when absent, so that removeFragment can later read the
                    // saved animation ids from them.
                    Bundle args=fragment.getArguments();
                    if(args == null) {
                        args=new Bundle();
                    }
                    args.putInt("in_anim", inAnim);
                    args.putInt("out_anim",outAnim);
                    fragment.setArguments(args);
                }
            } else {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
            }
            // The fragment is added rather than replacing anything, so fragments lower in the
            // stack stay in the container beneath it.
            ft.add(R.id.base_manage_layout, fragment);
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * 移除fragment，isAnim为true时使用保存的进出动画
     *
     * @param fra
     * @param isAnim
     */
    private void removeFragment(Fragment fra, boolean isAnim) {
        // Only the transaction and the isAdd flag are touched here; callers must remove the stack
        // entry themselves. With isAnim, the ids saved by pushFragment are read back; missing
        // arguments or keys give 0, which selects the default slide. Without isAnim, no custom
        // animation is set.
        if (fra != null) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            if (isAnim) {
                Bundle args = fra.getArguments();
                int inAnim = 0, outAnim = 0;
                if (args != null) {
                    inAnim = args.getInt("in_anim");
                    outAnim = args.getInt("out_anim");
                }
                if (inAnim != 0 && outAnim != 0) {
                    ft.setCustomAnimations(inAnim, outAnim, inAnim, outAnim);
                } else {
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
                }
            }
            ft.remove(fra);
            ((BaseFragment) fra).setIsAdd(false);
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * If fra is the current top, this becomes a back press, so the top child may handle it rather
     * than be removed. Otherwise the stack is scanned from the bottom, collected entries are
     * pruned on the way, and the first match is removed. isSystemAuto matches by class and removes
     * with no animation; otherwise only the exact instance matches, and it leaves with its saved
     * animation.
     */
    public void removeFragmentFromStacks(Fragment fra,boolean isSystemAuto) {
        if (mStacks.size() > 0) {
            if(fra != getCurrentFragment()) {//其他的页面的删除
                for (Iterator<SoftReference<Fragment>> iterator = mStacks.iterator(); iterator.hasNext(); ) {
                    SoftReference<Fragment> softFra = iterator.next();
                    Fragment tfra=softFra.get();
                    if (tfra == null) {
                        iterator.remove();
                        continue;
                    }
                    if (isSystemAuto) {
                        // Example: with the stack [A1, B1], pushing a new A2 finds A1 by class and
                        // removes it, leaving [B1] before A2 goes on top.
                        if (tfra.getClass().equals(fra.getClass())) {
                            iterator.remove();
                            removeFragment(tfra, false);
                            break;
                        }
                    } else {
                        if (tfra == fra) {
                            iterator.remove();
                            removeFragment(tfra, true);
                            break;
                        }
                    }
                }
            }else //当前页面按返回处理
                onBackPressed();
        }

    }


    /**
     * fra is read before the pop. If it was collected, removeFragment receives null and does
     * nothing, but the entry is still dropped. The new top is resumed as the mirror of the pause
     * in pushFragment; an emptied stack resumes the host activity through onResumeMy.
     */
    public void removeTopFragment() {
        Fragment fra = getCurrentFragment();
        if (mStacks.size() > 0) {
            mStacks.remove(mStacks.size()-1);
            removeFragment(fra, true);
            Fragment curFra = getCurrentFragment();
            if(curFra != null) {
                curFra.onResume();
                FragmentUtil.pauseOrResumeFragment(curFra, false);
            }else {
                FragmentActivity fraAct = getActivity();
                if(fraAct != null && !fraAct.isFinishing() && fraAct instanceof BaseFragmentActivity)
                    ((BaseFragmentActivity)fraAct).onResumeMy();
            }
        }
    }



    /**
     * The XDCSCollectUtil data for fromView is added only to arguments the fragment already has;
     * no bundle is created for it. Passing (0,0) selects the default slide animations.
     */
    public void startFragment(Fragment fra, View fromView){
        if (fra != null) {
            if(fra.getArguments() != null)
                fra.getArguments().putString(XDCSCollectUtil.XDCS_DATA_BUNDLE, XDCSCollectUtil.getXDCSDataFromView(fromView));
            pushFragment(fra, 0, 0);
        }
    }

    /**
     * Like the two-argument form, but inAnim/outAnim follow pushFragment's rules: 0 selects the
     * default, -1 selects none.
     */
    public void startFragment(Fragment fra, View fromView,int inAnim,int outAnim) {
        if (fra != null) {
            if(fra.getArguments() != null)
                fra.getArguments().putString(XDCSCollectUtil.XDCS_DATA_BUNDLE, XDCSCollectUtil.getXDCSDataFromView(fromView));
            pushFragment(fra, inAnim, outAnim);
        }
    }

    /**
     * A non-null bundle receives the XDCS data and replaces the fragment's arguments. A null
     * bundle leaves the arguments untouched and adds no data. Returns f, which is null when f was
     * null.
     */
    public Fragment startFragment(Fragment f,Bundle bundle,View fromView){
        if(f ==null){
            f = null;
        }else{
            if(bundle != null) {
                bundle.putString(XDCSCollectUtil.XDCS_DATA_BUNDLE, XDCSCollectUtil.getXDCSDataFromView(fromView));
                f.setArguments(bundle);
            }
            startFragment(f);
        }
        return f;
    }

    /**
     * Same as the overload above, with the animation ids passed on to pushFragment.
     */
    public Fragment startFragment(Fragment f,Bundle bundle,View fromView,int inAnim,int outAnim){
        if(f ==null){
            f = null;
        }else{
            if(bundle != null) {
                bundle.putString(XDCSCollectUtil.XDCS_DATA_BUNDLE, XDCSCollectUtil.getXDCSDataFromView(fromView));
                f.setArguments(bundle);
            }
            startFragment(f, inAnim, outAnim);
        }
        return f;
    }

    /**
     * 创造子fragment
     *
     */
    public Fragment startFragment(Fragment f,Bundle bundle){
        // Same as the fromView overloads, but no XDCS data is added.
        if(f ==null){
            f = null;
        }else{
            if(bundle != null) {
                f.setArguments(bundle);
            }
            startFragment(f);
        }
        return f;
    }


    /**
     * 通过类反射创建子fragment并启动
     *
     * @param className
     * @param bundle
     * @return
     */
    public Fragment startFragment(Class<?> className,Bundle bundle){
        // newInstance needs an accessible no-argument constructor. Any exception from creation or
        // from the push is caught and ignored, and f is returned as it stands. A class that is not
        // a Fragment is logged and yields null.
        Fragment f = null;
        try {
            Object o = className.newInstance();
            if(o != null&& o instanceof Fragment){
                f = (Fragment)o;
            }

            if(f!=null &&bundle!=null){

                f.setArguments(bundle);
            }

            if(f != null){
                startFragment(f);
            }else{
                Logger.log("fragment生成失败！！！");
            }
        }catch(Exception e){

        }
        return f;
    }

    public void startFragment(Fragment fra) {

        pushFragment(fra, 0, 0);
    }

    public void startFragment(Fragment fra,int inAnim,int outAnim) {
        pushFragment(fra, inAnim, outAnim);
    }


    public int getStackNum() {
        return mStacks.size();
    }
}
