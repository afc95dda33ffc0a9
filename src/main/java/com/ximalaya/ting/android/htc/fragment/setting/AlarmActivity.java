/*
 * Rings the wake-up alarm on an activity and decides what happens next. When the alarm switch in
 * preferences is on, onCreate pauses any playing track, forces the ringer to normal, loops the
 * chosen ring and shows a dialog that cannot be cancelled. A dialog button, or a 90-second timeout
 * through the handler, stops the ring. It then schedules either the next regular alarm or a
 * ten-minute snooze through AlarmReceiver. finish restores the ringer mode and releases the
 * player, and dismissing the dialog resumes the paused track.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.AlarmUtil;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class AlarmActivity extends Activity {
	/**
	 * The stored ring value indexes this array when it is below 10. Its eight entries line up with
	 * the names listed in AlarmRingSettingFragment.
	 */
	public static final int[] BUILDIN_RINGTONS = new int[] {
            R.raw.rington_0,
            R.raw.rington_1,
            R.raw.rington_2,
            R.raw.rington_3,
            R.raw.rington_4,
            R.raw.rington_5,
            R.raw.rington_6,
            R.raw.rington_7
    };
	private MediaPlayer mPlayer;
	private AlarmManager alarmManager;
	/**
	 * Set only when a track was playing at alarm time. Together with currentIndex, it lets
	 * onDismiss resume that track.
	 */
	private boolean isPlaying = false;
	private int currentIndex;
	private SharedPreferencesUtil sp;
	private XmPlayerManager playerManager;
	private AlertDialog dialog;
	private AudioManager audioManager;
	private int ringerMode;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp=SharedPreferencesUtil.getInstance(getApplicationContext());
		playerManager = XmPlayerManager.getInstance(getApplicationContext());
		startAlarm();
	}
	
	
	/**
	 * Auto-stop delay: 90 * 1000 = 90,000 ms, so an unanswered alarm rings for a minute and a
	 * half.
	 */
	private int time_alarm=90*1000;
	
	@SuppressLint("SimpleDateFormat")
	private void startAlarm() {
		// With the alarm switch off nothing is set up, so no ring plays and no dialog shows.
		if(sp.getBoolean(ALiPrefConstants.ALARM_ON_OFF)){
			alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Forces the ringer to normal so a silent or vibrate phone still sounds the alarm. The
			// earlier mode is restored when the alarm finishes.
			ringerMode = audioManager.getRingerMode();
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			if (playerManager.isPlaying()) {
				playerManager.pause();
				currentIndex=playerManager.getCurrentIndex();
				isPlaying=true;
			}
			// Values below 10 pick a built-in ring. Larger values are a track data id chosen from
			// downloads.
			if(sp.getLong(ALiPrefConstants.ALARM_RING)<10){
				int index = (int)sp.getLong(ALiPrefConstants.ALARM_RING);
		        // Out-of-range values fall back to the last ring, so a stored 9 and a stored -1
		        // both become index 7.
		        if (index < 0 || index >= BUILDIN_RINGTONS.length) {
		            index = BUILDIN_RINGTONS.length - 1;
		        }
				mPlayer=MediaPlayer.create(this, BUILDIN_RINGTONS[index]);
			}else{
				mPlayer=new MediaPlayer();
				Downloader downloader = Downloader.getCurrentInstance();
				List<Request> download_list = new ArrayList<Request>();
				if(downloader!=null){
					download_list=downloader.getFinishedTasks();
				}
				Boolean contain=false;
				Track track = null;
				// Looks for a finished download whose track id matches the stored id. If several
				// match, the last one wins.
				for (Request request : download_list) {
					if(request.getTrack().getDataId()==sp.getLong(ALiPrefConstants.ALARM_RING)){
						contain=true;
						track=request.getTrack();
					}
				}
				// This is the second source: a file in the ringtones folder named after the id,
				// used when no finished download matches.
				File file = new File(StorageUtils.getCurRingtonesPath()+"/ringtones/"+sp.getLong(ALiPrefConstants.ALARM_RING));
				String path ;
				if(contain){
					path= track.getDownloadedSaveFilePath();
					// A failed setDataSource or prepare is logged, and the first built-in ring
					// plays instead.
					try {
						mPlayer.setDataSource(path);
						mPlayer.prepare();
					} catch (IllegalArgumentException | SecurityException
							| IllegalStateException | IOException e) {
						e.printStackTrace();
						mPlayer.release();
						mPlayer=MediaPlayer.create(this, BUILDIN_RINGTONS[0]);
					}
				}else if(file.exists()){
					path = file.getPath();
					try {
						mPlayer.setDataSource(path);
						mPlayer.prepare();
					} catch (IllegalArgumentException | SecurityException
							| IllegalStateException | IOException e) {
						e.printStackTrace();
						mPlayer.release();
						mPlayer=MediaPlayer.create(this, BUILDIN_RINGTONS[0]);
					}
				}else {
					// Neither source exists, so the first built-in ring plays.
					mPlayer=MediaPlayer.create(this, BUILDIN_RINGTONS[0]);
				}
		    }
			// The ring loops until a button or the timeout message sent next stops it.
			mPlayer.setLooping(true);
			mPlayer.start();
			// Message 0 fires after time_alarm and is handled by the handler below as the timeout
			// path.
			handler.sendEmptyMessageDelayed(0, time_alarm);
			dialog = new AlertDialog.Builder(this).create();
			View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_alarm, null);
			dialog.setView(view);
			TextView title_tv = (TextView) view.findViewById(R.id.title_tv);
			TextView msg = (TextView) view.findViewById(R.id.msg);
			TextView msg_1 = (TextView) view.findViewById(R.id.msg_1);
			title_tv.setText("喜马拉雅");
			msg.setText("起床啦！喜马拉雅已经为你准备了丰富的收听内容！");
			msg_1.setVisibility(View.GONE);
			// Because the dialog cannot be cancelled, back cannot dismiss it; one of the two
			// buttons or the timeout must end the alarm.
			dialog.setCancelable(false);
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "起床",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mPlayer != null) {
								stopAlarm();
							}
							finish();
							// Waking up ends the sequence: the next regular alarm is scheduled,
							// the repeat count and the snooze flag are cleared, and MainActivity
							// is brought forward with CLEAR_TOP.
							AlarmUtil.setNextAlarm(getApplicationContext());
							sp.saveInt(ALiPrefConstants.ALARM_COUNT, 0);
							sp.saveBoolean(ALiPrefConstants.ALARM_FLAG, false);
							Intent intent=new Intent(AlarmActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "小睡10分钟",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (mPlayer != null) {
								stopAlarm();
							}
							finish();
							sp.saveInt(ALiPrefConstants.ALARM_COUNT, 0);
							// The count goes back to 0, but ALARM_FLAG keeps the value
							// AlarmReceiver set, so the snooze gets scheduled.
							startAlarmReciever();

						}
					});
			dialog.show();
			// Runs on every dismissal, including those from finish and the handler, and resumes
			// the paused track at its saved index.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					if(playerManager!=null&&isPlaying){
						PlayTools.play(AlarmActivity.this, currentIndex);
					}
					finish();
				}
			});
		}
	}

	/**
	 * Snooze delay: 10 * 60 * 1000 = 600,000 ms.
	 */
	private int time_interval=10*60*1000;
	@SuppressLint("NewApi")
	private void startAlarmReciever() {
		// Schedules only when ALARM_FLAG is set; the wake-up button clears it.
		if(sp.getBoolean(ALiPrefConstants.ALARM_FLAG)){
			alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(this, AlarmReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
			// From API 19 on, set is inexact and may be batched, so setExact is used to fire on
			// time.
			if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + time_interval, pi);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + time_interval, pi);
			}
		}
	}
	private void stopAlarm(){
		// Does nothing if the player is already stopped; in that case finish and onDestroy release
		// it.
		if(mPlayer!=null&&mPlayer.isPlaying()){
			mPlayer.stop();
			mPlayer.release();
			mPlayer=null;
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(null);
		}
	}
	/**
	 * Timeout path: stops the ring, dismisses the dialog, schedules a snooze when the flag is set
	 * and closes the activity.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				stopAlarm();
				dialog.dismiss();
				Logger.i("Alarm", "handler.startAlarmReciever()");
				startAlarmReciever();
				finish();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Undoes the side effects of startAlarm. audioManager is nulled after the ringer mode is
	 * restored, so a second call does not restore it again.
	 */
	public void finish() {
		if (audioManager != null) {
			audioManager.setRingerMode(ringerMode);
			audioManager = null;
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			audioManager=null;
			mPlayer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.finish();
	};
	/**
	 * Releases the player and dismisses the dialog in case the activity is destroyed without going
	 * through finish.
	 */
	protected void onDestroy() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			audioManager=null;
			mPlayer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	
}
