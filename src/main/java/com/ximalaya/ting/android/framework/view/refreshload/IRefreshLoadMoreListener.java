/*
 * Callbacks for reloading a list from the top and for loading its next page.
 */
package com.ximalaya.ting.android.framework.view.refreshload;

public interface IRefreshLoadMoreListener {

    public void onRefresh();

    public void onMore();
}
