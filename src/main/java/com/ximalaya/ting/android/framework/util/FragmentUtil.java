package com.ximalaya.ting.android.framework.util;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Passes a pause or resume of a fragment on to its visible child fragments, down the tree.
 */
public class FragmentUtil {

    /**
     * Each visible child gets the call before its own children do, so the order runs from the top
     * of the tree down.
     */
    public static void pauseOrResumeFragment(Fragment fragment, boolean pause) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        List<Fragment> children = fragment.getChildFragmentManager().getFragments();
        // With no child list there is nothing to pass on.
        if (children == null) {
            return;
        }
        for (Fragment child : children) {
            // Hidden children and pages a ViewPager keeps off screen are left as they are.
            if (child == null || !child.isAdded() || child.isHidden() || !child.getUserVisibleHint()) {
                continue;
            }
            if (pause) {
                child.onPause();
            } else {
                child.onResume();
            }
            // Only children that were passed the call are recursed into, so a hidden subtree stays
            // untouched at every depth.
            pauseOrResumeFragment(child, pause);
        }
    }
}
