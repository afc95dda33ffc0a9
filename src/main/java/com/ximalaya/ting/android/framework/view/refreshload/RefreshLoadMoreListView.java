/*
 * A pull-to-refresh list with an added footer that shows the load-more state. Pull-down goes to
 * onRefresh; reaching the last item or tapping the footer goes to onMore. isLoadingMore and
 * hasMore gate load-more. Callers report results through onRefreshComplete(boolean), setHasMore or
 * setHasMoreNoFooterView, which clear the flag and set the footer text. buildFloatHeader can add a
 * header plus a copy of one of its child views placed in an outside parent. A scroll listener then
 * keeps exactly one of the two visible and notifies a callback each time.
 */
package com.ximalaya.ting.android.framework.view.refreshload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.opensdk.util.Logger;

public class RefreshLoadMoreListView extends PullToRefreshListView
        implements PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<ListView> {

    /**
     * Set only by startLoadingMore. Cleared by finishLoadingMore, onRefresh and
     * setFootViewText(int). While true, load-more requests are ignored.
     */
    public boolean isLoadingMore = false;
    //浮层view
    private View cloneFloatView;
    /**
     * headView is the header added to the list, and floatView is the child inside it that the
     * clone stands in for. Both stay null until buildFloatHeader runs.
     */
    private View headView,floatView;
    private OnCloneFloatVisibilityChangedCallback callback;
    private boolean hasMore = true;

    private TextView footerLoadingTV;
    private ProgressBar footerLoadingBar;
    private View footerView;

    private IRefreshLoadMoreListener refreshLoadMoreListener;

    /**
     * When true on API levels above JELLY_BEAN_MR2, the clone gets top padding of the status bar
     * height, and that height is subtracted in the scroll threshold.
     */
    private boolean paddingForStatusBar;
    /**
     * When true, the clone appears only after the float position passes 44 dp above the top, not
     * at the top.
     */
    private boolean showLastSoundInfo;
    private Context context;

    public RefreshLoadMoreListView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RefreshLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RefreshLoadMoreListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
        this.context = context;
        init();
    }

    public RefreshLoadMoreListView(Context context, Mode mode) {
        super(context, mode);
        this.context = context;
        init();
    }

    /**
     * Each constructor adds one footer. Tapping it runs the same guarded path as reaching the last
     * item, so it also works as a manual load-more.
     */
    private void init() {
        footerView = View.inflate(getContext(), R.layout.view_footer_refresh, null);
        footerLoadingBar = (ProgressBar) footerView.findViewById(R.id.ui_footer_loading_bar);
        footerLoadingTV = (TextView) footerView.findViewById(R.id.ui_footer_loading_tv);
        getRefreshableView().addFooterView(footerView);
        setOnLastItemVisibleListener(this);
        setOnRefreshListener(this);
        setPullToRefreshOverScrollEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefreshLoadMoreListView.this.onLastItemVisible();
            }
        });
        resetState();
    }

    /**
     * Limits pulling to pull-down and hides both footer parts. It leaves the footer attached and
     * does not change isLoadingMore or hasMore.
     */
    public void resetState() {
        setMode(Mode.PULL_FROM_START);
        footerLoadingBar.setVisibility(View.GONE);
        footerLoadingTV.setVisibility(View.GONE);
    }

    public void setFooterViewColor(int color) {
        if (footerView != null) {
            footerView.setBackgroundColor(color);
        }
    }

    public void setFooterTextViewColor(int color) {
        if (footerLoadingTV != null) {
            footerLoadingTV.setTextColor(color);
        }
    }

    public void setFooterViewVisible(int visibility) {
        if (footerView != null) {
            // Footer dividers are turned off on every call, whatever the visibility passed.
            getRefreshableView().setFooterDividersEnabled(false);
            footerView.setVisibility(visibility);
        }
    }

    public void setOnRefreshLoadMoreListener(IRefreshLoadMoreListener refreshLoadMoreListener) {
        this.refreshLoadMoreListener = refreshLoadMoreListener;
    }

    @Override
    public void onLastItemVisible() {
        // No load-more on an empty or null adapter, after hasMore went false, while one is
        // running, or without a listener. Otherwise the footer switches to loading first.
        if (!isEmpty() && hasMore && !isLoadingMore && refreshLoadMoreListener != null) {
            startLoadingMore();
            refreshLoadMoreListener.onMore();
        }
    }

    /**
     * finishLoadingMore sets the end or empty text first. For hasMore true, that is then replaced
     * by the load-more prompt. For example, hasMore false with 10 items leaves the completion
     * text, and with 0 items it leaves the empty text.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        finishLoadingMore();
        if (hasMore) {
            footerLoadingBar.setVisibility(View.GONE);
            footerLoadingTV.setVisibility(View.VISIBLE);
            footerLoadingTV.setText(R.string.ui_load_more);
        }
    }

    public void onRefreshComplete(boolean hasMore){
        // Ends the pull-down animation before the footer is updated.
        super.onRefreshComplete();
        setHasMore(hasMore);
    }

    /**
     * Like setHasMore, except hasMore false hides both footer parts, overriding the text
     * finishLoadingMore just set.
     */
    public void setHasMoreNoFooterView(boolean hasMore){
        this.hasMore = hasMore;
        finishLoadingMore();
        if (hasMore) {
            footerLoadingBar.setVisibility(View.GONE);
            footerLoadingTV.setVisibility(View.VISIBLE);
            footerLoadingTV.setText(R.string.ui_load_more);
        } else {
            footerLoadingBar.setVisibility(View.GONE);
            footerLoadingTV.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the resource-id overload, this one leaves isLoadingMore unchanged.
     */
    public void setFootViewText(String text) {
        footerLoadingBar.setVisibility(View.GONE);
        footerLoadingTV.setVisibility(View.VISIBLE);
        footerLoadingTV.setText(text);
    }

    public void setFootViewText(int text) {
        isLoadingMore = false;
        footerLoadingBar.setVisibility(View.GONE);
        footerLoadingTV.setVisibility(View.VISIBLE);
        footerLoadingTV.setText(text);
    }

    /**
     * A reload assumes more pages again and unblocks load-more. The footer keeps its current look
     * until the caller reports the result.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        hasMore = true;
        isLoadingMore = false;
        if (refreshLoadMoreListener != null) {
            refreshLoadMoreListener.onRefresh();
        }
    }

    /**
     * Public so callers can show the loading footer themselves. It also blocks further load-more
     * until a finishing call.
     */
    public void startLoadingMore() {
        isLoadingMore = true;
        footerLoadingBar.setVisibility(View.VISIBLE);
        footerLoadingTV.setVisibility(View.VISIBLE);
        footerLoadingTV.setText(R.string.ui_loading_more);
    }

    /**
     * The empty check runs after the no-more check, so an empty list wins. For example, hasMore
     * false with 0 items ends on the empty text. With hasMore true and items present, the footer
     * is left as it was.
     */
    public void finishLoadingMore() {
        isLoadingMore = false;
        if (!hasMore) {
            footerLoadingBar.setVisibility(View.GONE);
            footerLoadingTV.setVisibility(View.VISIBLE);
            footerLoadingTV.setText(R.string.ui_loading_complete);
        }
        if (isEmpty()) {
            footerLoadingBar.setVisibility(View.GONE);
            footerLoadingTV.setVisibility(View.VISIBLE);
            footerLoadingTV.setText(R.string.ui_loading_none);
        }
    }

    private boolean isEmpty() {
        return getRefreshableView().getAdapter() == null || getRefreshableView().getAdapter().getCount() == 0;
    }

    /**
     * 设置浮层背景
     */
    public void setCloneFloatViewBackground(Drawable b) {
        // Does nothing until buildFloatHeader has created the clone.
        if (cloneFloatView != null) {
            cloneFloatView.setBackgroundDrawable(b);
        }
    }

    public void setCloneFloatViewBackgroundDefualt() {
        if (cloneFloatView != null) {
            cloneFloatView.setBackgroundResource(R.color.transparent_gray);
        }
    }

    /**
     * Shows the original, hides the clone and reports GONE. The scroll listener calls this on
     * every scroll event, so the callback can get repeated reports of the same visibility.
     */
    private void hideCloneFloatView() {
        if (cloneFloatView != null && floatView != null) {
            floatView.setVisibility(View.VISIBLE);
            cloneFloatView.setVisibility(View.GONE);
            if (callback != null) {
                callback.OnCloneFloatVisibilityChanged(cloneFloatView, View.GONE);
            }

        }
    }

    public void showCloneFloatView() {
        if (cloneFloatView != null && floatView != null) {
            floatView.setVisibility(View.GONE);
            cloneFloatView.setVisibility(View.VISIBLE);
            // Padding is set each time the clone is shown and is never removed on hide.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if(paddingForStatusBar) {
                    cloneFloatView.setPadding(0, BaseUtil.getStatusBarHeight(context), 0, 0);
                }
            }
            if (callback != null) {
                callback.OnCloneFloatVisibilityChanged(cloneFloatView, View.VISIBLE);
            }
        }
    }


    /**
     * 创建重复view,根据自定义的方法生成
     * @param headerView 需要悬浮的头部
     * @param floatViewIdInHeader headerview中需要位移的节点
     * @param floatLayoutResId 浮层的布局资源Id
     * @param floatViewParent 放置浮层的父布局
     * @return 浮层view
     */
    public View buildFloatHeader(View headerView, int floatViewIdInHeader, int floatLayoutResId,RelativeLayout floatViewParent) {
        // The header is added to the list first, then the child is looked up in it and the clone
        // is inflated from a separate layout. Call this once; a second call adds another header
        // and another clone to floatViewParent.
        getRefreshableView().addHeaderView(headerView);
        cloneFloatView = LayoutInflater.from(getContext()).inflate(floatLayoutResId,null,false);
        headView = headerView;
        floatView = headerView.findViewById(floatViewIdInHeader);
        if(floatView == null){
            Logger.throwRuntimeException("未找到浮层节点");
        }
        // The clone spans the parent's width and takes its own content height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        floatViewParent.addView(cloneFloatView,lp);
        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps scroll handling off until both views exist.
                if (cloneFloatView == null || floatView == null) {
                    return;
                }
                // When the float child fills the whole header, the swap depends only on whether
                // position 0 is the first visible item.
                if(headView.getHeight() == floatView.getHeight()){
                    if (firstVisibleItem == 0) {
                        hideCloneFloatView();
                    } else {
                        showCloneFloatView();
                    }
                }
                else{
                    int statusBarHeight = 0;
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if(paddingForStatusBar) {
                          statusBarHeight = BaseUtil.getStatusBarHeight(context);
                        }
                    }
                    // top is where the float child's top lies if it sits at the header's bottom.
                    // Example: header 300 px at top -150, float 100 px, no status bar gives 50, so
                    // the original stays. At header top -250 it gives -50, so the clone shows.
                    int top = headView.getHeight() + headView.getTop() - statusBarHeight - floatView.getHeight();
                    // With showLastSoundInfo, the threshold moves to minus 44 dp; if that is 88
                    // px, a top of -50 still keeps the original.
                    if (top < (showLastSoundInfo ? -BaseUtil.dp2px(context,44) : 0)) {
                        showCloneFloatView();
                    } else {
                        hideCloneFloatView();
                    }

                }
            }
        });
        // Starts with the original visible and the clone hidden. The clone is returned so the
        // caller can fill or style it.
        hideCloneFloatView();
        return cloneFloatView;
    }

    /**
     * 是否沉浸式，沉浸式沟槽的处理
     * @param show 浮层是否需要为状态栏留出顶部间距
     */
    public void setPaddingForStatusBar(boolean show) {
        // Read on each show of the clone and each scroll event, so a change applies from the next
        // scroll.
        this.paddingForStatusBar = show;
    }

    public void setOnCloneFloatViewVisibilityChangedCallback(OnCloneFloatVisibilityChangedCallback callback) {
        this.callback = callback;
    }

    public void setIsShowLastSoundInfo(boolean show) {
        this.showLastSoundInfo = show;
    }

    /**
     * Receives the clone and View.VISIBLE or View.GONE each time the scroll listener or a
     * show/hide call toggles it.
     */
    public interface OnCloneFloatVisibilityChangedCallback {

        void OnCloneFloatVisibilityChanged(View cloneView, int visibility);

    }


}
