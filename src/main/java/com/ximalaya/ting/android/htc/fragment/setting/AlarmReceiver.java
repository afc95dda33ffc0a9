package com.ximalaya.ting.android.htc.fragment.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.ting.android.htc.tools.AlarmUtil;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * Allows three alarm launches per cycle. On the fourth broadcast, the count and flag are reset and
 * the next regular alarm is scheduled instead.
 */
public class AlarmReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferencesUtil sp= SharedPreferencesUtil.getInstance(context);
		if (sp.getInt("alarm_count", 0) < 3) {
			int i = sp.getInt("alarm_count", 0);
			i++;
			sp.saveInt("alarm_count", i);
			Intent intent_temp = new Intent(context,AlarmActivity.class);
			intent_temp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The flag must be set before the activity starts, because the activity reads it to
			// decide whether to schedule a snooze.
			sp.saveBoolean("alarm_flag", true);
			context.startActivity(intent_temp);
		} else {
			sp.saveInt("alarm_count", 0);
			sp.saveBoolean("alarm_flag", false);
			AlarmUtil.setNextAlarm(context);
		}
	}
	
}
