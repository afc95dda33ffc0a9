/*
 * Contract for a view that tracks a ViewPager's page. It listens to page changes itself, binds to
 * a pager (optionally starting at a given page), and can pass changes on to another listener.
 */
package com.ximalaya.ting.android.framework.view.pageindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    public void setViewPager(ViewPager view);

    public void setViewPager(ViewPager view, int initialPosition);

    public void notifyDataSetChanged();

    public void setCurrentItem(int item);

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
