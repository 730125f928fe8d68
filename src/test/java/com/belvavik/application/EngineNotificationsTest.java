/*
 * Exercises the activity's notification, push and analytics calls on a running engine and checks
 * their effects on shadowed system services and library state. Local notifications are scheduled
 * as alarms matched by their id. A fired alarm goes to the engine while the activity is resumed
 * and to the status bar while it is paused, and tapping a notification relaunches the app through
 * the launcher chain. Push registration, Pushwoosh tags and lifecycle, and the Flurry session of
 * the event report service are checked through preferences, the shadow log and reflected static
 * fields.
 */
package com.belvavik.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.arellomobile.android.push.utils.PreferenceUtils;
import com.belvavik.eventreportservice.EngineIEventReportService;
import com.flurry.android.FlurryAgent;
import com.g5e.KDUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineNotificationsTest {
	private final Application app = EngineHost.app();

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Matches by the PendingIntent request code against the id returned when the notification was
	 * created; no match fails the test.
	 */
	private ScheduledAlarm alarm(long id) {
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == id) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm " + id);
	}

	/**
	 * Looks the notification up by the id narrowed to int; returns null if none is showing.
	 */
	private Notification shown(long id) {
		ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		return manager.getNotification((int) id);
	}

	/**
	 * Idling after the GL call runs the work it posted to the main looper before the test asserts.
	 */
	private static void gl(EngineHost host, Runnable call) throws Exception {
		host.gl(() -> {
			call.run();
			return null;
		});
		EngineHost.idle();
	}

	/**
	 * Reads a private static field of FlurryAgent. List values are rendered with deepToString, so
	 * nested entries compare as one string, e.g. [[level_done, {score=10}]].
	 */
	private static Object flurry(String field) throws Exception {
		Field f = FlurryAgent.class.getDeclaredField(field);
		f.setAccessible(true);
		Object value = f.get(null);
		return value instanceof List ? Arrays.deepToString(((List<?>) value).toArray()) : value;
	}

	@Test
	public void localNotificationReachesEngineOrStatusBarAndTapRelaunches() throws Exception {
		EngineHost host = EngineHost.running();
		EngineJNIActivity a = host.activity;
		// A plain launch carries no notification: type 0 and no user data.
		assertEquals(0, a.getLaunchedFromNotificationType());
		assertNull(a.getLaunchedFromNotificationUserData());
		long[] ids = host.gl(() -> {
			long[] made = { a.createLocalNotification("First", 60, null, "u1"), a.createLocalNotification("Second", 90, "content://sounds/2", "u2"),
					a.createLocalNotification("Third", 30, "", "u3"), a.createLocalNotification("Fourth", 120, null, "u4") };
			// Cancelling the first leaves three alarms, for Second, Third and Fourth.
			a.cancelLocalNotification((int) made[0]);
			return made;
		});
		EngineHost.idle();
		assertEquals(3, alarms().getScheduledAlarms().size());
		ScheduledAlarm second = alarm(ids[1]);
		assertEquals(AlarmManager.RTC_WAKEUP, second.type);
		// Second was created with 90, so it triggers about 90000 ms from now, within a 5000 ms
		// tolerance.
		assertEquals(90000, second.triggerAtTime - System.currentTimeMillis(), 5000);
		// Kept so the same broadcast can be resent while paused, and resent again with changed
		// extras for id 7.
		Intent fired = shadowOf(second.operation).getSavedIntent();

		// While resumed, the fired notification goes straight to the engine as type 1 with its
		// user data, and nothing is posted to the status bar.
		alarms().fireAlarm(second);
		host.expect(" type=1 userData=u2");
		assertNull(shown(ids[1]));

		// While paused, the resent Second intent and the fired Third alarm are both posted as
		// notifications instead.
		host.controller.pause();
		app.sendBroadcast(fired);
		alarms().fireAlarm(alarm(ids[2]));
		EngineHost.idle();
		Notification n = shown(ids[1]);
		// The title is the app label and the text is the message.
		assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Second", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("content://sounds/2", String.valueOf(n.sound));
		// A given sound URI replaces the default sound, while the empty sound given for Third
		// leaves sound null and sets DEFAULT_SOUND.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		Notification third = shown(ids[2]);
		assertNull(third.sound);
		assertEquals(Notification.DEFAULT_SOUND, third.defaults & Notification.DEFAULT_SOUND);
		host.controller.resume();

		gl(host, a::cancelAllLocalNotifications);
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// Clearing the output makes sure the awaited line comes from this tap, not from the
		// earlier alarm.
		EngineHost.clearOutput();
		n.contentIntent.send();
		host.expect(" type=1 userData=u2");
		// The tap also starts the launcher activity, and the chain of GPU detect, downloader and
		// engine is replayed by hand. The new engine reports the notification type and user data
		// it was opened from.
		Intent relaunch = EngineHost.nextStarted();
		assertEquals(EngineGPUDetectActivity.class.getName(), relaunch.getComponent().getClassName());
		EngineHost.start(EngineGPUDetectActivity.class, relaunch);
		EngineHost.start(EngineDownloaderActivity.class, EngineHost.nextStarted());
		EngineHost again = EngineHost.launchEngine(EngineHost.nextStarted()).surface(800, 480).awaitRun();
		assertEquals(Integer.valueOf(1), again.gl(again.activity::getLaunchedFromNotificationType));
		assertEquals("u2", again.gl(again.activity::getLaunchedFromNotificationUserData));

		again.controller.pause();
		// Two notifications are posted under the same id 7; the second replaces the first, so
		// tapping id 7 delivers u7.
		app.sendBroadcast(new Intent(fired).putExtra("id", 7).putExtra("userData", "u6"));
		app.sendBroadcast(new Intent(fired).putExtra("id", 7).putExtra("userData", "u7"));
		EngineHost.idle();
		again.controller.resume();
		shown(7).contentIntent.send();
		again.expect(" type=1 userData=u7");
	}

	@Test
	public void pushTokenFromPlayServicesOrNullWithDialog() throws Exception {
		// With the Play services package installed, registration starts the GCM registration
		// service, which the test then runs itself with start ids 1 and 2.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(gms);
		EngineHost host = EngineHost.running();
		String[] tokens = new String[2];
		for (int i = 0; i < 2; i++) {
			EngineHost.clearOutput();
			gl(host, host.activity::registerForPushNotifications);
			Intent started = shadowOf(app).getNextStartedService();
			Robolectric.buildIntentService(EngineGcmRegistrationIntentService.class, started).create().startCommand(0, i + 1);
			host.expect("onPushNotificationDeviceTokenReceived");
			// The token is read from the default preferences, and then the engine line carrying it
			// is awaited.
			tokens[i] = PreferenceManager.getDefaultSharedPreferences(app).getString(EnginePushNotifications.GCM_PUSH_TOKEN, null);
			host.expect("token=" + tokens[i]);
		}
		assertNotNull(tokens[0]);
		// Registering twice yields the same token.
		assertEquals(tokens[0], tokens[1]);

		// Without the Play services package, registration reports a null token, starts no service
		// and shows an alert dialog.
		shadowOf(app.getPackageManager()).deletePackage(gms.packageName);
		EngineHost.clearOutput();
		gl(host, host.activity::registerForPushNotifications);
		host.expect("onPushNotificationDeviceTokenReceived");
		host.expect("token=null");
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pushwooshKeepsManifestIdsSendsTagsAndFollowsLifecycle() throws Exception {
		String url = "https://push.example/json/";
		// The base URL is put into the app's metadata before launch; after launch it appears in
		// the Pushwoosh prefs as base_url.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("PW_BASE_URL", url);
		EngineHost host = EngineHost.running();
		EngineJNIActivity a = host.activity;
		// The stored app and project ids must equal these fixed values.
		assertEquals("PW-APP-ID-PLACEHOLDER", PreferenceUtils.getApplicationId(a));
		assertEquals("000000000000", PreferenceUtils.getProjectId(a));
		assertEquals(url, PreferenceUtils.getPrefs(a).getString("base_url", null));

		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("level", "5");
		gl(host, () -> a.sendPushwooshTags(tags));
		// Tags are sent asynchronously; waiting for the log line avoids reading the prefs before
		// the tag is stored as tag_level.
		EngineHost.waitUntil(() -> ShadowLog.getLogsForTag("EnginePushwoosh").toString().contains("Tags sent successfully"));
		assertEquals("5", PreferenceUtils.getPrefs(a).getString("tag_level", null));

		// The registration broadcast action is prefixed with the package name.
		Intent registered = new Intent(a.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		// While paused, the broadcast leaves the PUSH_RECEIVE_EVENT extra on the activity's
		// intent; after resume, the same broadcast removes it.
		host.controller.pause();
		a.getIntent().putExtra("PUSH_RECEIVE_EVENT", "{}");
		app.sendBroadcast(registered);
		EngineHost.idle();
		assertTrue(a.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		host.controller.resume();
		app.sendBroadcast(registered);
		EngineHost.idle();
		assertFalse(a.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		// Delivering a new intent clears REGISTER_EVENT from the activity's current intent.
		a.getIntent().putExtra("REGISTER_EVENT", "x");
		host.controller.newIntent(new Intent());
		assertFalse(a.getIntent().hasExtra("REGISTER_EVENT"));

		// With ANDROID_ID cleared, a Pushwoosh device id is still stored, and KDUtils.getUDID
		// returns that same value.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		String deviceId = a.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_PRIVATE).getString("deviceid", null);
		assertNotNull(deviceId);
		assertEquals(deviceId, KDUtils.getUDID(a));
	}

	@Test
	public void eventServiceReportsEventsInItsSession() throws Exception {
		EngineHost host = EngineHost.running();
		// Creating the service on the GL thread with handle 1 and key KEY starts a Flurry session
		// with that key, and logEvent adds to the recorded events.
		EngineIEventReportService service = host.gl(() -> host.activity.createEventReportService(1, "KEY"));
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("score", "10");
		gl(host, () -> service.logEvent("level_done", parameters));
		assertEquals("KEY", flurry("sApiKey"));
		assertEquals(true, flurry("sSessionActive"));
		assertEquals("[[level_done, {score=10}]]", flurry("sEvents"));

		// Stopping the activity ends the session and starting it again opens one. After done(),
		// the lifecycle no longer reopens it.
		host.controller.pause().stop();
		assertEquals(false, flurry("sSessionActive"));
		host.controller.start().resume();
		assertEquals(true, flurry("sSessionActive"));
		gl(host, service::done);
		assertEquals(false, flurry("sSessionActive"));
		host.controller.pause().stop().start().resume();
		assertEquals(false, flurry("sSessionActive"));
	}
}
