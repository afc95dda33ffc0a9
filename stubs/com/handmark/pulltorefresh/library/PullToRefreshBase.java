// Stand-in for the forked Android-PullToRefresh library's PullToRefreshBase
// (com.handmark.pulltorefresh.library), written from its callers: only the members the tree calls.
// A vertical LinearLayout holds a progress indicator above and below the refreshable list. Dragging
// the list down while its first item is at the top (or up while its last item is at the bottom,
// as the mode allows) past a threshold starts a refresh and calls the refresh listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout implements AbsListView.OnScrollListener {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** The library's indicator styles; this stand-in shows the same spinner for both. */
    public enum AnimationStyle {
        ROTATE, FLIP
    }

    public interface OnRefreshListener<V extends AbsListView> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    /** Drag distance (after halving, as the list follows the finger at half speed) that refreshes. */
    private static final float PULL_THRESHOLD_DP = 60;

    private final T mRefreshableView;
    private final ProgressBar mHeader;
    private final ProgressBar mFooter;
    private final int mTouchSlop;
    private final float mThreshold;
    private Mode mMode;
    private boolean mRefreshing;
    private boolean mScrollingWhileRefreshing;
    private float mDownY;
    private boolean mPulling;
    private boolean mPullFromStart;
    private boolean mLastItemVisible;
    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private AbsListView.OnScrollListener mOnScrollListener;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        this(context, null, mode);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMode = mode;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A fixed 60dp threshold here, e.g. 120 px at density 2; the library refreshes once the
        // pull passes the size of its header or footer layout.
        mThreshold = PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density;
        mHeader = newIndicator(context);
        mFooter = newIndicator(context);
        // The list takes the XML attributes (divider, selector ...) but not the outer view's id.
        mRefreshableView = createRefreshableView(context, attrs);
        mRefreshableView.setId(android.R.id.list);
        mRefreshableView.setOnScrollListener(this);
        addView(mHeader);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter);
    }

    /**
     * Header and footer are bare spinners, hidden until a refresh; the library's loading layouts
     * also show an image and pull, release and refreshing labels, and slide into view as the user
     * pulls.
     */
    private static ProgressBar newIndicator(Context context) {
        ProgressBar bar = new ProgressBar(context);
        bar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        ((LayoutParams) bar.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        bar.setVisibility(GONE);
        return bar;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /** This stand-in has no over-scroll pull, so there is nothing to turn on or off. */
    public void setPullToRefreshOverScrollEnabled(boolean enabled) {
    }

    /** When false, the list ignores touches while a refresh runs. */
    public void setScrollingWhileRefreshingEnabled(boolean allow) {
        mScrollingWhileRefreshing = allow;
    }

    /** Starts a refresh from the start and calls the refresh listener, as a pull would. */
    public void setRefreshing(boolean doScroll) {
        // doScroll is ignored here; the library uses it to decide whether to animate the header
        // into view.
        if (!mRefreshing) {
            startRefresh(true);
        }
    }

    /** Shows the refreshing state at the given end without calling the refresh listener. */
    public void setRefreshing(Mode mode) {
        mRefreshing = true;
        mHeader.setVisibility(mode == Mode.PULL_FROM_END ? GONE : VISIBLE);
        mFooter.setVisibility(mode == Mode.PULL_FROM_END ? VISIBLE : GONE);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    private void startRefresh(boolean fromStart) {
        setRefreshing(fromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END);
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (fromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private boolean isFirstItemVisible() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty() || mRefreshableView.getChildCount() == 0) {
            return true;
        }
        return mRefreshableView.getFirstVisiblePosition() == 0
                && mRefreshableView.getChildAt(0).getTop() >= mRefreshableView.getPaddingTop();
    }

    private boolean isLastItemVisible() {
        ListAdapter adapter = mRefreshableView.getAdapter();
        int count = mRefreshableView.getChildCount();
        if (adapter == null || adapter.isEmpty() || count == 0) {
            return true;
        }
        return mRefreshableView.getLastVisiblePosition() >= adapter.getCount() - 1
                && mRefreshableView.getChildAt(count - 1).getBottom()
                <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing && !mScrollingWhileRefreshing) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (!mRefreshing && Math.abs(dy) > mTouchSlop) {
                    if (dy > 0 && mMode.permitsPullFromStart() && isFirstItemVisible()) {
                        mPulling = true;
                        mPullFromStart = true;
                    } else if (dy < 0 && mMode.permitsPullFromEnd() && isLastItemVisible()) {
                        mPulling = true;
                        mPullFromStart = false;
                    }
                }
                break;
            default:
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPulling) {
            // Swallows touches while refreshing when scrolling is not allowed then.
            return mRefreshing && !mScrollingWhileRefreshing;
        }
        float pulled = (event.getY() - mDownY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The list itself is shifted by translation while the indicators stay hidden; the
                // library scrolls the whole view so the loading layout is uncovered.
                mRefreshableView.setTranslationY(mPullFromStart ? Math.max(0, pulled) : Math.min(0, pulled));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                // Snaps back at once here; the library animates the return.
                mRefreshableView.setTranslationY(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pulled) >= mThreshold
                        && (pulled > 0) == mPullFromStart) {
                    startRefresh(mPullFromStart);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The last item is reported once the list comes to rest with it in view.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
