/*
 * Prints results instead of asserting them. It starts StandInGameServer on port 13600, sends a
 * tutorial-end request and then an IAP record of 500 through one New_NetworkMgr, and prints
 * networkState and the reply after each. It then fires an alarm and prints the title and text of
 * the posted notification. Each send completes off the test thread, so awaitEnd must run before
 * the reply or state is read.
 */
package com.welratix.fishingrival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The engine's part, as its scripts call this plug-in: mvn -B -q test -Dtest=Example
// (the pom's surefire settings point fishingrival.server.ip at 127.0.0.1)
@RunWith(RobolectricTestRunner.class)
public class Example {

	private static void awaitEnd(New_NetworkMgr mgr) throws InterruptedException {
		// Polls every 50 ms with no upper bound.
		while (mgr.getState() != New_NetworkMgr.DISCONNECT)
			Thread.sleep(50);
		Thread.sleep(300);	// networkState is stored just after the state turns DISCONNECT
	}

	@Test
	public void run() throws Exception {
		StandInGameServer server = new StandInGameServer(13600);
		server.start();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog stays up through both requests; the fifth argument is false, so no cancel
		// listener is given.
		MyProgressDialog dialog = MyProgressDialog.show(activity, "Loading", "", true, false, null);
		New_NetworkMgr mgr = new New_NetworkMgr(activity);

		mgr.send(New_NetworkMgr.PACKET_H_TUTORIALEND, new byte[0], 0);
		awaitEnd(mgr);
		System.out.println("TUTORIALEND: networkState " + New_NetworkMgr.networkState
				+ ", reply " + Arrays.toString(mgr.getReceivedData()));

		byte[] coins = { (byte) 0xF4, 0x01, 0, 0 };	// 500, little-endian
		mgr.send(New_NetworkMgr.PACKET_H_IAP_RECORD, coins, coins.length);
		awaitEnd(mgr);
		System.out.println("IAP_RECORD 500: networkState " + New_NetworkMgr.networkState + " (CHARGED is "
				+ New_NetworkMgr.CHARGED + "), reply " + Arrays.toString(mgr.getReceivedData())
				+ ", balance " + mgr.byteToInt(mgr.getReceivedData(), 2));
		dialog.dismiss();
		// The server is closed before the alarm, which needs no network.
		server.close();

		Intent alarm = new Intent().putExtra("id", 1).putExtra("msg", "Your bait is ready");
		new AlarmNotiReceiver().onReceive(activity, alarm);
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// onHandleIntent is called directly because the started service is not run on its own.
		Robolectric.buildIntentService(NotiManager.class, started).create().get().onHandleIntent(started);
		Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
		System.out.println("notification 1: " + shadowOf(notification).getContentTitle()
				+ " / " + shadowOf(notification).getContentText());
	}
}
