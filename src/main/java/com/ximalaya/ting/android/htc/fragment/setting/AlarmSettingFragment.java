/*
 * Runs the alarm settings screen, with an on/off switch, a 24-hour time picker and a two-row list
 * for repeat days and ring, all kept in SharedPreferencesUtil keys. Turning the switch on or
 * changing the time saves the hour and minute and calls AlarmUtil.setNextAlarm, while turning it
 * off cancels a broadcast PendingIntent aimed at AlarmReceiver. Opened with "from" set to
 * FROM_PLAYING_SOUND, it first switches the alarm on and makes the playing track the ring,
 * downloading it if needed, then sets the alarm. The list rows re-read the preferences each time
 * they are drawn, so returning from the repeat or ring screens shows their changes.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.AlarmUtil;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.File;
import java.util.List;

public class AlarmSettingFragment extends BaseFragment2 {
	private String[] repeat_list_day;
	private AlarmManager alarmManager;
	/**
	 * Broadcast to AlarmReceiver with request code 0; the same object is passed to
	 * alarmManager.cancel whenever the switch is off.
	 */
	private PendingIntent pi;
	private SharedPreferencesUtil sp;
	private ListView contain_list;
	private ToggleButton turn_on_off_switch;
	private TimePicker tpPicker;
	private AlarmSettingAdapter mAlarmSettingAdapter;
	/**
	 * Track captured by setPlayingSoundAsRington; each download callback compares the incoming
	 * track id against it and ignores other tracks.
	 */
	private Track track;
	/**
	 * Value of the "from" argument that makes the screen adopt the playing track as its ring.
	 */
	public static final int FROM_PLAYING_SOUND = 1;

	public AlarmSettingFragment() {
		super(true, null);
	}

	/**
	 * Two fixed rows: 0 is repeat days, 1 is the ring; getItem returns null, so clicks are told
	 * apart by position alone.
	 */
	class AlarmSettingAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their TextViews kept in a ViewHolder tag; recycled rows
			// reuse them.
			if (convertView==null) {
				holder = new ViewHolder();
				convertView= LayoutInflater.from(getActivity()).inflate(R.layout.item_setting, null);
				holder.item_name=(TextView) convertView.findViewById(R.id.item_name);
				holder.item_info=(TextView) convertView.findViewById(R.id.item_info);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			switch (position) {
			case 0:
				holder.item_name.setText("重复");
				// Until repeat days are chosen, "0/1/2/3/4" is written as the default, which
				// getInfo renders as the workday label.
				if (!sp.getBoolean(ALiPrefConstants.REPEAT_DAYS_HAVE_SETTED)) {
					sp.saveString(ALiPrefConstants.REPEAT_DAYS, "0/1/2/3/4");
				}
				holder.item_info.setText(getInfo());
				break;
			case 1:
				holder.item_name.setText("铃声");
				// Before any ring is chosen, id 0 with the default name is stored.
				if (!sp.getBoolean(ALiPrefConstants.ALARM_RING_HAVE_SETTED)) {
					sp.saveLong(ALiPrefConstants.ALARM_RING, 0);
					sp.saveString(ALiPrefConstants.ALARM_RING_NAME, "不想起床铃声");
				}else{
					long alarm_ring_id = sp.getLong(ALiPrefConstants.ALARM_RING);
					// Ids below 10 are built-in rings and kept as they are. Other ids must match a
					// finished download, or the ring falls back to id 0, for example after the file
					// was deleted.
					if (alarm_ring_id>=10) {
						// Linear scan of every finished download; found turns true on the first id
						// match and never turns back.
						List<Request> finishedTasks = Downloader.getInstance(getActivity()).getFinishedTasks();
						Boolean found = false;
						for(Request request : finishedTasks){
							if(request.getTrack().getDataId()==alarm_ring_id){
								found = true;
							}
						}
						if (!found) {
							sp.saveLong(ALiPrefConstants.ALARM_RING, 0);
							sp.saveString(ALiPrefConstants.ALARM_RING_NAME, "不想起床铃声");
						}
					}
				}
				// The name shown is read after any fallback above has been saved.
				holder.item_info.setText(sp.getString(ALiPrefConstants.ALARM_RING_NAME));
				break;
			default:
				break;
			}
			return convertView;
		}
		
		class ViewHolder{
			TextView item_name;
			TextView item_info;
		}
		
	}
	
	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_contain_alarm;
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
	protected void initUi(Bundle savedInstanceState) {
		// sp and the adapter must exist before setPlayingSoundAsRington, which writes preferences
		// and calls notifyDataSetChanged.
		sp= SharedPreferencesUtil.getInstance(getActivity());
		mAlarmSettingAdapter = new AlarmSettingAdapter();
		Bundle bundle = this.getArguments();
		// Without arguments the screen only shows the stored state.
		if (bundle!=null&&!bundle.isEmpty()) {
			int from = bundle.getInt("from");
			switch (from) {
			case FROM_PLAYING_SOUND:
				// Saved before initView, so initView finds the alarm on, shows the picker and
				// list, and runs initData.
				sp.saveBoolean(ALiPrefConstants.ALARM_ON_OFF, true);
				sp.saveBoolean(ALiPrefConstants.ALARM_RING_HAVE_SETTED, true);
				setPlayingSoundAsRington();//设置为播放中的铃声
				break;
			}
		}
		// Must be ready before initView, whose off branch cancels pi.
		alarmManager = (AlarmManager) getActivity().getSystemService(getActivity().ALARM_SERVICE);//创建定时器
		Intent intent = new Intent(getActivity(), AlarmReceiver.class);
		pi = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
		initView();
		// Runs after initView because setAlarmAsShown reads tpPicker, which initData has by then
		// set to the stored hour and minute.
		if (bundle != null && bundle.getInt("from") == FROM_PLAYING_SOUND) {
			setAlarmAsShown();
		}
	}

	/**
	 * Turning the alarm on sets the next alarm at the time and days the screen shows: until they
	 * are changed, 0:00 on workdays.
	 */
	private void setAlarmAsShown() {
		// Same default as the repeat row writes, so the alarm and the label agree on workdays.
		if (!sp.getBoolean(ALiPrefConstants.REPEAT_DAYS_HAVE_SETTED)) {
			sp.saveString(ALiPrefConstants.REPEAT_DAYS, "0/1/2/3/4");
		}
		// The picker's values are saved before AlarmUtil.setNextAlarm is called.
		sp.saveInt(ALiPrefConstants.ALARM_HOUR, tpPicker.getCurrentHour());
		sp.saveInt(ALiPrefConstants.ALARM_MIN, tpPicker.getCurrentMinute());
		AlarmUtil.setNextAlarm(getActivity());
	}

	/**
	 * Queues the current track for download and shows its title at once. Unless the track is
	 * already downloaded, the ring id is stored only in onComplete, so until then alarm_ring keeps
	 * its previous value. The listener heeds only this track, and lets go of the downloader once
	 * the track completes, is cancelled or fails.
	 */
	private void setPlayingSoundAsRington() {
		track=PlayTools.getCurTrack(getActivity());
		NetworkType.NetWorkType netWorkType = NetworkType.getNetWorkType(getActivity());
		// With no network no download is tried; the ring falls back to the default at once.
		if(netWorkType == NetworkType.NetWorkType.NETWORKTYPE_INVALID){
			new DialogBuilder(getActivity()).setTitle("提示").setMessage("下载铃声失败，请重试！").showWarning();
			sp.saveLong(ALiPrefConstants.ALARM_RING, 0);
			sp.saveString(ALiPrefConstants.ALARM_RING_NAME, "不想起床铃声");
			mAlarmSettingAdapter.notifyDataSetChanged();
			return;
		}
		// With no current track nothing is saved and the ring keeps its previous value.
		if (track!=null) {
		  Request request = new Request(track);
	      Downloader downloader = Downloader.getInstance(getActivity());
	      // A sound already downloaded, its file in place, gets no word from the downloader, so it
	      // is the ring at once.
	      String saved = track.getDownloadedSaveFilePath();
	      if (downloader.getFinishedTasks().contains(request) && !TextUtils.isEmpty(saved) && new File(saved).exists()) {
	    	  sp.saveLong(ALiPrefConstants.ALARM_RING, track.getDataId());
	    	  sp.saveString(ALiPrefConstants.ALARM_RING_NAME, track.getTrackTitle());
	    	  mAlarmSettingAdapter.notifyDataSetChanged();
	    	  return;
	      }
	      // Queued before the listener is added below.
	      downloader.addRequest(request);
	      
	      sp.saveString(ALiPrefConstants.ALARM_RING_NAME, track.getTrackTitle());
	      mAlarmSettingAdapter.notifyDataSetChanged();
	      
	      downloader.addDownLoadListener(new IDataCallback(){

			@Override
			public void onUpdateTrack(Track t) {
			}

			@Override
			public void onDelete() {
			}

			@Override
			public void onStartNewTask(Track t) {
			}

			@Override
			public void onDownloadProgress(Track t) {
				if (t.getDataId() != track.getDataId()) {
					return;
				}
				// The progress bar is taken from the second visible child, which is the ring row
				// only while the list is not scrolled; with fewer children there is no bar to update.
				View row = contain_list.getChildAt(1);
				View progressBar = row == null ? null : row.findViewById(R.id.progress_bar);
				if (progressBar!=null) {
					if (progressBar.getVisibility()==View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// The 1.0 factor makes the division floating point, so 512 of 2048 bytes gives
					// 25 instead of 0 from integer division.
					int p=(int) (1.0*t.getDownloadedSize() / t.getDownloadSize()*100);
					((ProgressBar)progressBar).setProgress(p);
					mAlarmSettingAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onComplete(Track t) {
				if (t.getDataId() != track.getDataId()) {
					return;
				}
				// Removed first, so no later callback for this track runs this listener again.
				downloader.removeDownLoadListener(this);
				sp.saveLong(ALiPrefConstants.ALARM_RING,t.getDataId());
				sp.saveString(ALiPrefConstants.ALARM_RING_NAME, t.getTrackTitle());
				// Same second-child lookup as in onDownloadProgress; the list is refreshed only if
				// a bar was found.
				View row = contain_list.getChildAt(1);
				View progressBar = row == null ? null : row.findViewById(R.id.progress_bar);
				if (progressBar!=null) {
					progressBar.setVisibility(View.GONE);
					mAlarmSettingAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onCancel(Track t) {
				if (t.getDataId() != track.getDataId()) {
					return;
				}
				downloader.removeDownLoadListener(this);
				// The default ring is stored, but the list is not redrawn here; the next getView
				// shows it.
				sp.saveLong(ALiPrefConstants.ALARM_RING,0);
				sp.saveString(ALiPrefConstants.ALARM_RING_NAME, "不想起床铃声");
			}

			@Override
			public void onError(Track t) {
				if (t.getDataId() != track.getDataId()) {
					return;
				}
				downloader.removeDownLoadListener(this);
				// The listener is already removed, so when the activity is gone the ring
				// preferences keep whatever they held.
				if (getActivity() == null || getActivity().isFinishing()){
					return;
				}
				new DialogBuilder(getActivity()).setTitle("提示").setMessage("下载铃声失败，请重试！").showWarning();
				sp.saveLong(ALiPrefConstants.ALARM_RING,0);
				sp.saveString(ALiPrefConstants.ALARM_RING_NAME, "不想起床铃声");
			
				View row = contain_list.getChildAt(1);
				View progressBar = row == null ? null : row.findViewById(R.id.progress_bar);
				if (progressBar!=null) {
					progressBar.setVisibility(View.GONE);
				}
				// Refreshed even without a bar, so the ring row shows the default name.
				mAlarmSettingAdapter.notifyDataSetChanged();
			}
	      });
		}
	}
	
	/**
	 * 加载主布局默认界面
	 */
	private void initView() {
		// Both the picker and the list are hidden rather than removed when off, so the layout
		// keeps its size.
		tpPicker=(TimePicker) findViewById(R.id.tpPicker);
		contain_list = (ListView) findViewById(R.id.setting_list);
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		turn_on_off_switch = (ToggleButton) findViewById(R.id.turn_on_wifi_switch);
		
		title_tv.setText("闹钟");
		// The saved switch state decides the first screen; initData, which sets the picker
		// listener and the list adapter, runs only when the alarm is on.
		if (sp.getBoolean(ALiPrefConstants.ALARM_ON_OFF)) {
			turn_on_off_switch.setChecked(true);
			tpPicker.setVisibility(View.VISIBLE);
			contain_list.setVisibility(View.VISIBLE);
			initData();
		}else{
			turn_on_off_switch.setChecked(false);
			tpPicker.setVisibility(View.INVISIBLE);
			contain_list.setVisibility(View.INVISIBLE);
			alarmManager.cancel(pi);
		}
		// Attached after setChecked above, so restoring the saved state does not fire this
		// listener or reschedule the alarm.
		turn_on_off_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tpPicker.setVisibility(View.VISIBLE);
					contain_list.setVisibility(View.VISIBLE);
					sp.saveBoolean(ALiPrefConstants.ALARM_ON_OFF, true);
					// initData puts the saved time in the picker first, and setAlarmAsShown then
					// stores that time and schedules the alarm.
					initData();
					setAlarmAsShown();
				}else{
					tpPicker.setVisibility(View.INVISIBLE);
					contain_list.setVisibility(View.INVISIBLE);
					sp.saveBoolean(ALiPrefConstants.ALARM_ON_OFF, false);
					alarmManager.cancel(pi);
				}
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void initData(){
		// Values are set before the time listener is attached, so filling in the saved time does
		// not save or reschedule.
		tpPicker.setIs24HourView(true);
		tpPicker.setCurrentHour(sp.getInt(ALiPrefConstants.ALARM_HOUR, 0));
		tpPicker.setCurrentMinute(sp.getInt(ALiPrefConstants.ALARM_MIN, 0));
		// Loaded before the adapter is attached, since getInfo indexes it with days 0 to 6 and
		// needs seven entries.
		repeat_list_day = getResources().getStringArray(R.array.repeat_list_day);
		// Every change of time saves it and reschedules the next alarm.
		tpPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				sp.saveInt(ALiPrefConstants.ALARM_HOUR, hourOfDay);
				sp.saveInt(ALiPrefConstants.ALARM_MIN, minute);
				AlarmUtil.setNextAlarm(getActivity());
			}
		});
		contain_list.setAdapter(mAlarmSettingAdapter);
		contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 opens the repeat screen, position 1 the ring screen; the rows redraw
				// on return through onResume.
				switch (position) {
				case 0://重复
					startFragment(new RepeatSettingFragment());
					break;
				case 1://铃声
					startFragment(new AlarmRingSettingFragment());
					break;
				}
			}
		});
		mAlarmSettingAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		// Redrawing here makes the rows re-read the repeat days and ring name that the sub-screens
		// may have changed.
		ToolUtil.onEvent(getActivity(), EventStatisticsIds.SETTING_CLOCK);
		mAlarmSettingAdapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * 获取重复的信息
	 */
	private String getInfo(){
	    // Builds the label by checking which digits 0 to 6 the stored string contains, ignoring
	    // separators: "0/1/2/3/4/5/6" gives every day, "0/1/2/3/4" workdays, "5/6" the weekend.
	    StringBuffer sb = new StringBuffer();
		String repeat_days = sp.getString(ALiPrefConstants.REPEAT_DAYS);
	    boolean workdays = false, noWorkdays = false, weekend = false, noWeekend = false;

 		if (repeat_days.contains("0")
 				&&repeat_days.contains("1")
 				&&repeat_days.contains("2")
 				&&repeat_days.contains("3")
 				&&repeat_days.contains("4")) {
 			workdays=true;
 		}
 		if (!repeat_days.contains("0")
 				&&!repeat_days.contains("1")
 				&&!repeat_days.contains("2")
 				&&!repeat_days.contains("3")
 				&&!repeat_days.contains("4")) {
 			noWorkdays=true;
 		}
		if (repeat_days.contains("5")
				&&repeat_days.contains("6")) {
			weekend=true;
		}
		if (!repeat_days.contains("5")
				&&!repeat_days.contains("6")) {
			noWeekend=true;
		}
	    // Any other mix falls to the else branch, which joins day names with no separator: "1/5"
	    // gives repeat_list_day[1] followed by repeat_list_day[5]; with no digits nothing is
	    // appended.
	    if(workdays&&weekend){
	    	sb.append("每天");
	    }else if(workdays&&noWeekend){
	    	sb.append("工作日");
	    }else if(noWorkdays&&weekend){
	    	sb.append("周末");
	    }else{
	    	if (repeat_days.contains("0")) {
				sb.append(repeat_list_day[0]);
			}
	    	if (repeat_days.contains("1")) {
				sb.append(repeat_list_day[1]);
			}
	    	if (repeat_days.contains("2")) {
				sb.append(repeat_list_day[2]);
			}
	    	if (repeat_days.contains("3")) {
				sb.append(repeat_list_day[3]);
			}
	    	if (repeat_days.contains("4")) {
				sb.append(repeat_list_day[4]);
			}
	    	if (repeat_days.contains("5")) {
				sb.append(repeat_list_day[5]);
			}
	    	if (repeat_days.contains("6")) {
				sb.append(repeat_list_day[6]);
			}
	    }
	    return sb.toString();
	}

	/**
	 * Nothing to load; the whole screen is built in initUi.
	 */
	@Override
	protected void loadData() {

	}

}
