/*
 * Becomes the ViewPager's page-change listener. It records the selected position, redraws, and
 * passes each callback on to an optional outer listener. getCount supplies both the measured width
 * and the number of dots: it uses the real count once one is set, and otherwise the adapter's
 * count. The filled dot is the current position wrapped onto that count, so a pager that cycles
 * over many positions still marks the right dot.
 */
package com.ximalaya.ting.android.framework.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled. For a pager that cycles over a
 * larger count, setPagerRealCount gives the number of real pages; positions wrap onto it.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    /**
     * -1 means no count is set, and getCount then falls back to the adapter. A set count of 0 is
     * used as is.
     */
    private int mRealCount = -1;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 6 * density;
        mPaintNormal.setColor(Color.parseColor("#80FFFFFF"));
        mPaintCurrent.setColor(Color.WHITE);
    }

    public void setPagerRealCount(int count) {
        mRealCount = count;
        invalidate();
    }

    private int getCount() {
        if (mRealCount >= 0) {
            return mRealCount;
        }
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns at once, so the current page is not read again.
        if (mViewPager == view) {
            return;
        }
        mViewPager = view;
        // This replaces any listener already on the pager. Outer code that needs page events
        // should pass its listener to this indicator's setOnPageChangeListener.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At least one dot's room is measured, so an empty indicator keeps its height. The +1
        // makes up for truncating to int. Example: at density 2 (radius 6, gap 12), four dots with
        // no padding give 4·12 + 3·12 + 1 = 85 px wide.
        int count = Math.max(getCount(), 1);
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + (count - 1) * mGap + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // With one page or none, no dots are drawn, although measuring still reserved room for
        // them.
        if (count <= 1) {
            return;
        }
        float rowWidth = count * 2 * mRadius + (count - 1) * mGap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The double modulo maps any position, negative ones too, into 0..count−1. Example: with
        // count 3, page 7 gives 1 and page −1 gives 2.
        int current = ((mCurrentPage % count) + count) % count;
        for (int i = 0; i < count; i++) {
            // Dot centres are 2·radius + gap apart. Example: radius 6 and gap 12 put dot 2 at left
            // + 6 + 48.
            float cx = left + mRadius + i * (2 * mRadius + mGap);
            canvas.drawCircle(cx, cy, mRadius, i == current ? mPaintCurrent : mPaintNormal);
        }
    }
}
