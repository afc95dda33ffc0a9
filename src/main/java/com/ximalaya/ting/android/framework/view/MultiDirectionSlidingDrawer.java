/*
 * Slides its first child down from above and back up, with the other children placed just below
 * it. FrameLayout measures and lays out every child first, then each child after the first is
 * re-measured to the inner width and the height left under the panel, and moved to just under the
 * panel's bottom edge. openPullDownPanel shows all children and animates the panel's translationY
 * from above to 0. closePullDownPanel animates it back up, then hides the children and resets the
 * translation. mShowing changes as each animation starts, so a repeated open or close call returns
 * at once.
 */
package com.ximalaya.ting.android.framework.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Panel that drops down from the top over the page. Its first child is the panel, at the top;
 * any further children (e.g. a dimmed area) fill the space below the panel. They all show and hide
 * together; closed, they are hidden and touches pass through.
 */
public class MultiDirectionSlidingDrawer extends FrameLayout {

    public interface Callback {
        void onStartPullDown();

        void onCompletePullDown();

        void onCompletePullBack();
    }

    private static final int ANIM_MS = 300;
    private Callback mCallback;
    private boolean mShowing;
    private boolean mDisallowIntercept;
    private final Rect mPanelRect = new Rect();

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children start invisible, so the drawer begins closed, and only openPullDownPanel shows
        // them.
        setChildrenVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        // Space under the panel, clamped at zero. Example: drawer 1000 px high with no padding and
        // a 300 px panel with a 20 px top margin gives 680.
        int below = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - panelBottomOffset(panel));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        // The loop starts at 1, so the panel keeps FrameLayout's measure while every other child
        // is re-measured to exact sizes.
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).measure(width, MeasureSpec.makeMeasureSpec(below, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = getPanel();
        if (panel == null) {
            return;
        }
        // These children start at the panel's bottom edge, top margin included, instead of where
        // FrameLayout put them.
        int childTop = getPaddingTop() + panelBottomOffset(panel);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), childTop, getPaddingLeft() + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }

    /** Height the panel takes from the top, with its top margin. */
    private static int panelBottomOffset(View panel) {
        int topMargin = panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).topMargin : 0;
        return topMargin + panel.getMeasuredHeight();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * true: the drawer never takes touches from its children; false: while open, a touch outside
     * the panel closes it.
     */
    public void disallowInterceptTouchEvent(boolean disallow) {
        mDisallowIntercept = disallow;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** Height below the panel, given to the other children (when the panel fills the drawer). */
    public void setPullDownViewMarginBottom(int margin) {
        View panel = getPanel();
        if (panel != null && panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin = margin;
            // The new margin takes effect on the next measure, where it shortens a panel whose
            // height follows the drawer's and so lengthens the space given to the other children.
            panel.requestLayout();
        }
    }

    public void openPullDownPanel() {
        final View panel = getPanel();
        if (mShowing || panel == null) {
            return;
        }
        // This is set before the animation runs, so a second open during it is ignored and a close
        // during it goes ahead.
        mShowing = true;
        if (mCallback != null) {
            mCallback.onStartPullDown();
        }
        setChildrenVisibility(View.VISIBLE);
        // The panel starts one full height above its place. Before the panel is laid out its
        // height is 0, so the drawer's height is used instead.
        panel.setTranslationY(-(panel.getHeight() > 0 ? panel.getHeight() : getHeight()));
        panel.animate().translationY(0).setDuration(ANIM_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A view's animate() returns the same animator each time, so the listener is
                // cleared here and does not fire again for a later animation.
                panel.animate().setListener(null);
                if (mCallback != null) {
                    mCallback.onCompletePullDown();
                }
            }
        }).start();
    }

    public void closePullDownPanel() {
        final View panel = getPanel();
        if (!mShowing || panel == null) {
            return;
        }
        mShowing = false;
        panel.animate().translationY(-panel.getHeight()).setDuration(ANIM_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                panel.animate().setListener(null);
                // Children are hidden only once the panel is out of view, and the translation goes
                // back to 0 while they are invisible.
                setChildrenVisibility(View.INVISIBLE);
                panel.setTranslationY(0);
                if (mCallback != null) {
                    mCallback.onCompletePullBack();
                }
            }
        }).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the ACTION_DOWN of a gesture is checked. Returning true takes the rest of that
        // gesture from the children, so a tap below the panel closes the drawer and never reaches
        // what lies under it.
        if (!mDisallowIntercept && mShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View panel = getPanel();
            // The hit rect includes the panel's translation and uses the drawer's coordinates, the
            // same frame as the event's x and y.
            panel.getHitRect(mPanelRect);
            if (!mPanelRect.contains((int) ev.getX(), (int) ev.getY())) {
                closePullDownPanel();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private View getPanel() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private void setChildrenVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }
}
