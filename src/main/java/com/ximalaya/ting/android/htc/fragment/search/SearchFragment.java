/*
 * Runs a search screen whose edit box drives one of three views: a suggestion list, a child panel
 * of history and hot words, or two result tabs. Typing fetches suggestions. Submitting by keyboard
 * action, search button, suggestion tap, panel tap or tab change goes through loadSearch, which
 * records the keyword in a capped history, saves it as JSON in shared preferences, hides the list
 * and panel, and asks the current result page to search. mHasUserSearchAction stops text set by
 * code from fetching suggestions, and mHasSearched stops a repeat submit from reloading a page.
 */
package com.ximalaya.ting.android.htc.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.adapter.TabCommonAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.adapter.search.SuggestWordAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.word.AlbumResult;
import com.ximalaya.ting.android.opensdk.model.word.QueryResult;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends BaseFragment2 implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private PagerSlidingTabStrip mTabs;
	private ViewPager mPager;
	private TabCommonAdapter mTabAdaper;
	private ListView mListView;
	private SuggestWordAdapter mSuggestAdapter;
	private ImageButton mClearBtn, mSearchBtn;
	private EditText mSearchText;
	/**
	 * Set just before code changes the field text (suggestion or panel tap); the next
	 * afterTextChanged hides the list instead of fetching suggestions, then resets it.
	 */
	private boolean mHasUserSearchAction = false;
	public static final String BUNDLE_KEYWORD = "keyword";	
	/**
	 * 搜索历史个数
	 */
	public static final int HISTORY_COUNT = 5;
	/**
	 * 用于保存用户输入的搜索词
	 */
	private List<String> mHistoryList = new ArrayList<String>();
	/**
	 * True once the current text has been sent to a result page; every text edit clears it, so an
	 * unedited repeat submit searches again only if the page holds a different keyword.
	 */
	private boolean mHasSearched = false;
	
	/**
	 * Null whenever no panel is held: addSearchWordFragment creates it only when null, and
	 * removeSearchWordFragment sets it back to null.
	 */
	private SearchHistoryHotFragment mSearchWordFra;
	public SearchFragment() {
		super(true,null);
	}
	
	/**
	 * With a keyword argument, the tabs are built for it, the field is filled, saved history is
	 * merged and the search runs with the keyboard hidden. Without one, the tabs stay hidden and
	 * the panel and keyboard are shown. Listeners are registered last, so the initial setText
	 * never reaches the text watcher.
	 */
	@Override
	protected void initUi(Bundle savedInstanceState) {
		String keyword = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			keyword = bundle.getString(BUNDLE_KEYWORD);
		}

		mSearchText = (EditText) findViewById(R.id.search_et);
		// Caps input at 100 characters.
		mSearchText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		mTabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		mTabs.setDisallowInterceptTouchEventView((ViewGroup)mTabs.getParent());
		mListView = (ListView) findViewById(R.id.suggest_listview);
		mSuggestAdapter = new SuggestWordAdapter(getActivity(),
				new ArrayList<Object>());
		mListView.setAdapter(mSuggestAdapter);
		initTabs(keyword);
		mSearchBtn = (ImageButton) findViewById(R.id.btn_search);
		mClearBtn = (ImageButton) findViewById(R.id.btn_clear);

		boolean needShowSearchWordFragment = true;
		if (!TextUtils.isEmpty(keyword)) {
			mHasUserSearchAction = true;
			mSearchText.setText(keyword);
			mSearchText.setSelection(mSearchText.getText().length());
			mClearBtn.setVisibility(View.VISIBLE);
			needShowSearchWordFragment = false;
			// The history panel, which loads the saved history, is not shown, so the history is
			// read here and the search adds to it instead of replacing it.
			try {
				List<String> saved = new Gson().fromJson(SharedPreferencesUtil.getInstance(getActivity()).getString(ALiPrefConstants.SEARCH_HISTORY_WORD),
						new TypeToken<List<String>>() {}.getType());
				if (saved != null) {
					mHistoryList.addAll(saved);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
			// initTabs has already given the pager an adapter for this keyword, so loadSearch
			// finds mTabAdaper set and reuses it.
			loadSearch();
			// Pans instead of resizing, and keeps the keyboard hidden while results are shown.
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			mClearBtn.setVisibility(View.GONE);
		}

		if (needShowSearchWordFragment) {
			mTabs.setVisibility(View.GONE);
			mPager.setVisibility(View.GONE);
			openSoftInput();
			addSearchWordFragment();
		}
		regListener();
		getSlideView().setSlideRight(true);
	}

	private void regListener() {

		findViewById(R.id.btn_clear).setOnClickListener(this);
		mSearchBtn.setOnClickListener(this);
		mSearchText.setOnClickListener(this);

		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returns true for every action, so the editor consumes all of them, but only the
				// search action starts a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					loadSearch();
				}
				return true;
			}

		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// List positions include header views, so they are shifted to adapter indexes, and
				// taps outside the data range are ignored.
				int realPosi = position
						- mListView.getHeaderViewsCount();
				if (realPosi < 0 || realPosi >= mSuggestAdapter.getCount()) {
					return;
				}

				Object object = mSuggestAdapter.getItem(realPosi);
				if (object == null)
					return;

				// Set before setText so the watcher skips a suggestion request for the chosen
				// text; albums search by their title, queries by their keyword.
				mHasUserSearchAction = true;
				if (object != null && object instanceof AlbumResult) {
					mSearchText.setText(((AlbumResult) object).getAlbumTitle());
				} else {
					if (object != null && object instanceof QueryResult) {
						mSearchText.setText(((QueryResult) object).getKeyword());
					}
				}
				loadSearch();
			}

		});

		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit invalidates shown results: the tabs hide and mHasSearched resets, so
				// the next submit queries again.
				mHasSearched = false;
				mTabs.setVisibility(View.GONE);
				mPager.setVisibility(View.GONE);
				if (s.length() == 0) {
					mClearBtn.setVisibility(View.GONE);
					// Empty text brings the panel back and drops old suggestions.
					addSearchWordFragment();
					mSuggestAdapter.clear();
					mListView.setVisibility(View.GONE);
				} else {
					mClearBtn.setVisibility(View.VISIBLE);
					removeSearchWordFragment();
					// Only user typing fetches suggestions; a code-set text consumes the flag
					// once.
					if(!mHasUserSearchAction){
						loadSuggestWord(s.toString());
					}else{
						mListView.setVisibility(View.GONE);
						mHasUserSearchAction = false;
					}
				}
			}

		});
	}

	/**
	 * Shows the list at once and fills it when the reply arrives, album matches first, then
	 * keyword matches. A failed request hides the list, a null reply leaves it unchanged, and
	 * replies that come once the UI can no longer be updated are dropped.
	 */
	protected void loadSuggestWord(String keyWord) {
		if (TextUtils.isEmpty(keyWord)) {
			return;
		}
		mListView.setVisibility(View.VISIBLE);
		Map<String, String> params = new HashMap<String, String>();
		params.put(DTransferConstants.SEARCH_KEY, keyWord);
		CommonRequest.getSuggestWord(params, new IDataCallBack<SuggestWords>() {

			@Override
			public void onSuccess(SuggestWords object) {
				if (!canUpdateUi()) {
					return;
				}
				if (object == null) {
					return;
				}
				List<Object> result = new ArrayList<Object>();
				if (object.getAlbumList() != null) {
					result.addAll(object.getAlbumList());
				}
				if (object.getKeyWordList() != null) {
					result.addAll(object.getKeyWordList());
				}
				mSuggestAdapter.clear();
				mSuggestAdapter.addListData(result);
			}

			@Override
			public void onError(int code, String message) {
				if (!canUpdateUi()) {
					return;
				}
				mListView.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Builds the pager adapter only for a non-empty keyword; otherwise loadSearch builds it on the
	 * first submit.
	 */
	private void initTabs(String kw) {
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabs.setTabPaddingLeftRight(BaseUtil.dp2px(getActivity(), 17));
		mPager = (ViewPager) findViewById(R.id.content);
		if (!TextUtils.isEmpty(kw)) {
			setViewPagerAdapter(kw);
		}
		mTabs.setOnPageChangeListener(this);
	}

	/**
	 * Two tabs, album then track, both SearchDataFragment pages that get a content type and the
	 * keyword in their arguments; tab 0 is marked active.
	 */
	private void setViewPagerAdapter(String kw) {
		List<TabCommonAdapter.FragmentHolder> fragList = new ArrayList<TabCommonAdapter.FragmentHolder>();
		Bundle albumArgs = new Bundle();
		albumArgs.putInt(SearchDataFragment.BUNDLE_CONTENT_TYPE, SearchDataFragment.TYPE_ALBUM);
		albumArgs.putString(SearchFragment.BUNDLE_KEYWORD, kw);
		fragList.add(new TabCommonAdapter.FragmentHolder(SearchDataFragment.class, "专辑", albumArgs));
		Bundle trackArgs = new Bundle();
		trackArgs.putInt(SearchDataFragment.BUNDLE_CONTENT_TYPE, SearchDataFragment.TYPE_TRACK);
		trackArgs.putString(SearchFragment.BUNDLE_KEYWORD, kw);
		fragList.add(new TabCommonAdapter.FragmentHolder(SearchDataFragment.class, "声音", trackArgs));
		
		// The child fragment manager makes the result pages children of this fragment.
		mTabAdaper = new TabCommonAdapter(getChildFragmentManager(), fragList);
		mPager.setAdapter(mTabAdaper);
		mTabs.setViewPager(mPager);
		mTabs.updateActivateTab(0);
	}

	/**
	 * This screen has nothing to fetch itself, so it reports an OK load at once.
	 */
	@Override
	protected void loadData() {
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
	}

	/**
	 * Blank or whitespace-only text shows a toast and stops. Otherwise the keyword goes to the
	 * front of the history and is saved before any result page is touched.
	 */
	private void loadSearch() {
		String kw = "";
		if (mSearchText.getText() != null)
			kw = mSearchText.getText().toString().trim();
		if (TextUtils.isEmpty(kw)) {
			showToastLong("请输入搜索关键字!");
			return;
		}
		hideSoftInput();
		buildHistory(kw);
		saveHistory();
		
		mListView.setVisibility(View.GONE);
		removeSearchWordFragment();
		// The adapter is built only once; later keywords reach the pages through setKeyword, not a
		// new adapter.
		if (mPager.getAdapter() == null) {
			setViewPagerAdapter(kw);
		}
		mTabs.setVisibility(View.VISIBLE);
		mPager.setVisibility(View.VISIBLE);
		
		SearchDataFragment fra = (SearchDataFragment)mTabAdaper.getFragmentAtPosition(mPager.getCurrentItem());
		// Searches only if nothing was searched since the last edit or the page's keyword differs:
		// submitting "abc" twice without editing searches once.
		if(fra != null && (!mHasSearched || !TextUtils.equals(fra.getKeyword(), kw))){
			mHasSearched = true;
			fra.setKeyword(kw);
			fra.doSearch();
		}		
	}

	private void hideSoftInput() {

		if (mSearchText != null) {
			mSearchText.clearFocus();
		}

		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		}
	}

	private void openSoftInput() {
		// Runs 250 ms later; getActivity is checked again then, because the fragment may have
		// detached in the meantime.
		mSearchText.postDelayed(new Runnable() {

			@Override
			public void run() {
				mSearchText.requestFocus();
				if (getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mSearchText, 0);
				}

			}
		}, 250);

	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_search;
	}

	/**
	 * Attaches a panel only when none is held, so repeated empty-text edits never stack panels.
	 * Its history callback replaces mHistoryList with the stored list, a word tap fills the field
	 * and searches, and clear empties and saves the history.
	 */
	private void addSearchWordFragment() {
		
		if (getFragmentManager()==null) {
			return;
		}
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				
		if (mSearchWordFra==null) {
			mSearchWordFra = SearchHistoryHotFragment.getInstance();
			mSearchWordFra.setOnItemClickListener(new SearchHistoryHotFragment.OnItemClickListener() {
				
				@Override
				public void onLoadedHistoryData(List<String> data) {
					if(mHistoryList == null){
						mHistoryList = new ArrayList<String>();
					}
					if (data!=null) {
						mHistoryList.clear();
						mHistoryList.addAll(data);						
					}
				}
				
				@Override
				public void onItemClick(View view, String keyword) {
					// Set before setText so the watcher fetches no suggestions for the tapped
					// word.
					mHasUserSearchAction = true;
					mSearchText.setText(keyword);
					mSearchText.setSelection(mSearchText.getText().length());
					mSearchText.requestFocus();
					loadSearch();					
				}

				@Override
				public void onClearHistory(View view) {
					clearHistory();
				}
			});
			ft.add(R.id.fragment_container, mSearchWordFra, "search_word");
			// commitAllowingStateLoss lets this run after state has been saved, though the change
			// is lost if that state is restored.
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that the helper rejects are dropped.
		if (!OneClickHelper.getInstance().onClick(v)) {
			return;
		}
		int id = v.getId();
		switch (id) {

		case R.id.btn_search: {
			loadSearch();
			break;
		}
		case R.id.search_et:
			// Tapping the unfocused field moves the cursor to the end.
			if (!mSearchText.isFocused()) {
				if (mSearchText.getText() != null) {
					mSearchText.setSelection(mSearchText.getText().length());
				}

			}
			break;
		case R.id.btn_clear: {
			// Clearing fires the watcher, which hides results and restores the panel.
			mSearchText.setText("");
			break;
		}
		}
	}

	/**
	 * Finds the panel by its tag, not through mSearchWordFra, then nulls the field so the next add
	 * makes a new panel.
	 */
	private void removeSearchWordFragment() {
		
		FragmentManager fm = getChildFragmentManager();
		if(fm == null) return;
		if(fm.findFragmentByTag("search_word") == null){
			return;			
		}
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.remove(fm.findFragmentByTag("search_word"));		
		ft.commitAllowingStateLoss();
		
		mSearchWordFra = null;
	}

	@Override
	public void onDestroyView() {
		mTabs.realseRes();
		mTabs.setOnPageChangeListener(null);
		super.onDestroyView();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	/**
	 * Each tab switch reruns loadSearch for the newly current page; sliding the screen away is
	 * allowed only on the first tab.
	 */
	@Override
	public void onPageSelected(int position) {
		loadSearch();
		if(getSlideView() != null){
			if(position == 0){
				getSlideView().setForbidSlide(false);
			}else
				getSlideView().setForbidSlide(true);
		}
	}

	@Override
	public void onPause() {
		// History is saved on every pause, not only after a search.
		hideSoftInput();
		saveHistory();
		super.onPause();
	}

	/**
	 * Moves kw to the front, removing an equal earlier entry, then keeps at most HISTORY_COUNT.
	 * For example, [a,b,c,d,e] plus c gives [c,a,b,d,e], and plus f gives [f,a,b,c,d].
	 */
	private void buildHistory(String kw) {
		if (mHistoryList == null) {
			mHistoryList = new ArrayList<String>();
		}
		for (String str : mHistoryList) {
			if (TextUtils.equals(str, kw)) {
				mHistoryList.remove(str);
				// Stops right after removing, so the loop never goes on over the changed list.
				break;
			}
		}
		if (!TextUtils.isEmpty(kw)) {
			mHistoryList.add(0, kw);
		}
		if (mHistoryList.size() > HISTORY_COUNT) {
			mHistoryList = mHistoryList.subList(0, HISTORY_COUNT);
		}
	}
	
	/**
	 * Writes the whole list as a JSON array under the history key that initUi and the panel read
	 * back; any failure is only logged.
	 */
	private void saveHistory(){
		
		SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(getActivity());
		if(mHistoryList != null){

			try {
				util.saveString(ALiPrefConstants.SEARCH_HISTORY_WORD, new Gson().toJson(mHistoryList));						
			} catch (Exception e) {
				Logger.e(e);	
			}							
		}
	}
	
	/**
	 * Saves right after clearing, so the panel's next load finds an empty list.
	 */
	private void clearHistory(){
		if(mHistoryList != null){
			mHistoryList.clear();	
			saveHistory();
		}		
	}
}
