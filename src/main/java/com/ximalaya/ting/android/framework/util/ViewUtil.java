package com.ximalaya.ting.android.framework.util;

import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * View tree helpers.
 */
public class ViewUtil {

    /**
     * The first child of a ViewGroup, or null.
     */
    public static View getChildView(View view) {
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            return ((ViewGroup) view).getChildAt(0);
        }
        return null;
    }

    /**
     * The first child of the first child, or null.
     */
    public static View getGrandChildView(View view) {
        // A null or non-ViewGroup at either level makes getChildView return null, so the chain
        // ends in null instead of throwing.
        return getChildView(getChildView(view));
    }

    /**
     * Rotation in degrees stored in the image's EXIF data (0 when there is none).
     */
    public static int getBitmapDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL. Flipped and transposed orientations also
            // fall to 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // An unreadable or missing file also gives 0.
            return 0;
        }
    }

    /**
     * Once the looper is idle, sends it an empty message, so the last message it handled (which
     * may still reference a dismissed dialog's listeners) is recycled.
     */
    public static void flushStackLocalLeaks(Looper looper) {
        final Handler handler = new Handler(looper);
        // Posting first makes the idle handler register on the looper's own thread, since
        // Looper.myQueue() returns the calling thread's queue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        // The empty message goes to the front, so it is the next one handled once
                        // the queue is idle.
                        handler.sendMessageAtFrontOfQueue(handler.obtainMessage());
                        // false removes the idle handler, so this runs only once.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Replaces the ViewPager's scroller, which sets its page-change speed.
     */
    public static void setViewPagerScroller(ViewPager pager, Scroller scroller) {
        try {
            // This reads ViewPager's private field by reflection. If the field is absent, the
            // pager keeps its own scroller and only the stack trace is printed.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row view of an adapter position, or null when that row is not on screen.
     */
    public static View getItemView(ListView listView, int position) {
        if (listView == null || position < 0) {
            return null;
        }
        // Rows on screen are counted from the first visible list position, headers included.
        // Example: position 5 with 1 header and first visible 4 gives child index 2.
        int index = position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
        if (index < 0 || index >= listView.getChildCount()) {
            return null;
        }
        return listView.getChildAt(index);
    }

    /**
     * Scrolls to the adapter position only when its row is not already on screen.
     */
    public static void setSelectionIfOutScreen(ListView listView, int position) {
        if (listView == null || position < 0) {
            return;
        }
        // Header rows come first in ListView positions. Example: adapter position 0 with 2 headers
        // is list position 2.
        int listPosition = position + listView.getHeaderViewsCount();
        if (listPosition < listView.getFirstVisiblePosition() || listPosition > listView.getLastVisiblePosition()) {
            listView.setSelection(listPosition);
        }
    }
}
