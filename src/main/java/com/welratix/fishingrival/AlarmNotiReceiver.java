package com.welratix.fishingrival;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// The receiver an alarm broadcast reaches: starts NotiManager as a wakeful service.
public class AlarmNotiReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NotiManager.class);
		service.putExtras(intent);	// id, msg
		startWakefulService(context, service);
	}
}
