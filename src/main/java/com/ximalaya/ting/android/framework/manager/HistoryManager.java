/*
 * Persists listening history in SharedPreferences through one shared instance: a recent-track
 * list, a recent-radio list, a map from album id to that album's last played track as JSON, a map
 * from track id to playback position, and a snapshot of the player's current playlist and index.
 * The constructor loads the four history stores. Each put, delete or clear changes the in-memory
 * copy first, then rewrites that whole store and calls every registered callback. The two lists
 * are held as CopyOnWriteArrayList, so putSound and putRadio can remove entries while looping over
 * them. The getters reload from storage whenever their cached copy is null or empty.
 */
package com.ximalaya.ting.android.framework.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HistoryManager {
    /**
     * Set once by getInstance and cleared by release; the next getInstance then builds a new
     * instance that reloads everything from storage.
     */
    private static HistoryManager mInstance;

    /* 试听历史列表 */
    private List<Track> mTrackList = null;

    /*历史收听电台列表*/
    private List<Radio> mRadios = null;

    /**
     * Every load method skips its work when this is null, which leaves the lists null and makes
     * putSound and putRadio do nothing.
     */
    private Context mCon;
    /**
     * Size cap shared by the track and radio lists. A put on a full list drops the last entry
     * before inserting at the head: with 50 entries and a new id, index 49 is removed and the list
     * stays at 50.
     */
    private int mMaxLength = 50;
    private List<IDataChangedCallback> mDataChangedCallbackList = new ArrayList<IDataChangedCallback>();
    /**
     * Album id as a decimal string mapped to the Gson JSON of that album's most recently played
     * Track.
     */
    private HashMap<String, String> albumLastPlayedHashMap = null;
    /**
     * Track id as a decimal string mapped to the saved playback position, also as a string.
     */
    private HashMap<String, String> historyListenerHashMap = null;
    /**
     * 非线程安全
     */
    private HistoryManager(Context context) {
		if(context != null){
			mCon = context.getApplicationContext();
		}else{
    		mCon = BaseApplication.mAppInstance;
    	}
		// Each of the four loads reads a separate preference key, so their order does not matter.
		updateHistoryList();
		updateRadioHistoryList();
		updateAlbumLastPlayedSound();
		updateSoundListenerMap();
    }

    /**
     * @param context
     * @return
     */
    public static HistoryManager getInstance(Context context) {
    	// A null context throws here, before the constructor's fallback is reached.
    	if (mInstance == null) {
    		synchronized (HistoryManager.class) {
    			if (mInstance == null) {
    				// Only the first caller's context is used; contexts passed on later calls are
    				// ignored.
    				mInstance = new HistoryManager(context.getApplicationContext());
    			}
    		}
    	}
    	return mInstance;
    }

    /**
     * 清除全部试听历史
     */
    public void clearAll(){
    	if (mTrackList != null) {
    		mTrackList.clear();
    		saveData();
    	}
    }

    /**
     * 清除所有历史收听电台
     */
    public void clearAllRadio(){
    	if (mRadios != null) {
    		mRadios.clear();
    		saveDataWithRadio();
    	}
    }

    /**
     * 删除针对position的历史信息
     * @param position 在试听历史列表中的位置
     */
    public void deleteSound(int position) {
    	// Positions at or past the end are ignored and nothing is saved.
    	if (mTrackList != null && position < mTrackList.size()) {
    		mTrackList.remove(position);
    		saveData();
    	}
    }

    public void deleteSoundListener(long trackId) {
    	// The map is reloaded from storage before removing. Keys are the id in decimal, so 123 is
    	// looked up as "123".
    	updateSoundListenerMap();
		if(historyListenerHashMap != null && historyListenerHashMap.containsKey(""+trackId)){
			historyListenerHashMap.remove(""+trackId);
			saveSoundListenerData();
		}
    }

    public void deleteRadio(int position) {
    	if (mRadios != null && position < mRadios.size()) {
    		mRadios.remove(position);
    		saveDataWithRadio();
    	}

    }
    /**
     * 获取对应radioId的历史收听电台信息
     * @param radioId
     * @return
     */
    public Radio getHistoryInfoByRadioID(long radioId) {
    	Radio info = null;
    	if (mRadios != null && mRadios.size() != 0) {
    		// Linear scan that returns the first radio whose id matches, or null.
    		for (Iterator it = mRadios.iterator(); it.hasNext(); ) {
    			Radio temp = (Radio) it.next();
    			if (temp.getDataId() == radioId) {
    				info = temp;
    				break;
    			}
    		}
    	}
    	return info;
    }

    /**
     * 获取对应trackId的历史信息
     * @param trackId
     * @return 如果没找到返回null
     */
    public Track getHistoryInfo(int trackId) {
    	Track info = null;
    	if (mTrackList != null && mTrackList.size() != 0) {
    		for (Iterator it = mTrackList.iterator(); it.hasNext(); ) {
    			Track temp = (Track) it.next();
    			if (temp.getDataId() == trackId) {
    				info = temp;
    				break;
    			}
    		}
    	}
    	return info;
    }

    /**
     * 获取历史试听列表，如果实例被回收，数据的获取回事一个耗时的过程
     * @return list
     */
    public List<Track> getTrackList() {
    	// An empty cached list triggers a storage read on every call, and the result can still be
    	// null when no context is available.
    	if (mTrackList == null || mTrackList.size() == 0) {
    		updateHistoryList();
    	}
    	return mTrackList;
    }

    /**
     * 获取历史收听电台，如果实例被回收，数据的获取回事一个耗时的过程
     * @return list
     */
    public List<Radio> getHisRadioList() {
    	if (mRadios == null || mRadios.size() == 0) {
    		updateRadioHistoryList();
    	}
    	return mRadios;
    }
    /**
     * 获取去除活动直播后的历史收听电台
     * @return list
     */
    public List<Radio> getHisRadiosRemoveNavLive() {
    	// The radios marked as activity live are filtered into a new list; mRadios itself is left
    	// unfiltered.
    	mRadios = getHisRadioList();
    	List<Radio> radios = new ArrayList<Radio>();
    	for (int i = 0; i < mRadios.size(); i++) {
			if(!mRadios.get(i).isActivityLive()){
				radios.add(mRadios.get(i));
			}
		}
    	return radios;
    }

    /**
     * 数据发生改变时，通过该方法通知所有注册的callback
     */
    private void notifyDataSetChanged() {
    	// Callbacks run synchronously on the caller's thread, in the order they were registered.
    	// Because this is a plain ArrayList, a callback must not register or remove listeners
    	// while inside onDataChanged.
    	for (IDataChangedCallback l : mDataChangedCallbackList) {
    		if (l != null) {
    			l.onDataChanged();
    		}
    	}
    }

    /**
     * 插入历史收听电台
     * @param radio 电台信息
     */
	public void putRadio(Radio radio) {
        if (mRadios != null && radio != null) {
        	try {
	            // Every entry with the same id is removed, not only the first.
	            for (Radio tRadio : mRadios) {
	                if (tRadio.getDataId() == radio.getDataId()) {
	                	mRadios.remove(tRadio);
	                }
	            }
	            // The cap is checked after duplicates are removed, so re-adding a radio that is
	            // already in a full list removes only its old entry and not the tail.
	            if (mRadios.size() >= mMaxLength) {
	                mRadios.remove(mRadios.size() - 1);
	            }
	            mRadios.add(0, radio);
        		saveDataWithRadio();
        	}catch(Exception e) {
        		// Any exception is reported to analytics, and the list may be left partly changed
        		// without being saved.
        		MobclickAgent.reportError(mCon, "手动发送错误："+"putRadio class@"+this.getClass().getName()+e.getMessage());
        	}

        }
	}
	public void putSoundListener(long trackId,long curPos){
		// Zero or negative ids or positions are ignored, so a position of 0 never replaces an
		// older saved position.
		if (trackId <= 0 || curPos <= 0) {
			return;
		}
		if(historyListenerHashMap == null){
			historyListenerHashMap = new HashMap<String, String>();
		}
		historyListenerHashMap.put(""+trackId, ""+curPos);
		// This check always passes right after a put, so every accepted position is saved.
		if(!historyListenerHashMap.isEmpty()){
			saveSoundListenerData();
		}
	}

	private synchronized void saveSoundListenerData(){
		SharedPreferencesUtil.getInstance(mCon).saveHashMap("history_listener_pos", historyListenerHashMap);
		notifyDataSetChanged();
	}

	public HashMap<String,String> getSoundListenerData(){
		if(historyListenerHashMap == null || historyListenerHashMap.isEmpty()){
			updateSoundListenerMap();
		}
		// Returns the manager's own map rather than a copy, or null when it is empty.
		return historyListenerHashMap.isEmpty() ? null:historyListenerHashMap;
	}

	public void putLastPlayedSound(Track track){
		if(track != null){
			if(albumLastPlayedHashMap == null){
				albumLastPlayedHashMap = new HashMap<String, String>();
			}
        	// The track is serialized even when it has no album, in which case the result is
        	// discarded.
        	Gson gson = new Gson();
			String trackStr = gson.toJson(track);
			if(albumLastPlayedHashMap != null && track.getAlbum() != null){
				// Holds one entry per album, so a newer track from the same album replaces the
				// older one.
				albumLastPlayedHashMap.put(track.getAlbum().getAlbumId()+"",trackStr);
				saveLastPlayedSound();
			}
		}
	}

	private synchronized void saveLastPlayedSound(){
		if (mCon == null) {
			return;
		}
		SharedPreferencesUtil.getInstance(mCon).saveHashMap("history_album_last_played", albumLastPlayedHashMap);
		notifyDataSetChanged();
	}

	public Track getLastPlayedSound(long albumId){
		if(albumId > 0){
			if(albumLastPlayedHashMap == null || albumLastPlayedHashMap.isEmpty()){
				updateAlbumLastPlayedSound();
			}
			if(albumLastPlayedHashMap.containsKey(albumId+"")){
				String trackStr = albumLastPlayedHashMap.get(albumId+"");
				if(!TextUtils.isEmpty(trackStr)){
		        	Gson gson = new Gson();
		        	try {
		        		// Malformed JSON gives null instead of an exception.
		        		return gson.fromJson(trackStr, Track.class);
					} catch (Exception e) {
						return null;
					}
				}
			}
		}
		return null;
	}

    /**
     * 插入音频历史试听
     * @param sInfo 音频信息
     */
	public void putSound(Track sInfo) {
        if (mTrackList != null && sInfo != null) {
            try {
            	for (Track track:mTrackList) {
        			// Removes entries with the same track id, and also any entry from the same
        			// album when the album id is positive, so the history keeps at most one track
        			// per album. For example, putting track 2 of album 7 removes track 1 of album
        			// 7. Tracks with no album or album id 0 are matched by track id only.
        			if(track.getDataId() == sInfo.getDataId() || (track.getAlbum() != null && sInfo.getAlbum() != null && track.getAlbum().getAlbumId() == sInfo.getAlbum().getAlbumId() && track.getAlbum().getAlbumId() > 0)){
        				mTrackList.remove(track);
        			}
        		}
                if (mTrackList.size() >= mMaxLength) {
                	mTrackList.remove(mTrackList.size() - 1);
                }
                mTrackList.add(0, sInfo);
        		saveData();
        	}catch(Exception e) {
        		MobclickAgent.reportError(mCon, "手动发送错误："+"putSound class@"+this.getClass().getName()+e.getMessage());
        	}
        }
	}

    /**
     * 删除注册的callback
     * @param l callback
     */
	public void removeHistoryUpdateListener(IDataChangedCallback l) {
		mDataChangedCallbackList.remove(l);
	}

    /**
     * 保存试听历史到SharedPreferences中
     */
	private synchronized void saveData() {
		Gson gson = new Gson();
		// The whole list is rewritten as one JSON string. The synchronized modifier serializes the
		// saves but not the list changes made before them.
		String historyString = gson.toJson(mTrackList);
		SharedPreferencesUtil.getInstance(mCon).saveString("history_listener_data",historyString);
		notifyDataSetChanged();
	}

    /**
     * 保存电台历史收听到SharedPreferences中
     */
	private synchronized void saveDataWithRadio() {
		Gson gson = new Gson();
		String historyString = gson.toJson(mRadios);
		SharedPreferencesUtil.getInstance(mCon).saveString("history_radio_data",historyString);
		notifyDataSetChanged();
	}
    /**
     * 注册DataChanged监听
     * @param l 监听器
     */
	public void setOnHistoryUpdateListener(IDataChangedCallback l) {
		// Duplicates are not checked, so a callback added twice is notified twice, and one
		// removeHistoryUpdateListener call removes only one of the two.
		mDataChangedCallbackList.add(l);
	}

    /**
     * 从SharedPreferences获取历史电台收听的保存数据
     */
    private void updateRadioHistoryList() {
    	if (mCon != null) {
    		// A parse failure is swallowed, and mRadios keeps its previous value, or becomes a new
    		// empty list if it was null.
    		String historyString = SharedPreferencesUtil.getInstance(mCon).getString("history_radio_data");
    		if (!TextUtils.isEmpty(historyString)) {
	        	Gson gson = new Gson();
	        	Type type = new TypeToken<List<Radio>>() {}.getType();
	        	try {
					List<Radio> radios = gson.fromJson(historyString, type);
					if (radios != null) {
						// The parsed list is copied into a CopyOnWriteArrayList so that putRadio
						// can remove entries while iterating.
						mRadios = new CopyOnWriteArrayList<Radio>(radios);
					}
	        	} catch (Exception e) {
	        	}
    		}
    		if (mRadios == null) {
    			mRadios = new CopyOnWriteArrayList<Radio>();
    		}
    	}
	}

    /**
     * 从SharedPreferences获取历史试听的保存数据
     */
    private void updateHistoryList() {
    	if (mCon != null) {
    		String historyString = SharedPreferencesUtil.getInstance(mCon).getString("history_listener_data");
    		if (!TextUtils.isEmpty(historyString)) {
	        	Gson gson = new Gson();
	        	Type type = new TypeToken<List<Track>>() {}.getType();
	        	try {
					List<Track> trackList = gson.fromJson(historyString, type);
					if (trackList != null) {
						mTrackList = new CopyOnWriteArrayList<Track>(trackList);
					}
	        	} catch(Exception e) {
	        	}
    		}
    		if (mTrackList == null) {
    			mTrackList = new CopyOnWriteArrayList<Track>();
    		}
    	}
    }

	private void updateAlbumLastPlayedSound() {
    	if (mCon != null) {
			// Storage may hold nothing under this key; the null check below then replaces the
			// result with an empty map.
			albumLastPlayedHashMap = SharedPreferencesUtil.getInstance(mCon).getHashMapByKey("history_album_last_played");
			if(albumLastPlayedHashMap == null){
				albumLastPlayedHashMap = new HashMap<String, String>();
			}
    	}
	}

	private void updateSoundListenerMap() {
    	if (mCon != null) {
			historyListenerHashMap = SharedPreferencesUtil.getInstance(mCon).getHashMapByKey("history_listener_pos");
			if(historyListenerHashMap == null){
				historyListenerHashMap = new HashMap<String, String>();
			}
    	}
	}

	public void savePlayList() {
		// Saves the player's current list and current index. Nothing is saved when the list is
		// missing or empty, or when its first track has kind "radio"; only the first track is
		// checked, and any serialization error is swallowed.
		CommonTrackList commonTrackList = XmPlayerManager.getInstance(mCon).getCommonTrackList();
		if(commonTrackList == null || commonTrackList.getTracks() == null || commonTrackList.getTracks().size() == 0){
			return;
		}
		Object object = commonTrackList.getTracks().get(0);
		if(object != null && object instanceof Track){
			String kind= ((Track) object).getKind();
				if ("radio".equalsIgnoreCase(kind)) {
				return;
			}
		}
		try {
			Gson gson = new Gson();
			String playListStr = gson.toJson(commonTrackList);
			SharedPreferencesUtil.getInstance(mCon).saveString("history_play_list", playListStr);
			int playIndex = XmPlayerManager.getInstance(mCon).
					getCurrentIndex();
			SharedPreferencesUtil.getInstance(mCon).saveInt("history_play_index", playIndex);
		} catch (Exception e) {
		}

	}

	/**
	 * Rebuilds the saved playlist, gives it to the player at the saved index, and returns the
	 * track at that index. A missing index defaults to 0. An index outside 0 to size-1 returns
	 * null and leaves the player untouched; for example, 3 tracks with a saved index of 3 gives
	 * null.
	 */
	public Track setHistoryPlayListToPlayer(){
		String playListStr = SharedPreferencesUtil.getInstance(mCon).
				getString("history_play_list");
		try {
        	if(TextUtils.isEmpty(playListStr)){
        		return null;
        	}else{
        		Type objectType;
        		objectType = new TypeToken<CommonTrackList<Track>>(){}.getType();
            	Gson gson=new Gson();
				CommonTrackList<Track> commonTrackList = gson.fromJson(playListStr, objectType);
            	if(commonTrackList == null){
            		return null;
            	}
            	List<Track> list = commonTrackList.getTracks();
        		if(list == null || list.size() == 0){
        			return null;
        		}else{
            		int  playIndex = SharedPreferencesUtil.getInstance(mCon).getInt("history_play_index"
                            , 0);
        			if(!(playIndex < list.size()) || playIndex < 0){
        				return null;
        			}else{
                		XmPlayerManager.getInstance(mCon).setPlayList
                                (commonTrackList, playIndex);
        				return list.get(playIndex);
        			}
        		}
        	}
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * 释放资源
     */
	public void release() {
		// Only the callbacks are cleared; this object keeps its lists, but getInstance will no
		// longer return it.
		mDataChangedCallbackList.clear();
		mInstance = null;
	}
}
