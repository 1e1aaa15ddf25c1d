/*
 * Posts a local notification for an intent passed to this service. onHandleIntent runs on the
 * service's worker thread, takes the id and msg extras, and shows the message under the app name
 * through myNoti. It then waits three seconds and only afterwards hands the intent to
 * AlarmNotiReceiver.completeWakefulIntent.
 */
package com.welratix.fishingrival;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotiManager extends IntentService {

	public NotiManager() 
	{
		super("NotiManager");
	
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	
		String title = getApplicationContext().getString(com.unity3d.player.R.string.app_name);
		
		// A missing id extra gives 0, and a repeated id replaces the earlier notification instead
		// of adding another.
		int noti_id = intent.getIntExtra("id", 0);//구분변호
		String noti_msg = intent.getStringExtra("msg");
		
		myNoti(getApplicationContext(), noti_id, noti_msg, title, noti_msg);

		try{ Thread.sleep(1000 * 3);}catch(InterruptedException ex){   } // 3초 대기
		
		AlarmNotiReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts nothing below Honeycomb. Tapping the notification opens MainActivity through a pending
	 * intent with request code 0 and FLAG_UPDATE_CURRENT, so each call refreshes the same pending
	 * intent. The notification also cancels itself when tapped.
	 */
	public static void myNoti(Context context, int id, String ticker, String title, String msg) 
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			        .setSmallIcon(com.unity3d.player.R.drawable.ic_statusbar)
			        .setContentTitle(title)
			        .setContentText(msg)
			        .setTicker(ticker)
			        .setWhen(System.currentTimeMillis())
			        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
			        .setPriority(Notification.PRIORITY_HIGH)
			        .setAutoCancel(true);	

			Intent mainIntent = new Intent(context, MainActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
			builder.setContentIntent(pIntent);

			notificationManager.notify(id, builder.build());
		}
	}
}
