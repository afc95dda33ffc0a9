package com.ximalaya.ting.android.framework.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * ViewPager placed inside a scrolling or swiping parent: while a finger is on it, the given parent
 * is told not to take over the touch.
 */
public class ViewPagerInScroll extends ViewPager {
    private ViewGroup mDisallowView;

    public ViewPagerInScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisallowInterceptTouchEventView(ViewGroup view) {
        mDisallowView = view;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mDisallowView != null) {
            int action = ev.getActionMasked();
            // Sent on down and on every move, because a ViewGroup clears this request at the start
            // of each gesture.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                mDisallowView.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Released at the end of the gesture, so the parent can scroll again.
                mDisallowView.requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
