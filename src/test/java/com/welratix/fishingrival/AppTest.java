/*
 * Robolectric tests that drive the app's components through their Android lifecycle. They check
 * that the launch intent resolves to MainActivity, and they check MyProgressDialog's theme,
 * content, window flags and back-key handling. They also follow an alarm from AlarmNotiReceiver,
 * through NotiManager, to a posted notification whose tap opens MainActivity. Each test builds its
 * own activity or component, so only the Robolectric application is shared between them.
 */
package com.welratix.fishingrival;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import com.unity3d.player.R;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void launcherStartsMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The package manager's launch intent must name MainActivity, so moving the launcher entry
		// breaks this test.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start and resume, so a launch that finishes the activity would fail
		// the next assertion.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void progressDialogShowsAndBackCancelsOnlyWhenCancelable() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A one-element array lets the lambda change the count, because captured locals must be
		// effectively final; both dialogs share it.
		int[] cancels = { 0 };
		MyProgressDialog dialog = MyProgressDialog.show(activity, "Loading", "", true, true, d -> cancels[0]++);
		assertTrue(dialog.isShowing());
		assertEquals(R.style.NewDialog, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
		ViewGroup content = dialog.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ProgressBar);
		// The decor view must keep the sticky immersive flag while the dialog shows.
		assertNotEquals(0, dialog.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		dialog.onBackPressed();
		// Cancel and dismiss are delivered as main-looper messages, so the looper is drained
		// before the count and isShowing are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cancels[0]);
		assertFalse(dialog.isShowing());

		// Only the fifth argument differs from the first dialog; with false, back must neither run
		// the listener nor close the dialog.
		MyProgressDialog fixed = MyProgressDialog.show(activity, "Loading", "", true, false, d -> cancels[0]++);
		assertNotEquals(0, fixed.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		fixed.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Still 1: the second back press added nothing.
		assertEquals(1, cancels[0]);
		assertTrue(fixed.isShowing());
	}

	@Test
	public void alarmPostsNotificationThatOpensMainActivity() {
		Application app = RuntimeEnvironment.getApplication();
		Intent alarm = new Intent().putExtra("id", 7).putExtra("msg", "Fish are biting");
		new AlarmNotiReceiver().onReceive(app, alarm);

		// The next started service is the intent the receiver built, carrying the "id" and "msg"
		// extras.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotiManager.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// startWakefulService takes a wake lock before the service runs, and it must still be held
		// here.
		assertTrue(lock.isHeld());

		// Robolectric does not run a started service by itself, so the same intent is handed to
		// onHandleIntent directly.
		Robolectric.buildIntentService(NotiManager.class, started).create().get().onHandleIntent(started);

		// The notification is looked up by 7, the "id" extra, and the title, text and ticker are
		// checked against the string and "msg".
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Fish are biting", shadowOf(notification).getContentText());
		assertEquals("Fish are biting", notification.tickerText);
		assertEquals(R.drawable.ic_statusbar, notification.getSmallIcon().getResId());
		assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Handling the intent must release the wake lock taken by the receiver.
		assertFalse(lock.isHeld());
	}
}
