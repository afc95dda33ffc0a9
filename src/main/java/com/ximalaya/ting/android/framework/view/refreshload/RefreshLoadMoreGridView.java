/*
 * A pull-to-refresh grid that sends pull-down to the listener's onRefresh, and sends reaching the
 * last item or pulling up to onMore. isLoading and hasMore gate load-more requests. The caller
 * must call onRefreshComplete(boolean) when either load finishes. That call clears isLoading and
 * sets the pull mode: both directions only while more data exists and the adapter has items.
 */
package com.ximalaya.ting.android.framework.view.refreshload;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class RefreshLoadMoreGridView extends PullToRefreshGridView
        implements PullToRefreshBase.OnLastItemVisibleListener,PullToRefreshBase.OnRefreshListener2<GridView> {

    /**
     * Set by pull-down and by a started load-more, and cleared only by onRefreshComplete(boolean).
     * While true, further load-more requests are ignored.
     */
    public boolean isLoading = false;

    private boolean hasMore = true;

    private IRefreshLoadMoreListener refreshLoadMoreListener;

    public RefreshLoadMoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshLoadMoreGridView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
        init();
    }

    public RefreshLoadMoreGridView(Context context, Mode mode) {
        super(context, mode);
        init();
    }

    public RefreshLoadMoreGridView(Context context) {
        super(context);
        init();
    }

    /**
     * Starts with pull-down only, so pull-up loading becomes possible only after
     * onRefreshComplete(true) with a non-empty adapter.
     */
    private void init() {
        setOnLastItemVisibleListener(this);
        setOnRefreshListener(this);
        setMode(Mode.PULL_FROM_START);
        setPullToRefreshOverScrollEnabled(false);
        this.setScrollingWhileRefreshingEnabled(true);
    }

    public void setOnRefreshLoadMoreListener(IRefreshLoadMoreListener refreshLoadMoreListener) {
        this.refreshLoadMoreListener = refreshLoadMoreListener;
    }

    @Override
    public void onLastItemVisible() {
        // No load-more on an empty or null adapter, after hasMore went false, while a load is
        // running, or without a listener.
        if (!isEmpty() && hasMore && !isLoading && refreshLoadMoreListener!=null) {
            // Shows the end-side refreshing indicator before the listener is asked for more.
            setRefreshing(Mode.PULL_FROM_END);
            isLoading = true;
            refreshLoadMoreListener.onMore();
        }
    }

    public void onRefreshComplete(boolean hasMore){
        onRefreshComplete();
        isLoading = false;
        this.hasMore = hasMore;
        // For example, onRefreshComplete(true) with 0 items keeps pull-down only. With 20 items it
        // enables pulling from both ends.
        if(hasMore){
            if(!isEmpty()) {
                setMode(Mode.BOTH);
            }else{
                setMode(Mode.PULL_FROM_START);
            }
        }else{
            setMode(Mode.PULL_FROM_START);
        }

    }

    @Override
    @Deprecated
    public void onRefreshComplete() {
        super.onRefreshComplete();
    }

    /**
     * 根据适配器判断当前列表中是否为空
     *
     * @return true当前列表为空
     */
    private boolean isEmpty() {
        return getRefreshableView().getAdapter() == null || getRefreshableView().getAdapter().getCount() == 0;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        // A reload assumes more pages again and marks loading, so load-more stays blocked until
        // onRefreshComplete(boolean).
        hasMore = true;
        isLoading = true;
        if (refreshLoadMoreListener != null) {
            refreshLoadMoreListener.onRefresh();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        // Pull-up takes the same guarded path as reaching the last item.
        this.onLastItemVisible();
    }
}
