/*
 * Shows a paged list of columns from the open SDK, with a date heading row before each run of
 * columns released on the same day. loadData asks for page mPageId of mPageSize items, sorts the
 * reply newest first, interleaves date strings through buildTitleItem and appends the result to
 * mDataList, the list handed to the adapter. mPageId then moves on to the next page.
 * Pull-to-refresh sets mPageId back to 1 so the next reply replaces the list, and onMore asks for
 * the following page. Tapping a column row opens its detail fragment with the column's id, content
 * type and title.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.listenList.ListenListAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.column.Column;
import com.ximalaya.ting.android.opensdk.model.column.ColumnList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListenListFragment extends BaseListFragment2{

	private RefreshLoadMoreListView mListView;
	private ListenListAdapter mAdapter;	
	/**
	 * Next page to request, starting at 1. It advances only after a reply that added rows, and the
	 * value 1 also marks a reply that must replace the list.
	 */
	private int mPageId = 1; 
	private int mPageSize = 20;
	/**
	 * Pattern for the date headings: columns whose release times format to the same string share
	 * one heading.
	 */
	private String mDateRegx = "MM/dd/yyyy";	
	/**
	 * Mixed rows in display order, where String entries are date headings and Column entries are
	 * columns.
	 */
	private ArrayList<Object> mDataList = new ArrayList<Object>();
	
	
	public ListenListFragment(boolean isFromBack, SlideView.IOnFinishListener callBack) {
		super(isFromBack, callBack);
		
	}
	
	public ListenListFragment() {
		super(false, null);
	}

	@Override
	protected View getNoContentView() {
		return View.inflate(getActivity(), R.layout.view_no_content, null);
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		mListView = (RefreshLoadMoreListView)findViewById(R.id.listview);
		// Pulling stays off until initListener switches the list to pull-from-start.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mAdapter = new ListenListAdapter(getActivity(), mDataList,this);
		mListView.setAdapter(mAdapter);
		initListener();
		// Restarts paging, so the first reply after the view is built replaces any rows still held
		// in mDataList.
		mPageId = 1;
	}
	
	/**
	 * 加载数据
	 */
	@Override
	protected void loadData(){
		Map<String, String> params = new HashMap<String, String>();
		params.put(DTransferConstants.PAGE, mPageId + "");
		params.put(DTransferConstants.PAGE_SIZE, mPageSize + "");
		CommonRequest.getColumnList(params, new IDataCallBack<ColumnList>() {
			
			@Override
			public void onSuccess(ColumnList object) {
				if(canUpdateUi()){
					if (object != null && object.getColumns() != null && !object.getColumns().isEmpty()) {
						mListView.onRefreshComplete(true);
						List<Column> columns = object.getColumns();
						//对收听列表按发布时间进行排序
						Collections.sort(columns, new Comparator<Column>() {
							@Override
							public int compare(Column lhs, Column rhs) {
								// The larger release time sorts first, so the newest column leads;
								// for example, times 300 and 100 give -1, which puts 300 ahead.
								if(rhs!=null){
									return lhs.getReleasedAt() > rhs.getReleasedAt() ? -1
											: (lhs.getReleasedAt() == rhs.getReleasedAt()? 0 :1);
								}
								return 1;								
							}
						});
						
						
						// This must run before mPageId changes, because buildTitleItem reads
						// mPageId and the current last row to decide whether the first column
						// needs a new heading.
						List<Object> columnsList = buildTitleItem(columns);
						if (mAdapter != null ) {
							if(mPageId == 1){ //判断加载的是第几页，第一页数据更新是清掉原来的列表
								mDataList.clear();
							}
							if(columnsList != null && columnsList.size()>0){
								mDataList.addAll(columnsList);
								mAdapter.notifyDataSetChanged();
								// Advancing only here means an empty or failed reply asks for the
								// same page next time.
								mPageId++;
							}						
							onPageLoadingCompleted(LoadCompleteType.OK);
						}
					}else{
						// An empty reply on a later page changes nothing, so the rows already
						// shown stay on screen; it ends the paging.
						mListView.onRefreshComplete(false);
						if(mPageId == 1){
							onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
						}						
					}					
				}
			}
			
			@Override
			public void onError(int code, String message) {
				if (canUpdateUi()) {
					// The first page has no rows to fall back on, so the list is cleared and the
					// error view shown. A later page keeps its rows and only shows a toast.
					if (mPageId == 1) {
						mAdapter.clear();
						mListView.onRefreshComplete(true);
						mListView.setHasMoreNoFooterView(false);
						onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
					} else {
						showToastShort(R.string.net_error);
						mListView.onRefreshComplete(true);
					}
				}
			}
		});
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_SOUNDLIST);		
		}
	}
	
	/**
	 * add timeTitle items into listenList data
	 */
	private List<Object> buildTitleItem(List<Column> list) {
		// Null or empty input gives an empty list. Otherwise each column is preceded by its date
		// string whenever that date differs from the date of the row before it.
		List<Object> result = new ArrayList<>();
		if (list != null && !list.isEmpty()) {
			String lastDate = null;		
			// Page 1 replaces the list, so only a later page follows the last shown column.
			if (mPageId != 1 && mDataList!=null&&mDataList.size()>0 && mDataList.get(mDataList.size()-1) instanceof Column) {
				lastDate = ToolUtil.formatTime( ((Column)mDataList.get(mDataList.size()-1)).getReleasedAt(), mDateRegx);
			}
			String nextDate = ToolUtil.formatTime(list.get(0).getReleasedAt(), mDateRegx);
			// A heading is added unless the last shown column already has the same date; for
			// example, when page 2 starts on the same day page 1 ended, its first column stays
			// under the existing heading.
			if (TextUtils.isEmpty(lastDate) || !lastDate.equals(nextDate)) {
				result.add(nextDate);
			}
			Iterator<Column> iter = list.iterator();
			// The first column is handled outside the loop because its heading was already decided
			// above against mDataList.
			result.add(iter.next());
			lastDate = nextDate;
			while (iter.hasNext()) {
				Column item = iter.next();
				nextDate = ToolUtil.formatTime(item.getReleasedAt(), mDateRegx);
				// Input arrives sorted newest first, so equal dates sit together and each date
				// gets one heading; dates A, A, B give A, col, col, B, col.
				if (!TextUtils.equals(lastDate, nextDate)) {
					result.add(nextDate);
				}
				lastDate = nextDate;
				result.add(item);
			}
		}
		return result;
	}
	
	@Override
	protected void getListData(int pageId, Map<String, Object> data) {}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list_no_title;
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	private void initListener(){
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (OneClickHelper.getInstance().onClick(view)) {
					ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_SOUNDLIST_CLICK);
					// Positions count the list's header views, so they are shifted to adapter
					// positions before the lookup.
					position -= mListView.getRefreshableView().getHeaderViewsCount();
					if (position >= 0 && position < mAdapter.getCount()) {
						Object o = mAdapter.getItem(position);						
						// Date heading rows are Strings, so tapping them does nothing.
						if (o != null && o instanceof Column) {
							Column item = (Column) o;
							Bundle bundle = new Bundle();
							bundle.putLong("id", item.getColumnId());
							bundle.putInt("contentType", item.getColumnContentType());
							bundle.putString("title", item.getColumnTitle());
							ListenListFragment.this.startFragment(ListenListDetailFragment.class, bundle);
						}				
					}
				}
			}
			
		});
		
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// The list's own pull and last-item listeners call onRefresh/onMore, and skip a page
		// while one is loading.
		mListView.setOnRefreshLoadMoreListener(this);
	}
	
	@Override
	public void onRefresh() {
		// Restarting at page 1 makes the reply clear mDataList before its rows are added.
		mPageId = 1;
		loadData();
	}
	
	@Override
	public void onMore() {
		loadData();
	}

	
}
