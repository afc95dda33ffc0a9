/*
 * Draws a 90-degree arc over the image that turns 10 degrees per frame while loading is on. Each
 * onDraw reposts an invalidate after 16 ms, so the arc keeps turning. Once the flag is cleared,
 * the next draw stops reposting.
 */
package com.ximalaya.ting.android.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Button image that can show a spinning arc around itself while something loads.
 */
public class ProgressButton extends ImageView {
    private static final int STEP_DEGREES = 10;
    private static final int FRAME_MS = 16;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mLoading;
    private int mAngle;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * density);
        mPaint.setColor(Color.parseColor("#FC5726"));
    }

    public void startLoadingAnimation() {
        if (!mLoading) {
            mLoading = true;
            invalidate();
        }
    }

    public void stopLoadingAnimation() {
        if (mLoading) {
            mLoading = false;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLoading) {
            // Insetting by the stroke width keeps the stroke inside the view. Example: a 48×40
            // view at density 2 has a 4 px stroke, size 40−8=32, left 8 and top 4.
            float inset = mPaint.getStrokeWidth();
            float size = Math.min(getWidth(), getHeight()) - 2 * inset;
            float left = (getWidth() - size) / 2;
            float top = (getHeight() - size) / 2;
            mRect.set(left, top, left + size, top + size);
            canvas.drawArc(mRect, mAngle, 90, false, mPaint);
            // The angle wraps at 360, so one turn takes 36 frames, about 576 ms.
            mAngle = (mAngle + STEP_DEGREES) % 360;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
