/*
 * Turns the close broadcast into a start of MainActivity that carries the exit-app extra set to
 * true; any other action is ignored.
 */
package com.ximalaya.ting.android.htc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;

public class HtcReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.ximalaya.ting.android.ACTION_CLOSE")){
			Intent in = new Intent(context, MainActivity.class);
			// A receiver's Context is not an Activity, and Android needs this flag to start an
			// activity from such a context.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra(HTCConstants.EXIT_APP, true);
			context.startActivity(in);
		}
	}
}
