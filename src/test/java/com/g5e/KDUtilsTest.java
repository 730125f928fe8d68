/*
 * Exercises KDUtils' static helpers under Robolectric on an 800x480 dp screen: storage path
 * fallbacks, the device identifier chain, query-string parsing, mailto links turned into intents,
 * orientation-aware display metrics and meta-data lookup. Most cases first set platform state
 * through Settings, the telephony shadow, Build fields set by reflection or the package manager
 * shadow, and then check the helper's answer. KDUtils keeps display metrics in the static
 * m_DisplayMetrics, so the display test clears that field before it starts and again after
 * changing the screen.
 */
package com.g5e;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.arellomobile.android.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class KDUtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void storagePathsFallBackWhenTheContextHasNone() {
		// The files and cache directories throw and the external directories are null, so every
		// path below has to come from the fallbacks.
		Context none = new ContextWrapper(app) {
			@Override public File getFilesDir() { throw new IllegalStateException(); }
			@Override public File getCacheDir() { throw new IllegalStateException(); }
			@Override public File getExternalFilesDir(String type) { return null; }
			@Override public File getExternalCacheDir() { return null; }
		};
		String data = Environment.getDataDirectory() + "/data/" + app.getPackageName();
		assertEquals(data + "/files/", KDUtils.getInternalDataPath(none));
		assertEquals(Environment.getExternalStorageDirectory() + "/Android/data/" + app.getPackageName() + "/files/", KDUtils.getExternalDataPath(none));
		// The external cache path falls back to the internal data directory's cache folder, not to
		// external storage, and every path ends in a slash.
		assertEquals(data + "/cache/", KDUtils.getExternalCachePath(none));
	}

	@Test
	public void udidIsTheAndroidIdThenTheTelephonyIdThenThePushwooshId() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2e");
		assertEquals("4f1c2e", KDUtils.getUDID(app));
		// With this second ANDROID_ID value, getUDID passes over the Android ID and uses the
		// telephony device id instead.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setDeviceId("356938035643809");
		assertEquals("356938035643809", KDUtils.getUDID(app));
		telephony.setDeviceId(null);
		// With neither id usable and no push registration yet, the result is null.
		assertNull(KDUtils.getUDID(app));
		PushManager push = PushManager.getInstance(app);
		push.onStartup(app);
		push.registerForPushNotifications();
		// The push library keeps its device id in these shared preferences after registering, and
		// getUDID must then return that value.
		String pushwoosh = app.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_PRIVATE).getString("deviceid", null);
		assertEquals(pushwoosh, KDUtils.getUDID(app));
	}

	@Test
	public void queryParametersMatchWholeKeysOnly() {
		// The key must match in full: "xbody=1" is skipped and "body=2" answers.
		assertEquals("2", KDUtils.getQueryParameter("mailto:a@b.c?xbody=1&body=2", "body"));
		// Values are split on '&' before decoding, so the encoded %26 survives as a literal '&' in
		// "a b&c".
		assertEquals("a b&c", KDUtils.getQueryParameter("x://h?body=a%20b%26c&y=1", "body"));
		assertNull(KDUtils.getQueryParameter("x://h?bodyx=1", "body"));
		// Without a '?' there is no query, so body=1 in the path is not found.
		assertNull(KDUtils.getQueryParameter("x://h/body=1", "body"));
	}

	@Test
	public void aMailtoWithABodyBecomesASendIntent() {
		// Without a body parameter, the mailto link is viewed as is.
		Intent view = KDUtils.intentForURL("mailto:a@b.c?subject=Hi");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("mailto:a@b.c?subject=Hi", view.getDataString());

		// A body turns the link into a plain-text send: the address goes to EXTRA_EMAIL and cc to
		// EXTRA_CC, while subject and body are percent-decoded.
		Intent text = KDUtils.intentForURL("mailto:a@b.c?cc=d@e.f&subject=Hello%20you&body=Line%201");
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("text/plain", text.getType());
		assertArrayEquals(new String[] { "a@b.c" }, text.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "d@e.f" }, text.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hello you", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Line 1", text.getStringExtra(Intent.EXTRA_TEXT));

		String url = "mailto:a@b.c?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E%3C%2Fhtml%3E";
		// A body that decodes to HTML gives a text/html send whose EXTRA_TEXT is the parsed text,
		// here just "Hi", with the raw markup in EXTRA_HTML_TEXT.
		Intent html = KDUtils.intentForURL(url);
		assertEquals("text/html", html.getType());
		assertEquals("Hi", html.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("<html><b>Hi</b></html>", html.getStringExtra(Intent.EXTRA_HTML_TEXT));

		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		// With Build.MANUFACTURER set to "Amazon", the raw markup goes into EXTRA_TEXT and no HTML
		// extra is added.
		Intent amazon = KDUtils.intentForURL(url);
		assertEquals("<html><b>Hi</b></html>", amazon.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(amazon.hasExtra(Intent.EXTRA_HTML_TEXT));
	}

	@Test
	public void displayMetricsFollowTheRequestedOrientation() {
		ReflectionHelpers.setStaticField(KDUtils.class, "m_DisplayMetrics", null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		// A portrait request swaps the 800x480 screen to 480x800 for the activity, while the
		// application context keeps the landscape size.
		assertEquals("480x800", size(KDUtils.getDisplayMetrics(activity)));
		assertEquals("800x480", size(KDUtils.getDisplayMetrics(app)));
		// An 800x480 dp screen does not count as a tablet.
		assertFalse(KDUtils.isTabletDisplay(app));
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertEquals("800x480", size(KDUtils.getDisplayMetrics(activity)));
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		// The size is still 800x480 after the qualifiers change, since the earlier metrics are
		// held in m_DisplayMetrics.
		assertEquals("800x480", size(KDUtils.getDisplayMetrics(app)));
		ReflectionHelpers.setStaticField(KDUtils.class, "m_DisplayMetrics", null);
		// Once the cache is cleared, the 1280x800 dp screen counts as a tablet.
		assertTrue(KDUtils.isTabletDisplay(app));
	}

	@Test
	public void metaDataComesFromTheActivityThenTheApplication() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityInfo info = new ActivityInfo();
		info.packageName = app.getPackageName();
		info.name = Activity.class.getName();
		info.metaData = new Bundle();
		info.metaData.putInt("PW_APPID", 7);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
		// The int meta-data value 7 comes back as the string "7".
		assertEquals("7", KDUtils.getMetaDataString(activity, "PW_APPID"));
		// A key missing from the activity's meta-data falls back to the application's.
		assertEquals("A000000000000", KDUtils.getMetaDataString(activity, "PW_PROJECT_ID"));
		assertEquals("PW-APP-ID-PLACEHOLDER", KDUtils.getMetaDataString(app, "PW_APPID"));
		// A key found in neither place gives null.
		assertNull(KDUtils.getMetaDataString(activity, "NO_SUCH_KEY"));

	}

	private static String size(DisplayMetrics metrics) {
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}
}
