package com.ximalaya.ting.android.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * Page container that closes on a swipe to the right: the page follows the finger, and when it is
 * let go past a third of the width it slides out and the finish listener is asked to close the
 * page; otherwise it slides back.
 */
public class SlideView extends RelativeLayout {

    public interface IOnFinishListener {
        /** @return true when the page was closed; false slides it back */
        boolean onFinish();
    }

    public interface SlideListener {
        /** The page's offset from its place, in pixels, while it is dragged. */
        void onSlide(int offset);
    }

    private static final int ANIM_MS = 250;
    private static final int EDGE_DP = 30;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mEdge;
    private IOnFinishListener mOnFinishListener;
    private SlideListener mSlideListener;
    private boolean mCanSlide = true;
    private boolean mForbidSlide;
    private boolean mSlideRight;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private boolean mSlidingOut;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mEdge = (int) (EDGE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnFinishListener(IOnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public void setOnSlideListener(SlideListener listener) {
        mSlideListener = listener;
    }

    /** Turns the swipe to close on or off. */
    public void setSlide(boolean canSlide) {
        mCanSlide = canSlide;
    }

    /** While forbidden (e.g. an inner pager is not on its first page) no swipe starts. */
    public void setForbidSlide(boolean forbid) {
        mForbidSlide = forbid;
    }

    /**
     * true: a swipe only starts at the left edge, so content that scrolls sideways keeps its
     * gestures.
     */
    public void setSlideRight(boolean slideRight) {
        mSlideRight = slideRight;
    }

    private boolean isSlideEnabled() {
        // Sliding is off while the page slides out, so a touch cannot catch it mid-exit.
        return mCanSlide && !mForbidSlide && !mSlidingOut;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isSlideEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only once the move counts as a drag. Until then the children get the
                // touch.
                return startsDrag(ev);
            default:
                break;
        }
        return false;
    }

    private boolean startsDrag(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = Math.abs(ev.getY() - mDownY);
        // A drag needs a rightward move past the touch slop that is more than twice the vertical
        // move. Example: dx 20 with dy 8 qualifies, dx 20 with dy 12 does not.
        if ((!mSlideRight || mDownX <= mEdge) && dx > mTouchSlop && dx > 2 * dy) {
            mDragging = true;
            // Once dragging, the parent may not take the gesture away.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSlideEnabled()) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // Down is consumed so the moves that follow come here even when no child took the
                // touch.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    // Only rightward offsets count. A finger left of its start point keeps the
                    // page in place.
                    int offset = (int) Math.max(0, ev.getX() - mDownX);
                    // A negative scroll shifts the content right.
                    scrollTo(-offset, 0);
                    if (mSlideListener != null) {
                        mSlideListener.onSlide(offset);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Example: with a width of 1080, release past 360 px slides the page out.
                    if (-getScrollX() > getWidth() / 3) {
                        // Set before the slide starts, so computeScroll asks the listener once the
                        // slide ends.
                        mSlidingOut = true;
                        smoothScrollTo(-getWidth());
                    } else {
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void smoothScrollTo(int x) {
        mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, ANIM_MS);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            if (mSlideListener != null) {
                mSlideListener.onSlide(-mScroller.getCurrX());
            }
            // Keeps computeScroll running until the scroller finishes.
            postInvalidate();
        } else if (mSlidingOut) {
            mSlidingOut = false;
            // No listener counts as not closed, so the page slides back.
            boolean closed = mOnFinishListener != null && mOnFinishListener.onFinish();
            if (!closed) {
                smoothScrollTo(0);
            }
        }
    }
}
