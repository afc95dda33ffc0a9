/*
 * Shows a list dialog of sleep-timer choices and stores the picked position in shared preferences.
 * When the dialog closes, that position becomes an action: do nothing, switch to single-track play
 * mode with the local media service, or pause after a delay. The delayed pause is a fresh
 * TimerTask kept in the static sPending, which delegates to this instance's task. That task pauses
 * playback if it is playing, resets the stored choice to 0 and sends message 1 to the optional
 * handler so the caller can refresh. showSetTimeDialog must run before any task fires, because it
 * is what sets sp and playerManager.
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

import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.service.LocalMediaServiceHtc;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TimerDialogSettingUtil {

	private SharedPreferencesUtil sp;
	private XmPlayerManager playerManager;
	/**
	 * Labels from R.array.time_switch_list. A label's position is the code that the dismiss switch
	 * reads.
	 */
	private String[] time_switch_list;
	private SetTimerDialogAdapter dialogAdapter;
	private Context context;
	private ListView contain_list;
	private TextView title_tv;
	private AlertDialog setTimeDialog;
	private Handler handler;
	/** The sleep pause pending, whichever dialog's choice set it. */
	private static TimerTask sPending;

	/**
	 * One TimerTask instance exists per util. Each choice schedules a task of its own that runs
	 * it, as a TimerTask scheduled once can't be scheduled again.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// Only a running player is paused and has its choice reset to off. If playback has
			// already stopped, the stored choice stays as it was, but the handler is still told to
			// refresh.
			if (playerManager != null && playerManager.isPlaying()) {
				playerManager.pause();
				sp.saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);
			}
			
			if(handler!=null){
				Message message = new Message();
				message.what = 1;//通知调用方刷新
				handler.sendMessage(message);
			}
		}
	};

	/**
	 * If a handler is given, it receives a message with what == 1 after each dismissal, each fired
	 * pause and each saveSetting call.
	 */
	public TimerDialogSettingUtil(Context context,Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public TimerDialogSettingUtil(Context context) {
		this.context = context;
	}

	/**
	 * Reloads prefs, the player and the labels on every call, then builds and shows a new dialog.
	 * The scheduling happens in the dismiss listener, so closing the dialog by any means,
	 * including back, applies the stored choice again.
	 */
	public void showSetTimeDialog() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_dialog_select, null);
		title_tv = (TextView) view.findViewById(R.id.title_tv);
		sp = SharedPreferencesUtil.getInstance(context);
		playerManager = XmPlayerManager.getInstance(context);
		time_switch_list = context.getResources().getStringArray(
				R.array.time_switch_list);
		title_tv.setText("定时开关");
		setTimeDialog = new AlertDialog.Builder(context).setView(view).create();
		contain_list = (ListView) view.findViewById(R.id.contain_list);
		dialogAdapter = new SetTimerDialogAdapter(context);
		contain_list.setAdapter(dialogAdapter);
		contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the position that is already stored saves nothing but still dismisses
				// the dialog, which restarts that choice's countdown in onDismiss.
				if (position != sp.getInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0)) {
					view.setSelected(false);
					sp.saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, position);
				}
				dialogAdapter.notifyDataSetChanged();
				setTimeDialog.dismiss();
			}
		});
		contain_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press saves the position unconditionally and marks the row as selected.
				view.setSelected(true);
				sp.saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, position);
				dialogAdapter.notifyDataSetChanged();
				setTimeDialog.dismiss();
				return true;
			}
		});
		setTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// A daemon Timer is created on each dismissal. Its thread runs the scheduled
				// pause, so task.run and its handler message happen off the UI thread.
				Timer timer = new Timer(true);
				int delay = 0;
				int select_position = sp.getInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);
				// One pending sleep pause at a time: a new choice, off included, drops the earlier one.
				if (sPending != null) {
					sPending.cancel();
				}
				// Delays are in milliseconds: position 2 gives 600000 (10 min), 3 gives 20 min, 4
				// gives 30 min, 5 gives 60 min and 6 gives 90 min. Positions 0 and 1, and any
				// other position, leave delay at 0 and schedule nothing.
				switch (select_position) {
				case 0:
					delay = 0;
					break;
				// Position 1 takes effect at once by switching to single-track play mode and
				// starting the local media service.
				case 1:
					delay = 0;
					playerManager
							.setPlayMode(XmPlayListControl.PlayMode.PLAY_MODEL_SINGLE);
					LocalMediaServiceHtc.startLocalMediaService(context);
					break;
				case 2:
					delay = 600000;
					break;
				case 3:
					delay = 1200000;
					break;
				case 4:
					delay = 1800000;
					break;
				case 5:
					delay = 3600000;
					break;
				case 6:
					delay = 5400000;
					break;
				}

				if (delay != 0) {
					sPending = new TimerTask() {
						@Override
						public void run() {
							task.run();
						}
					};
					timer.schedule(sPending, delay);
				}
				
				if(handler!=null){
					Message message = new Message();
					message.what = 1;//通知调用方刷新
					handler.sendMessage(message);
				}
				
			}
		});
		setTimeDialog.show();
	}
	
	/**
	 * Resets the stored choice to off and notifies the handler. It leaves any task held in
	 * sPending in place.
	 */
	public void saveSetting(){
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		sp.saveInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);
		if(handler!=null){
			Message message = new Message();
			message.what = 1;//通知调用方刷新
			handler.sendMessage(message);
		}
	}

	/**
	 * Rows show time_switch_list and mark the stored position as selected. The click handlers call
	 * notifyDataSetChanged after saving so that the mark moves.
	 */
	class SetTimerDialogAdapter extends BaseAdapter {

		Context context;

		public SetTimerDialogAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return time_switch_list.length;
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
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag instead of calling findViewById
			// again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_dialog_time, null);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_name.setText(time_switch_list[position]);
			// Selection is set in both branches because recycled views keep the previous row's
			// selected state.
			if (position == sp.getInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0)) {
				holder.item_name.setSelected(true);
			} else {
				holder.item_name.setSelected(false);
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView item_name;
	}

}
