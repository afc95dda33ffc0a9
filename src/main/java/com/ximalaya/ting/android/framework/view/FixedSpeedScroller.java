package com.ximalaya.ting.android.framework.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that takes the same time for every scroll, so a ViewPager's automatic page changes
 * move at an even pace (see ViewUtil.setViewPagerScroller).
 */
public class FixedSpeedScroller extends Scroller {
    private static final int DURATION_MS = 600;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The four-argument form gets the same fixed duration.
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored, so every scroll takes 600 ms whatever its length.
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }
}
