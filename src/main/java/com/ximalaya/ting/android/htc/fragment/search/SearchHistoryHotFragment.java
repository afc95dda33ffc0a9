/*
 * Shows two grids of tappable words: recent searches read from shared preferences and popular
 * words fetched from the server. loadData starts both loads independently. GetHistory parses
 * history off the UI thread, passes it to the listener and lays it out, while the hot-word reply
 * is laid out or hides the hot section, label and border. Both grids go through addViews, which
 * builds rows of three, and each tap passes its word to the listener. Taps and the history
 * callback are skipped while no listener is set.
 */
package com.ximalaya.ting.android.htc.fragment.search;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.word.HotWord;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHistoryHotFragment extends BaseFragment2{

	/**
	 * Type tags that addViews passes to buildChildView; only a HOT_WORD tap logs a statistics
	 * event.
	 */
	public static final int HISTORY_WORD = 2;
	/**
	 * Limits how many history words are laid out; the stored list itself is not trimmed here.
	 */
	public static final int HISTORY_WORD_MAX = 6; //多于6个覆盖		
	public static final int HOT_WORD = 1;
	/**
	 * Sent as the requested count and applied locally again if more words arrive.
	 */
	public static final int HOT_WORD_MAX = 9;
	
	private ViewGroup mHistorySection;
	private ViewGroup mHotSection;
	private LayoutInflater mInflater;	
	private OnItemClickListener mListener;
	private View mHotLabel;
	private View mHistoryLabel;
	private View mBorder;
	private View mClearHistory;
	
	public static SearchHistoryHotFragment getInstance(){
		return new SearchHistoryHotFragment();
	}
	
	/**
	 * This panel supplies no loading, network-error or empty-content views.
	 */
	@Override
	protected View getLoadingView() {		
		return null;
	}

	@Override
	protected View getNetworkErrorView() {
		return null;
	}

	@Override
	protected View getNoContentView() {		
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		
		mInflater = LayoutInflater.from(getActivity());
		mHistorySection = (ViewGroup)findViewById(R.id.history_section);
		mHotSection = (ViewGroup)findViewById(R.id.hot_section);
		mClearHistory = findViewById(R.id.clear_history);
		// The host is told first, so it can empty and save the history, and then the section,
		// label and button are hidden.
		mClearHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onClearHistory(v);
				}
				refreshHistoryLayout(false);				
			}
		});	
		
		
		mHotLabel = findViewById(R.id.label_hot);
		mBorder = findViewById(R.id.border);
		mHistoryLabel = findViewById(R.id.label_history);
	}
	
	/**
	 * Shows or hides the history section, its label and the clear button together.
	 */
	private void refreshHistoryLayout(boolean visiable){
		mHistorySection.setVisibility(visiable ? View.VISIBLE : View.GONE);
		mHistoryLabel.setVisibility(visiable ? View.VISIBLE : View.GONE);
		mClearHistory.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void loadData() {
		loadHistry();
		loadHot();
	}
	
	public void loadHistry(){
		new GetHistory().execute();
	}

	private void loadHot() {
		Map<String,String> params = new HashMap<String, String>();	
		// Asks the server for at most HOT_WORD_MAX words.
		params.put(DTransferConstants.TOP, String.valueOf(SearchHistoryHotFragment.HOT_WORD_MAX));
		CommonRequest.getHotWords(params,new IDataCallBack<HotWordList>() {
			
			@Override
			public void onSuccess(HotWordList data) {				
				if(!canUpdateUi()){
					return;
				}
				if(data != null && data.getHotWordList() != null && !data.getHotWordList().isEmpty()){
					if(data.getHotWordList().size() > HOT_WORD_MAX){						
						addViews(mHotSection,getWords(data.getHotWordList().subList(0, HOT_WORD_MAX)),HOT_WORD);
					}else{
						addViews(mHotSection,getWords(data.getHotWordList()),HOT_WORD);
					}
					mBorder.setVisibility(View.VISIBLE);
					mHotLabel.setVisibility(View.VISIBLE);
					mHotSection.setVisibility(View.VISIBLE);
				}else{
					mBorder.setVisibility(View.GONE);
					mHotLabel.setVisibility(View.GONE);
					mHotSection.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onError(int code, String message) {
				if(!canUpdateUi()){
					return;
				}
				mBorder.setVisibility(View.GONE);
				mHotLabel.setVisibility(View.GONE);
				mHotSection.setVisibility(View.GONE);
			}
		});
		
	}

	/**
	 * Keeps the source order; a null source gives an empty list.
	 */
	private List<String> getWords(List<HotWord> source){
		List<String> target = new ArrayList<String>();
		if(source != null){
			for(HotWord h : source){
				target.add(h.getSearchword());
			}
		}
		return target;
	}
	
	/**
	 * Rebuilds root from scratch: a new row every third word, each cell of equal weight; e.g. 7
	 * words give rows of 3, 3 and 1.
	 */
	private void addViews(ViewGroup root,List<String> data,int type){ 
		// row is set when i is 0, and padding runs only when the last row is partial, which needs
		// at least one word, so row is never null when used.
		LinearLayout row = null;
		root.removeAllViews();
		for(int i = 0;i < data.size();i ++){
			if(i % 3 == 0){
				row = new LinearLayout(getActivity());			
				root.addView(row);
			}
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;	
			lp.bottomMargin = BaseUtil.dp2px(getActivity(), 10);			
			lp.rightMargin = BaseUtil.dp2px(getActivity(), 10);
			String model = data.get(i);
			
			View item = buildChildView(model,type);			
			row.addView(item,lp);
		}
		
		// pad the last row with empty cells so every row has three columns
		if(data.size() % 3 != 0){
			// For 7 words, 7 % 3 = 1, so c = 2 blank cells keep the lone word at a third of the
			// row width.
			int c = 3 - data.size() % 3;
			for(int j = 0;j < c;j++){
				View item = new View(getActivity());			
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT);	
				lp.bottomMargin = BaseUtil.dp2px(getActivity(), 10);			
				lp.rightMargin = BaseUtil.dp2px(getActivity(), 10);
				lp.weight = 1;				
				row.addView(item,lp);
			}
		}	
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_search_history_hot;
	}

	@SuppressLint("InflateParams")
	private View buildChildView(final String model,final int type) {
		
		// Inflated without a parent; the FrameLayout wrapper below supplies its layout params.
		final TextView item = (TextView)mInflater.inflate(R.layout.item_search_text, null);
		item.setText(model);
		item.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mListener != null){
					if(type == HOT_WORD){
						ToolUtil.onEvent(getActivity(), EventStatisticsIds.SEARCH_HOT_CLICK);
					}
					mListener.onItemClick(item, model);
				}
			}
		});		
		
		// The wrapper is the weighted grid cell, while the text inside keeps its own content
		// width.
		FrameLayout container = new FrameLayout(getActivity());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		container.addView(item,lp);
		return container;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		mListener = listener;
	}
	
	/**
	 * The host gets a word tap, the history list as loaded (before display trimming) and a clear
	 * tap.
	 */
	public interface OnItemClickListener{
		void onItemClick(View view,String keyword);
		void onLoadedHistoryData(List<String> data);
		void onClearHistory(View view);
	}
	
	/**
	 * Reads and parses the history JSON in the background; a missing activity, empty string or
	 * parse error all give an empty list, never null.
	 */
	private class GetHistory extends MyAsyncTask<Void, Void, List<String>>{

		@Override
		protected List<String> doInBackground(Void... params) {
			List<String> result = new ArrayList<String>();
			if (getActivity()!=null) {
				SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(getActivity());
				String historyString = util.getString(ALiPrefConstants.SEARCH_HISTORY_WORD);
				if(!TextUtils.isEmpty(historyString)){
					try {
						List<String> list = new Gson().fromJson(historyString, new TypeToken<List<String>>() {
						}.getType());

						if (list!=null) {
							result.addAll(list);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<String> data) {
			if(!canUpdateUi()){
				return ;
			}
			if(mListener != null){
				// The host receives the full stored list before it is cut to HISTORY_WORD_MAX.
				mListener.onLoadedHistoryData(data);
			}
			
			if(data != null && !data.isEmpty()){
				if(data.size() > HISTORY_WORD_MAX){
					// The cut affects only the words laid out.
					data = data.subList(0, HISTORY_WORD_MAX);
				}
				addViews(mHistorySection,data,HISTORY_WORD);
				refreshHistoryLayout(true);
			}else{
				refreshHistoryLayout(false);
			}
			super.onPostExecute(data);
		}
		
	}

}
