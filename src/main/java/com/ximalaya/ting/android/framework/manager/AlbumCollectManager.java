/*
 * Holds one process-wide list of collected albums. The list is loaded from the SharedPreferences
 * key COLLECT_ALLBUM as Gson JSON and written back after each change. Albums are matched by id,
 * and new ones go to the front. Each saveData call first notifies every registered
 * IDataChangedCallback and then persists the list. release drops the listeners and the instance,
 * so the next getInstance reloads from storage.
 */
package com.ximalaya.ting.android.framework.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AlbumCollectManager {
    /**
     * isCountExceedAllow reports true at 10 or more albums; putAlbum does not enforce this limit.
     */
    private static final int MAX_ALLOW_COUNT = 10;
    private static AlbumCollectManager mInstance;
    private Context mCon;
    private List<Album> mAlbumList = null;
    private List<IDataChangedCallback> mDataChangeCallbackList =  new ArrayList<IDataChangedCallback>();
    /**
     * When app is null, BaseApplication.mAppInstance is used instead. If both are null, mCon stays
     * null, updateData does nothing and mAlbumList stays null, so the methods that check for null
     * do nothing.
     */
    private AlbumCollectManager(Context app) {
        if(app != null){
            mCon = app.getApplicationContext();
        }else{
            mCon = BaseApplication.mAppInstance;
        }
        updateData();
    }

    /**
     * The Context is used only when the instance is first created; later calls ignore app until
     * release clears mInstance.
     */
    public static AlbumCollectManager getInstance(Context app) {
        if (mInstance == null) {
            synchronized (AlbumCollectManager .class) {
                mInstance = new AlbumCollectManager(app);
            }
        }
        return mInstance;
    }

    public void clearAll() {
        if (mAlbumList != null) {
            mAlbumList.clear();
            saveData();
        }
    }
    
    /**
     * A position at or beyond the size is ignored, with no save and no notification.
     */
    public void deleteAlbum(int position) {
        if (mAlbumList != null && position < mAlbumList.size()) {
            mAlbumList.remove(position);
            saveData();
        }
    }
    
    /**
     * Removes the first album with a matching id. After a non-empty scan, saveData runs and
     * listeners fire even if no id matched; an empty list returns before that.
     */
    public void deleteAlbum(Album album) {
        if (mAlbumList != null && album != null) {
            if (mAlbumList.size() == 0) {
                return;
            }
            Iterator<Album> iterator = mAlbumList.iterator();
            while (iterator.hasNext()) {
                Album t = iterator.next();
                if (t != null && t.getId() == album.getId()) {
                    iterator.remove();
                    break;
                }
            }
            saveData();
        }
    }
        
    /**
     * Linear search by id; returns the first match, or null if none.
     */
    public Album getAlbum(long albumId) {
        Album temp = null;
        if (mAlbumList != null && mAlbumList.size() != 0) {
            for (Album info : mAlbumList) {
                if (info.getId() == albumId) {
                    temp = info;
                    break;
                }
            }
        }
        return temp;
    }
    
    /**
     * A null or empty list is reloaded from preferences first. The live list is returned, so
     * changes a caller makes to it skip saveData and the listeners.
     */
    public List<Album> getAlbumList() {
        if (mAlbumList == null || mAlbumList.size() == 0) {
            updateData();
        }
        return mAlbumList;
    }

    /**
     * An album whose id is already present is skipped without saving. New albums go to index 0, so
     * the list runs newest first. Example: ids [7, 3] plus 5 gives [5, 7, 3]; adding 7 again
     * leaves the list unchanged.
     */
    public void putAlbum(Album tAlbum) {
        if (mAlbumList != null && tAlbum != null) {
            Iterator<Album> iterator = mAlbumList.iterator();
            while (iterator.hasNext()) {
                Album t = iterator.next();                
                if (t.getId() == tAlbum.getId()) {
                    return;
                }
            }
            mAlbumList.add(0,tAlbum);
            saveData();
        }
    }

    public boolean isCollect(Album tAlbum) {
        boolean result = false;
        if (mAlbumList != null && tAlbum != null) {
            Iterator<Album> iterator = mAlbumList.iterator();
            while (iterator.hasNext()) {
                Album t = iterator.next();
                if (t.getId() == tAlbum.getId()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * A missing or empty string, or a JSON parse failure, leaves mAlbumList as it was. Only a list
     * that is still null is replaced with an empty LinkedList.
     */
    private void updateData() {
        if(mCon != null){            
            
            String collectAlbumStr = SharedPreferencesUtil.getInstance(mCon).getString("COLLECT_ALLBUM");
            Log.e("COLLECT_ALLBUM", collectAlbumStr);
            List<Album> albumList = null;
            if(collectAlbumStr != null && !collectAlbumStr.equals("")){
                try {
                    albumList = new Gson().fromJson(collectAlbumStr, new TypeToken<List<Album>>(){}.getType());
                    mAlbumList = albumList;
                } catch (Exception e) {}
            }
            if(mAlbumList == null){
                mAlbumList = new LinkedList<Album>();
            }
        }
    }

    /**
     * Listeners run before the JSON is written, so during the callback they see the new in-memory
     * list while storage still holds the old one.
     */
    private void saveData() {
        notifyDataSetChanged();
        Gson gson = new Gson();
        String albumStr = gson.toJson(mAlbumList);
        SharedPreferencesUtil.getInstance(mCon).saveString("COLLECT_ALLBUM", albumStr);
    }

    public boolean isCountExceedAllow() {
        List<Album> data = getAlbumList();
        if (data != null && data.size() >= MAX_ALLOW_COUNT) {
            return true;
        }
        return false;
    }
    private void notifyDataSetChanged(){
        for(IDataChangedCallback l : mDataChangeCallbackList){
            if(l != null){
                l.onDataChanged();
            }
        }
    }
    /**
     * There is no duplicate check, so a listener registered twice is called twice on each change.
     */
    public void setOnDataChangedListener(IDataChangedCallback l){
        mDataChangeCallbackList.add(l);
    }
    public void removeDataChangedListener(IDataChangedCallback l){
        mDataChangeCallbackList.remove(l);
    }
    /**
     * Objects still holding this instance can keep using it, but they no longer notify anyone;
     * getInstance then builds a fresh instance from storage.
     */
    public void release(){
        mDataChangeCallbackList.clear();
        mInstance = null;
    }

}
