/*
 * Shows a single-choice settings dialog for either the sleep timer or the storage location. It
 * saves the chosen row index under that setting's preference key and applies the choice when the
 * dialog closes. For the timer, closing cancels any pending pause, sets the play mode and, for a
 * delay row, schedules this instance's pause task. For storage, closing makes the chosen volume
 * the save path. The static sPending is shared by every instance, so a choice in any dialog
 * replaces an earlier one, and an optional Handler gets what = 1 after each change.
 */
package com.ximalaya.ting.android.htc.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.service.LocalMediaServiceHtc;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DialogSettingUtil {
	private String settingKey;
	private Context context;
	private Handler handler;
	private SharedPreferencesUtil sp;
	private String[] list;
	private TextView title_tv;
	private ListView contain_list;
	private AlertDialog dialog;
	private DialogAdapter dialogAdapter;
	private ArrayList<String> store_url ;
	private String store_native;
	private String store_SD;
	private XmPlayerManager playerManager;
	/** The sleep pause pending, whichever dialog's choice set it. */
	private static TimerTask sPending;

	/**
	 * Only this constructor sets settingKey, which showSetDialog switches on; a switch on a null
	 * String throws.
	 */
	public DialogSettingUtil(Context context, Handler handler,
			String settingKey) {
		super();
		this.context = context;
		this.handler = handler;
		this.settingKey = settingKey;

	}
	public DialogSettingUtil(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;		
	}
	public DialogSettingUtil(Context context) {
		super();
		this.context = context;	
	}



	/**
	 * Sets sp, playerManager and, for storage, store_url, which the adapter, item handlers,
	 * dismiss handlers and pause task all read, so those work only after this has run.
	 */
	public void showSetDialog() {

		View view = LayoutInflater.from(context).inflate(
				R.layout.view_dialog_select, null);
		title_tv = (TextView) view.findViewById(R.id.title_tv);
		sp = SharedPreferencesUtil.getInstance(context);
		playerManager = XmPlayerManager.getInstance(context);


		dialog = new AlertDialog.Builder(context).setView(view).create();
		dialog.setCanceledOnTouchOutside(true);

		contain_list = (ListView) view.findViewById(R.id.contain_list);
		dialogAdapter = new DialogAdapter(context);
		switch (settingKey) {

		// The timer rows come from this string array, and the dismiss step maps the saved row
		// index to a delay.
		case ALiPrefConstants.TIMER_SWITCH_SETTING:
			list = context.getResources().getStringArray(R.array.time_switch_list);
			title_tv.setText("定时关闭");
			ToolUtil.onEvent(context, EventStatisticsIds.SETTING_TIMING);
			break;
		case ALiPrefConstants.STORE_POSITION_SETTING:	
			ToolUtil.onEvent(context, EventStatisticsIds.SETTING_STORAGE);
			store_url = StorageUtils.getVoldFilePaths();
			// Each label shows free and total space when the path is found, or just the plain name
			// otherwise.
			if(FileSizeUtil.getSysPath()!=null){
				store_native="默认存储卡(可用"+FileSizeUtil.formatFileSize(FileSizeUtil.getAvailableInternalMemorySize(), false)+"/共"+FileSizeUtil.formatFileSize(FileSizeUtil.getTotalInternalMemorySize(), false)+")";
			}else{
				store_native="默认存储卡";
			}
			if(FileSizeUtil.getSdCardPath()!=null){
				store_SD="扩展存储卡(可用"+FileSizeUtil.formatFileSize(FileSizeUtil.getAvailableExternalMemorySize(), false)+"/共"+FileSizeUtil.formatFileSize(FileSizeUtil.getTotalExternalMemorySize(), false)+")";
			}else{
				store_SD="扩展存储卡";
			}
			// Internal comes first, but getView picks a label by matching each volume path, not by
			// row position.
			list=new String[]{store_native,store_SD};
			title_tv.setText("存储位置");
			dialogAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
		contain_list.setAdapter(dialogAdapter);
		// A tap saves and closes, and the setting is applied in the dismiss listener, so closing
		// the dialog any other way also re-applies the saved row.
		contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setItemClick(settingKey, view, position);
			}
		});

		// A long press saves even the row already selected, and returning true consumes it so no
		// tap follows.
		contain_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				setItemLongClick(settingKey, itemView, position);
				return true;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				switch (settingKey) {
				case ALiPrefConstants.TIMER_SWITCH_SETTING:
					setOnTimerDismiss();
					break;
				case ALiPrefConstants.STORE_POSITION_SETTING:
					setOnPositionDismiss();
					break;
				}
			}
		});		
		dialog.show();
	}
	
	/**
	 * Saves row 0, which is off, for the sleep timer and, if a handler was given, sends it the
	 * same what = 1 signal the other steps send.
	 */
	public void saveSetting(){
		SharedPreferencesUtil.getInstance(context).saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);

		if (handler!=null) {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private void setItemClick(String key, View view, int position) {
		// Saves only a changed row, but the dismiss runs either way, so tapping the current row
		// re-applies it.
		if(position!=sp.getInt(key, 0)){
			view.setSelected(true);
			sp.saveInt(key, position);
		}
		dialogAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}


	private void setItemLongClick(String key, View view, int position) {
		view.setSelected(true);
		sp.saveInt(key, position);
		dialogAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}

	private void setOnPositionDismiss(){
		if(handler!=null){
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
		// The chosen row's volume, as listed in the dialog, becomes the save path.
		StorageUtils.setCurSavePath(store_url.get(sp.getInt(ALiPrefConstants.STORE_POSITION_SETTING,0)));

	}
	private void setOnTimerDismiss(){
		// A daemon timer does not keep the process alive, and a new one is made on every
		// dismissal.
		Timer timer=new Timer(true);
		int alarmPosition =sp.getInt(ALiPrefConstants.TIMER_SWITCH_SETTING,0);
		int timing = 0;
		// One pending sleep pause at a time, and the list plays in order unless row 1 says otherwise.
		if (sPending != null) {
			sPending.cancel();
		}
		playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_LIST);

		switch(alarmPosition) {
		case 0:
			timing = 0;
			break;
		// Row 1 stops after the current sound rather than after a delay, using single-track mode
		// and starting the local media service so its completion handler runs.
		case 1:
			timing = 0;
			playerManager.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
			LocalMediaServiceHtc.startLocalMediaService(context, LocalMediaServiceHtc.class);
			break;
		case 2:
			// Delays are in milliseconds: row 2 is 10 × 60 × 1000 = 600,000 ms, up to row 6 at
			// 5,400,000 ms for 90 minutes, well within int range.
			timing = 10*60*1000;
			break;
		case 3:
			timing = 20*60*1000;
			break;
		case 4:
			timing = 30*60*1000;
			break;
		case 5:
			timing = 60*60*1000;					
			break;
		case 6:
			timing = 90*60*1000;					
			break;
		default:break;
		}
		// Each choice schedules a task of its own that runs this dialog's task, as a TimerTask
		// cancelled or scheduled once can't be scheduled again.
		if(timing!=0){
			sPending = new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			};
			timer.schedule(sPending, timing);
		}
		if (handler!=null) {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
	
	class DialogAdapter extends BaseAdapter {
		Context context;

		public DialogAdapter(Context context) {
			super();
			this.context = context;

		}

		@Override
		public int getCount() {
			return settingKey==ALiPrefConstants.STORE_POSITION_SETTING ? store_url.size():list.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and keeps its text views in a ViewHolder
			// tag, and a reused row reads them back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_dialog_select, null);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.item_info = (TextView) convertView
						.findViewById(R.id.item_info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A storage row shows the volume path and sets its label only when the path matches
			// the internal or external path.
			if(settingKey==ALiPrefConstants.STORE_POSITION_SETTING){
				holder.item_info.setText(store_url.get(position));
			     if(store_url.get(position).equals(FileSizeUtil.getSysPath())){
			    	 holder.item_name.setText(list[0]);
			     }	
			     if(store_url.get(position).equals(FileSizeUtil.getSdCardPath())){
			    	 holder.item_name.setText(list[1]);
			     }		
			}else{
				holder.item_name.setText(list[position]);
				holder.item_info.setVisibility(View.GONE);
			}
			// The row equal to the saved index for this key, 0 by default, is drawn as selected.
			if (position == sp.getInt(settingKey,0)) {
				holder.item_name.setSelected(true);
			} else {
				holder.item_name.setSelected(false);
			}
			return convertView;
		}
	}

	class ViewHolder {
		public TextView item_name;
		public TextView item_info;
	}
	
	/**
	 * A field initialiser, so each instance has its own pause task, which the sPending wrapper
	 * runs on the timer thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {	
			// Only an actual pause resets the setting to 0; the handler is told in either case.
			if(playerManager!=null && playerManager.isPlaying()){
				playerManager.pause();
				sp.saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);
			}
			Message message = new Message();  
            message.what = 1;
            if(handler!=null){
            	handler.sendMessage(message);
            }
		}
	};
}
