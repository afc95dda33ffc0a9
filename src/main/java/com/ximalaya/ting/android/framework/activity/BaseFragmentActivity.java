package com.ximalaya.ting.android.framework.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.fragment.ManageFragment;

/**
 * Base of the app's activities. It keeps BaseApplication's top activity current, and removes
 * pages from the page stack (ManageFragment) of an activity that has one.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so after switching back the activity in front is the top one again.
        BaseApplication.setTopActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Clears only its own entry: when a newer activity has already resumed, that entry stays.
        if (BaseApplication.getTopActivity() == this) {
            BaseApplication.setTopActivity(null);
        }
        super.onDestroy();
    }

    /**
     * The activity's page stack; an activity that shows one overrides this. The base has none.
     */
    public ManageFragment getManageFragment() {
        return null;
    }

    /**
     * Takes the fragment off the page stack (with its exit animation).
     */
    public void removeFramentFromManageFragment(Fragment fragment) {
        ManageFragment manageFragment = getManageFragment();
        // With no page stack or no fragment, nothing happens.
        if (manageFragment != null && fragment != null) {
            manageFragment.removeFragmentFromStacks(fragment, false);
        }
    }

    /**
     * Called by ManageFragment when a first page covers the activity's own content. Subclasses
     * pause that content here.
     */
    public void onPauseMy() {
    }

    /**
     * Called by ManageFragment when its last page is gone and the activity's own content shows
     * again. Subclasses resume that content here.
     */
    public void onResumeMy() {
    }
}
