/*
 * Drives reminders end to end under Robolectric: setReminder uploads a reminder through
 * uploadStrings code 148, handleCommand 250 is read back as the count of stored reminders, and the
 * shadow alarm manager shows what was scheduled. Firing an alarm with the shadow and idling the
 * main looper lets the app's receiver post a notification. That notification's content intent is
 * then delivered to the activity, both running and freshly started, to check that the engine hears
 * 149 with the reminder id. Each test first clears stored reminders with 147.
 */
package com.galbetra.androidengine;

import static com.galbetra.androidengine.JavaCallbacks.handleCommand;
import static com.galbetra.androidengine.JavaCallbacks.uploadStrings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Reminders: set by the engine, fired by the alarm, shown as a notification, answered as 149. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest
{
	/**
	 * Collects the engine calls made during a test as text; has() looks for one line and clear()
	 * empties it, as used below.
	 */
	@Rule
	public EngineOutput engine = new EngineOutput();

	private Application app;
	/**
	 * Kept so the running-app case can hand the notification's intent to this same activity
	 * through newIntent.
	 */
	private ActivityController<CitrusAndroidActivity> controller;
	/**
	 * Shadow of the system alarm manager, used to list, fire and count scheduled alarms.
	 */
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void start()
	{
		app = RuntimeEnvironment.getApplication();
		// Built with the launcher intent and taken through setup, so the app is running before any
		// reminder is set.
		controller = Robolectric.buildActivity(CitrusAndroidActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		handleCommand(147, null, 0); // no reminders left from another test
	}

	/** U 148: strings sound, icon, title, message, channel; ints id, repeat, sound flag, event, date and time, sound id, priority. */
	private static int setReminder(int id, int repeat, int priority, String channel, int year, int month, int day)
	{
		// The two empty strings leave sound and icon unset, and the ints schedule the reminder at
		// 9:30:00 on the given date with the sound flag on; a return of 0 means it was accepted.
		return uploadStrings(new String[]{"", "", "Title " + id, "Message " + id, channel}, 0, 148,
				new int[]{id, repeat, 1, 0, year, month, day, 9, 30, 0, 0, priority}, null, null);
	}

	private List<ScheduledAlarm> scheduled()
	{
		return alarms.getScheduledAlarms();
	}

	@Test
	public void reminderFiresANotificationThatOpensTheAppWithItsId()
	{
		assertEquals(0, setReminder(7, 0, 1, "alarms", 2099, 4, 2));
		// Code 250 is read back as the number of stored reminders.
		assertEquals(1, handleCommand(250, null, 0));
		assertEquals(1, scheduled().size());
		ScheduledAlarm alarm = scheduled().get(0);
		// Months are zero-based in GregorianCalendar, so 4 is May: the alarm must trigger at
		// 9:30:00 on 2 May 2099, compared in whole seconds so that stray milliseconds don't
		// matter.
		assertEquals(new GregorianCalendar(2099, 4, 2, 9, 30, 0).getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
		// The alarm's pending intent must be a broadcast rather than an activity start.
		assertTrue(shadowOf(alarm.operation).isBroadcast());

		alarms.fireAlarm(alarm); // the manifest receiver gets it
		// Idling the main looper runs the delivered broadcast before the notifications are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Title 7", shadowOf(n).getContentTitle().toString());
		assertEquals("Message 7", shadowOf(n).getContentText().toString());
		assertEquals("alarms", n.getChannelId());
		assertEquals(com.pelbera.SemaSV.R.drawable.icon, n.getSmallIcon().getResId()); // no icon named: the app's
		assertEquals(0, handleCommand(250, null, 0)); // a one-off reminder is used up

		// The tap intent is unwrapped from the notification's pending intent and must target the
		// main activity.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(CitrusAndroidActivity.class.getName(), open.getComponent().getClassName());
		// Clearing first makes the next check see only what the new intent caused.
		engine.clear();
		controller.newIntent(open); // app running
		assertTrue(engine.has("nativeHandleCommand 149 7"));
		engine.clear();
		// A fresh activity built from the same intent covers the cold start; both paths must pass
		// reminder id 7 with code 149.
		Robolectric.buildActivity(CitrusAndroidActivity.class, open).setup(); // app started by the tap
		assertTrue(engine.has("nativeHandleCommand 149 7"));
	}

	@Test
	public void repeatingRemindersWithNoChannelComeBackAfterBootAndCanBeCancelled()
	{
		// incomplete requests set nothing
		assertEquals(-1, uploadStrings(new String[]{"", "", "t", "m"}, 0, 148,
				new int[]{5, 0, 1, 0, 2099, 0, 1, 9, 30, 0, 0, 0}, null, null));
		// Each request must be complete: the one above has four strings instead of five, this one
		// eleven ints instead of twelve, and both return -1 without scheduling anything.
		assertEquals(-1, uploadStrings(new String[]{"", "", "t", "m", ""}, 0, 148,
				new int[]{5, 0, 1, 0, 2099, 0, 1, 9, 30, 0, 0}, null, null));
		assertEquals(0, scheduled().size());
		// A receiver handed a uri with too few fields must post no notification.
		new JavaCallbacks().onReceive(app, new Intent().putExtra("uri", "5/a/t/m/0/0/0/0/0/2099")); // fields missing
		assertEquals(0, shadowOf(notifications).size());

		// started in the past: moved on to the next day, hour and month
		assertEquals(0, setReminder(8, 2, 0, "", 2020, 0, 1));
		assertEquals(0, setReminder(9, 1, 0, "", 2020, 0, 1));
		assertEquals(0, setReminder(10, 4, 0, "", 2020, 0, 1));
		// Start dates in the past are still accepted; all three are scheduled, and every trigger
		// time must lie after now.
		assertEquals(3, handleCommand(250, null, 0));
		assertEquals(3, scheduled().size());
		long now = System.currentTimeMillis();
		for (ScheduledAlarm a : scheduled())
			assertTrue(a.getTriggerAtMs() > now);

		// a repeating reminder that fires stays, and the next month's alarm is set
		ScheduledAlarm monthly = null;
		// The reminder that repeats by month is picked out as the alarm with a zero repeat
		// interval; assertNotNull fails if none has one.
		for (ScheduledAlarm a : scheduled())
			if (a.getIntervalMs() == 0) monthly = a;
		assertNotNull(monthly);
		alarms.fireAlarm(monthly);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(notifications).size());
		// After firing, the count stays 3, unlike the one-off reminder in the first test, so a
		// repeating reminder is kept.
		assertEquals(3, handleCommand(250, null, 0));

		// after a reboot the alarms are gone until the boot broadcast re-arms them
		for (ScheduledAlarm a : scheduled())
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
		assertEquals(0, scheduled().size());
		// setPackage aims the boot broadcast at this app; idling then lets its receiver re-arm all
		// three stored reminders.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, scheduled().size());

		// Cancelling id 8 with 237 removes both the stored reminder and its alarm, leaving two of
		// each.
		handleCommand(237, null, 8);
		assertEquals(2, handleCommand(250, null, 0));
		assertEquals(2, scheduled().size());
		// After 147 no reminder or alarm is left, and the notification posted earlier is gone too.
		handleCommand(147, null, 0);
		assertEquals(0, handleCommand(250, null, 0));
		assertEquals(0, scheduled().size());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void urgentReminderOpensTheReminderScreen()
	{
		// Both reminders have priority 3; firing the first scheduled alarm must start the reminder
		// screen activity.
		assertEquals(0, setReminder(11, 0, 3, "urgent", 2099, 0, 1));
		assertEquals(0, setReminder(12, 0, 3, "urgent", 2099, 0, 2));
		alarms.fireAlarm(scheduled().get(0));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(JavaCallbacks.ReminderDialogActivity.class.getName(), intent.getComponent().getClassName());
		JavaCallbacks.ReminderDialogActivity screen =
				Robolectric.buildActivity(JavaCallbacks.ReminderDialogActivity.class, intent).setup().get();
		// The notification is still posted, and its title shows that the alarm that fired was
		// reminder 11's.
		Notification n = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Title 11", shadowOf(n).getContentTitle().toString());
		assertTrue(screen.isFinishing()); // no dialog on this API level: the notification stands for it
		// Reminder 11 is used up, leaving only 12.
		assertEquals(1, handleCommand(250, null, 0));

		handleCommand(237, null, 12); // cancelling it removes its alarm too
		assertEquals(0, handleCommand(250, null, 0));
		assertEquals(0, scheduled().size());
	}

	@Test
	public void notificationSettingsAndPermission()
	{
		// 249 returns 0 until POST_NOTIFICATIONS is granted and 1 after.
		assertEquals(0, handleCommand(249, null, 0));
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertEquals(1, handleCommand(249, null, 0));
		// 248 returns 0 and makes the activity open the system notification settings page for this
		// package.
		assertEquals(0, handleCommand(248, null, 0));
		Intent settings = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
		assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
	}
}
