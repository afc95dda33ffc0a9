/*
 * Handles each scheduled alarm broadcast and caps the repeats. A stored count below 3 is
 * incremented, the snooze flag is set and AlarmActivity is launched in a new task, since the
 * receiver context has no task of its own. Otherwise the count and flag are cleared and the next
 * regular alarm is scheduled.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.AlarmUtil;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class AlarmReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferencesUtil sp= SharedPreferencesUtil.getInstance(context);
		// For example, counts 0, 1 and 2 each launch the alarm and become 1, 2 and 3; the next
		// broadcast sees 3 and stops.
		if (sp.getInt(ALiPrefConstants.ALARM_COUNT, 0) < 3) {
			int i = sp.getInt(ALiPrefConstants.ALARM_COUNT, 0);
			i++;
			sp.saveInt(ALiPrefConstants.ALARM_COUNT, i);
			Intent alarmIntent = new Intent(context,AlarmActivity.class);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sp.saveBoolean(ALiPrefConstants.ALARM_FLAG, true);
			context.startActivity(alarmIntent);
		} else {
			sp.saveInt(ALiPrefConstants.ALARM_COUNT, 0);
			sp.saveBoolean(ALiPrefConstants.ALARM_FLAG, false);
			AlarmUtil.setNextAlarm(context);
		}
	}
	
}
