/*
 * Schedules the next repeating alarm. It reads the selected weekdays and the alarm hour and minute
 * from preferences, turns the weekdays into sorted Calendar day numbers, and picks the next
 * selected day with getNextDay. It then sets a one-shot wake-up broadcast to AlarmReceiver for
 * that time. Each call cancels the earlier broadcast before setting its own, so only the latest
 * call's time stays armed.
 */
package com.ximalaya.ting.android.htc.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.ting.android.htc.fragment.setting.AlarmReceiver;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public class AlarmUtil {

	public void setAlarm(final Context c){
	}

	public static void setNextAlarm(Context c){
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		// Days are compared as Calendar numbers, Sunday (1) to Saturday (7), so setting a day of
		// the week stays in that Sunday-first week whatever week the locale starts on.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());
		int currentDay = calendar.get(Calendar.DAY_OF_WEEK);	
		int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
		int nowMinute = calendar.get(Calendar.MINUTE);	
		// With no selected day there is nothing to schedule, and any earlier broadcast is left in
		// place.
		ArrayList<Integer> day = getSelectDay(prefs);
		if(day.size() == 0){
			return ;
		}
		int hour = prefs.getInt(ALiPrefConstants.ALARM_HOUR, -1);
		int min = prefs.getInt(ALiPrefConstants.ALARM_MIN, -1);
		// A negative value means no alarm time has been saved.
		if(hour < 0 || min < 0){
			return ;
		}
		// Only the time of day is set here; the date stays today until a day of the week is chosen
		// below.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);	
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Intent intentAlarm = new Intent(c,AlarmReceiver.class);
		// The same target and request code 0 give an equal PendingIntent, so cancel removes the
		// broadcast armed by an earlier call.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, intentAlarm, 0);
		am.cancel(pi);
		if(getNextDay(day,currentDay) != -1){
			if(day.contains(currentDay)){
				// Today is selected, but the time has passed or is this very minute, so the alarm
				// moves to the next selected day.
				if(hour < nowHour||(hour == nowHour&&min<=nowMinute)){
					if(getNextDay(day,currentDay)>currentDay){
						calendar.set(Calendar.DAY_OF_WEEK,getNextDay(day,currentDay));
					}else{
						// The next day wraps to the start of the week, which also happens when
						// today is the only selected day, so seven days are added after moving to
						// it. Example: Monday (2) and Wednesday (4) are selected, it is Wednesday
						// 09:00 and the alarm is 08:00; the next day is 2, this week's Monday, and
						// adding 7 gives next Monday.
						calendar.set(Calendar.DAY_OF_WEEK,getNextDay(day,currentDay));
						// Calendar is lenient by default, so a day of the year past the end rolls
						// into the next year.
						calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+7);

					}
				}else{
					// Today is selected and the time is still ahead, so the alarm stays on today.
					calendar.set(Calendar.DAY_OF_WEEK, currentDay);
				}
			}else{
				// Today is not selected, so the next day can't equal it. An earlier day means next
				// week, and a later day means this week.
				if(getNextDay(day,currentDay)<currentDay){
					calendar.set(Calendar.DAY_OF_WEEK,getNextDay(day,currentDay));
					calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR)+7);
				}
				if(getNextDay(day,currentDay)>currentDay){
					calendar.set(Calendar.DAY_OF_WEEK,getNextDay(day,currentDay));
				}
			}

			// RTC_WAKEUP fires at wall-clock time and wakes the device; this broadcast fires once
			// and does not repeat.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		}			
	}
	private static ArrayList<Integer> getSelectDay(SharedPreferencesUtil prefs) {
		String repeat_day =prefs.getString(ALiPrefConstants.REPEAT_DAYS);

		ArrayList<Integer> day = new ArrayList<Integer>();
		// Tokens map 0 to Monday (2) through 5 to Saturday (7), and 6 to Sunday (1); other tokens
		// are skipped. Example: "0/2/6" gives 2, 4 and 1, which sorts to 1, 2, 4.
		String[] split = repeat_day.split("/");
		for (int i = 0; i < split.length; i++) {
			
			switch(split[i]){
			case "0":
				day.add(2);
				break;
			case "1":
				day.add(3);
				break;
			case "2":
				day.add(4);
				break;
			case "3":
				day.add(5);
				break;
			case "4":
				day.add(6);
				break;
			case "5":
				day.add(7);
				break;
			case "6":
				day.add(1);
				break;		
			}		
		}				
		// getNextDay relies on this ascending order.
		Collections.sort(day);
		return day;
	}


	/**
	 * 获取currentDay在周期中的下一天
	 */
	public static int  getNextDay(ArrayList<Integer> day ,int currentDay){
		// Returns the first selected day after currentDay, or the smallest when none is later,
		// which means the next week. It returns -1 only for an empty list. Example: with [2, 4,
		// 6], day 3 gives 4, day 4 gives 6, and day 6 gives 2.
		int nextDay = -1;
		int returnNextDay = -1;
		Iterator<Integer> iterator = day.iterator();
		while (iterator.hasNext()) {
			Integer integer = iterator.next();
			// In sorted order the day equal to today comes before any later one; when it is the
			// last, the loop ends and the wrap below takes over.
			if(currentDay == integer){
				if(!iterator.hasNext()){
					continue;
				} else {			
					nextDay = iterator.next();
					returnNextDay = nextDay;
					return returnNextDay;
				}
			}else if(integer >currentDay){
				nextDay = integer;
				returnNextDay = nextDay;
				return returnNextDay;
			}
		} 
		// No later day exists, so take the smallest, which is today itself when today is the only
		// selected day.
		if(nextDay == -1){
			Iterator<Integer> first = day.iterator();
			if(first.hasNext()){
				nextDay =first.next();
			} 
			returnNextDay = nextDay;
			return returnNextDay;
		}
		return returnNextDay;
	}

	private static String  getData(Calendar c){
		Date time=new Date(c.getTimeInMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeString = simpleDateFormat.format(time);		
		return timeString;	

	}
}
