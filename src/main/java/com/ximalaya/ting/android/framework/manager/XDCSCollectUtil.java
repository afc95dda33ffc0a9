/*
 * Buffers analytics events in memory, mirrors them to SharedPreferences with a running sequence
 * number, and posts them on a background pool by calling a request class looked up through
 * reflection. The static helpers attach trace-header JSON to views as tags and find it again by
 * walking up the view hierarchy. getInstanse(Context) must run before anything that reads
 * mContext, such as init, produceEvent or saveEvents. produceEvent appends an event and persists
 * the buffer, while statOfflineEvent serializes the buffer, clears it and posts it. statIting
 * posts one event at once and never touches the buffer.
 */
package com.ximalaya.ting.android.framework.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.opensdk.model.xdcs.BaseEvent;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;
import com.ximalaya.ting.android.player.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class XDCSCollectUtil{
	/**
	 * Zero means the stored value has not been loaded yet, and produceEvent loads it on first use.
	 */
	private int seqId = 0;
	/**
	 * Pending events; readEventsFromPrefs may replace this list with the deserialized one, and
	 * saveEvents writes it under "xdcs_event_record".
	 */
	private List<CommonEvent> events = new ArrayList<CommonEvent>();
	
	private static XDCSCollectUtil singleton;
	/**
	 * Shared by every instance and overwritten by each getInstanse(Context) call, even when the
	 * singleton already exists.
	 */
	private static Context mContext;
	private ExecutorService pool = Executors.newCachedThreadPool();
	
	public static final String XDCS_DATA_BUNDLE = "xdcs_data_bundle";
	public static final String XDCS_POSITION =  "position";
	public static final String XDCS_TITLE =  "title";
	public static final String XDCS_SEARCHPAGE =  "searchpage";
	/**
	 * These three header names are the only tracer keys that bindXDCSDataToView(Map, View) reads.
	 */
	public static final String XDCS_SID = "x-sId";
	public static final String XDCS_TID = "x-tId";
	public static final String XDCS_PID = "x-pId";
	public static final String XDCS_ID = "focus_id";
	public static final String XDCS_FOCUSFROM = "focusfrom";
	public static final String XDCS_VIEWID = "x-viewId";

	public static final String APP_NAME_HEADCONTENT = "head_content";
	public static final String SERVICE_HEADCONTENT = "head_content";
	public static final String APP_NAME_ITING = "iting";
	public static final String APP_NAME_FREETRAFFIC = "freetraffic";
	public static final String SERVICE_ITING = "iting";
	public static final String SERVICE_FREETRAFFIC = "freetraffic";
	
	public static final String APP_NAME_H5_JUMP = "h5_jump";
	public static final String SERVICE_POPUP_FREETRAFFIC = "popup_freetraffic";
	public static final String SERVICE_NEW_LIFE_SHOP = "new_life_shop";
	public static final String SERVICE_COOL_RING = "cool_ring";
	public static final String SERVICE_FOCUS = "focus";
	
	/*** 打赏服务 */
	public static final String APP_NAME_DASHANG = "shang";
	public static final String SERVICE_DASHANG_SHOW = "show_dashang";
	public static final String SERVICE_DASHANG_CLICK = "click_dashang";
	
	private XDCSCollectUtil() {
	}
	
	/**
	 * Restores events left in preferences; mContext must already be set.
	 */
	public void init(){
		readEventsFromPrefs();
	}
	
	/**
	 * Persists the buffer, interrupts pool tasks and drops the singleton, so the next getInstanse
	 * builds a fresh instance with an empty buffer and seqId 0.
	 */
	public void destory(){
		saveEvents();
		pool.shutdownNow();
		singleton = null;
	}
	
	/**
	 * Leaves mContext as it is, so persistence works only after getInstanse(Context) has been
	 * called at least once.
	 */
	public static XDCSCollectUtil getInstanse() {
		if (singleton == null) {
			synchronized (XDCSCollectUtil.class) {
				if (singleton == null) {
					singleton = new XDCSCollectUtil();
				}
			}
		}
		return singleton;
	}

	public static XDCSCollectUtil getInstanse(Context c) {
		mContext = c;
		if (singleton == null) {
			synchronized (XDCSCollectUtil.class) {
				if (singleton == null) {
					singleton = new XDCSCollectUtil();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * A null view does nothing, and empty data gives a model holding only viewId. For example,
	 * view id 42 with {"traceId":"t"} is stored as {"viewId":"42","traceId":"t"}.
	 */
	public static void bindXDCSDataToView(String xdcsData, View v){
		Gson gson = new Gson();
		if(v != null){
			HttpHeaderModel hhm = new HttpHeaderModel();
			if(!TextUtils.isEmpty(xdcsData))
				hhm = gson.fromJson(xdcsData, HttpHeaderModel.class);
			hhm.setViewId("" + v.getId());
			v.setTag(R.id.xdcs_id, gson.toJson(hhm));
		}
	}
	
	/**
	 * Only the first value of each list is used, and keys other than the three header names are
	 * ignored.
	 */
	public static void bindXDCSDataToView(Map<String, List<String>> tracer, View v){
		Gson gson = new Gson();
		if(v != null){
			HttpHeaderModel hhm = new HttpHeaderModel();
			if(tracer != null && !tracer.isEmpty()){
				for(Entry<String, List<String>> entry : tracer.entrySet()){
					if (entry.getKey().equals(XDCS_TID))// 当前traceId
						hhm.setTraceId(entry.getValue().get(0));
					else if (entry.getKey().equals(XDCS_SID))// 当前SpanId
						hhm.setSpanId(entry.getValue().get(0));
					else if (entry.getKey().equals(XDCS_PID))// 当前的父id
						hhm.setParentId(entry.getValue().get(0));
				}
			}
			hhm.setViewId("" + v.getId());
			v.setTag(R.id.xdcs_id, gson.toJson(hhm));
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void addXDCSParams(View view, Map<String, String> params){
		try{
			while(view != null){
				String json = (String)view.getTag(R.id.xdcs_id);
				if(!TextUtils.isEmpty(json)){
					GsonBuilder gb = new GsonBuilder();
					Gson g = gb.create();
					Map<String, String> map = g.fromJson(json, 
							new TypeToken<Map<String, String>>(){}.getType());
					if(map != null){
						map.put("viewId", "" + view.getId());
						params.putAll(map);
						break;
					}
				}
				// The walk ends at a parent that is not a ViewGroup, which is how the top of the
				// hierarchy ends the loop.
				ViewParent p = view.getParent();
				if(p != null && p instanceof ViewGroup){
					view = (ViewGroup)p;
				}else{
					break;
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Uses the same upward walk but returns the re-serialized header with the id of the tagged
	 * view. Returns null when no tag is found or anything throws.
	 */
	public static String getXDCSDataFromView(View view){
		String result = null;
		try{
			Gson gson = new Gson();
			while(view != null){
				String xdcs_data = (String)view.getTag(R.id.xdcs_id);
				if(!TextUtils.isEmpty(xdcs_data)){
					HttpHeaderModel hhm = gson.fromJson(xdcs_data, HttpHeaderModel.class);
					hhm.setViewId("" + view.getId());
					result =  gson.toJson(hhm);
					break;
				}
				ViewParent p = view.getParent();
				if(p != null && p instanceof ViewGroup){
					view = (ViewGroup)p;
				}else{
					break;
				}
			}
		}catch(Exception e){
			
		}
		return result;
	}
	
	/**
	 * Synchronized so that the sequence number and the buffer change together. Each call rewrites
	 * the whole buffer to preferences. For example, with 5 stored and seqId at 0, it loads 5,
	 * gives the event 6 and saves 6.
	 */
	public synchronized void produceEvent(CommonEvent event){
		// When nothing is stored, the default 0 makes the first event get 1.
		if(seqId <= 0){
			seqId = SharedPreferencesUtil.getInstance(mContext).getInt("xdcs_seqid", 0);
		}
		seqId++;
		event.setSeqId(seqId);
		events.add(event);
		saveEvents();
	}
	
	/**
	 * Runs on the pool. A requestParams entry with key "appName" or "serviceId" overwrites the
	 * value put first, because the params are copied afterwards.
	 */
	public void statIting(final String appName, final String serviceId, final Map<String, String> requestParams){
		pool.submit(new Runnable() {
			
			@Override
			public void run() {
				CommonEvent event = new CommonEvent();
				if(!TextUtils.isEmpty(appName))
					event.getProps().put("appName", appName);
				if(!TextUtils.isEmpty(serviceId))
					event.getProps().put("serviceId", serviceId);
				if(requestParams != null){
					Iterator<Entry<String, String>> it = requestParams.entrySet().iterator();
					while(it.hasNext()){
						Entry<String, String> entry = it.next();
						// Entries with empty or null values are left out of the event's props.
						if(!TextUtils.isEmpty(entry.getValue())){
							event.getProps().put(entry.getKey(), entry.getValue());
						}
					}
				}
				event.setTs(System.currentTimeMillis());
				List<CommonEvent> events = new ArrayList<CommonEvent>();
				events.add(event);
				EventRecord eventRecord = new EventRecord();
				eventRecord.events = events;
				Gson gson = new Gson();
				String body = gson.toJson(eventRecord);
				Logger.e("", "Iting stat body ="+body);
				try {
					// 通过反射调用 CommonRequestM 上报
					Class<?> clazz = Class.forName("com.ximalaya.ting.android.data.request.CommonRequestM");
					Method getInstanseMethod = clazz.getMethod("getInstanse");
					Object object = getInstanseMethod.invoke(null);
					Method postMethod = clazz.getMethod("postIting", String.class);
					postMethod.invoke(object, body);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			
			}
		});

		
	}
	
	/**
	 * Reloads from preferences only when the in-memory buffer is empty, and submits no task if it
	 * is still empty.
	 */
	public void statOfflineEvent(){
		if(events == null || events.size() == 0)
			readEventsFromPrefs();
		if(events == null || events.size() == 0)
			return;
		pool.submit(new Runnable() {
			@Override
			public void run() {
				EventRecord eventRecord = new EventRecord();
				// This shares the live list with produceEvent, not a copy; the body is built and
				// the list cleared under produceEvent's lock, so no event is added in between.
				eventRecord.events = events;
				try {
					Gson gson = new Gson();
					String body;
					// Locks the same monitor as the synchronized produceEvent and saveEvents.
					// Because the list is cleared first, saveEvents then removes the stored
					// record. If posting later fails, the cleared events are not restored.
					synchronized (XDCSCollectUtil.this) {
						body = gson.toJson(eventRecord);
						Logger.d("AdCollectData", "AdCollectData="+body);
						events.clear();
						saveEvents();
					}
					// 通过反射调用 CommonRequestM 上报
					Class<?> clazz = Class.forName("com.ximalaya.ting.android.data.request.CommonRequestM");
					Method getInstanseMethod = clazz.getMethod("getInstanse");
					Object object = getInstanseMethod.invoke(null);
					Method postMethod = clazz.getMethod("postOfflineData", String.class);
					postMethod.invoke(object, body);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}catch(Exception e){
					Logger.d("exception", "exception="+e.getMessage());
				}
				
			}
		});

	}
	
	/**
	 * An empty or null buffer removes the key instead of storing an empty record, and then the
	 * sequence number is saved. Exceptions, such as one from a null mContext, are swallowed.
	 */
	public synchronized void saveEvents(){
		try{
			SharedPreferences sp = mContext.getSharedPreferences("offline_data", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = sp.edit();
			if(events == null || events.size() == 0){
				apply(editor.remove("xdcs_event_record"));
			}else{
				EventRecord eventRecord = new EventRecord();
				eventRecord.events = events;
				Gson gson = new Gson();
				String record = gson.toJson(eventRecord);
				Logger.d("saveEvents", "saveEvents="+record);
				apply(editor.putString("xdcs_event_record", record));
			}
			saveSequenceId();
		}catch(Exception e){
			
		}
	}
	
	@SuppressLint("NewApi")
	private void apply(SharedPreferences.Editor editor){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}
	
	/**
	 * Only a positive value is written, so a fresh instance's 0 never overwrites the stored
	 * sequence number.
	 */
	private void saveSequenceId(){
		if(seqId > 0){
			SharedPreferencesUtil preferences = SharedPreferencesUtil.getInstance(mContext);
			preferences.saveInt("xdcs_seqid",seqId);
		}
	}
	
	/**
	 * Reads only when the buffer is empty, so pending in-memory events are never replaced. Returns
	 * true only when a stored record was parsed.
	 */
	public boolean readEventsFromPrefs(){
		boolean result = false;
		if(events == null || events.size() <= 0){
			SharedPreferences sp = mContext.getSharedPreferences("offline_data", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			String eventsRecord = sp.getString("xdcs_event_record", "");
			Logger.d("XDCSCollectUtil", "eventsRecord="+eventsRecord);
			// Trimming makes a whitespace-only stored value count as nothing stored.
			if(!TextUtils.isEmpty(eventsRecord.trim())){
				try{
					Gson gson = new Gson();
					EventRecord eventRecord = gson.fromJson(eventsRecord, EventRecord.class);
					if(eventRecord != null){
						events = eventRecord.events;
						result = true;
					}
				}catch(Exception e){
					Logger.d("XDCSCollectUtil", "exception="+e.getMessage());
				}
			}
		}
		return result;
	}
	/**
	 * Gson serializes this as a view tag, and its field names become the JSON keys that
	 * addXDCSParams reads back as a string map.
	 */
	static class HttpHeaderModel{
		// x-tId: 当前traceId; x-sId: 当前SpanId; x-pId: 当前的父id
		private String viewId;
		private String traceId;
		private String parentId;
		private String spanId;
		public String getViewId() {
			return viewId;
		}

		public void setViewId(String viewId) {
			this.viewId = viewId;
		}

		public String getTraceId() {
			return traceId;
		}

		public void setTraceId(String traceId) {
			this.traceId = traceId;
		}

		public String getParentId() {
			return parentId;
		}

		public void setParentId(String parentId) {
			this.parentId = parentId;
		}

		public String getSpanId() {
			return spanId;
		}

		public void setSpanId(String spanId) {
			this.spanId = spanId;
		}
	}

	/**
	 * Props are serialized together with the BaseEvent fields that this class sets, the sequence
	 * id and the timestamp.
	 */
	public static class CommonEvent extends BaseEvent{
		private Map<String, String> props = new HashMap<String, String>();

		public Map<String, String> getProps() {
			return props;
		}

		public void setProps(Map<String, String> props) {
			this.props = props;
		}

	}

	/**
	 * Wraps the list so the JSON has the shape {"events":[...]}. The same shape is persisted, read
	 * back and posted.
	 */
	static class EventRecord{
		public List<CommonEvent> events;
		public String toString() {
			return "EventRecord [events=" + events + "]";
		}
	}

	/**
	 * Gzips a byte array in memory. The stream overload closes the gzip stream before toByteArray
	 * runs, so the trailer is already in the output.
	 */
	private byte[] compress(byte[] data) throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try{
			// 压缩
			this.compress(bais, baos);

			byte[] output = baos.toByteArray();

			return output;
		}finally{
			baos.close();
		}
	}

	/**
	 * Copies in chunks of up to 2048 bytes until read returns -1.
	 */
	private void compress(InputStream is, OutputStream os) throws Exception {
		GZIPOutputStream gos = new GZIPOutputStream(os);

		int count;
		byte data[] = new byte[2048];
		try{
			while ((count = is.read(data, 0, 2048)) != -1) {
				gos.write(data, 0, count);
			}
		}finally{
			// Closing finishes the gzip data by writing its trailer, and it also closes os.
			gos.close();
		}
	}
	
}
