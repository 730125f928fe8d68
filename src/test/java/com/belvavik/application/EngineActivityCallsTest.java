/*
 * Robolectric tests that drive an EngineJNIActivity through EngineHost. Each engine-side method is
 * called through host.gl or run, and the engine's reaction is checked as text lines with
 * host.expect or EngineHost.output. Every test that touches the activity calls start() first,
 * which launches the host, gives it focus and waits for the engine to report it is active; stop()
 * destroys the host after each test. The DeviceMemory shadow fixes the process memory figure that
 * the device-facts test expects, and native graphics mode makes the rendered text and bitmaps real
 * pixels that the tests can read back.
 */
package com.belvavik.application;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EngineActivityCallsTest.DeviceMemory.class)
public class EngineActivityCallsTest {
	/**
	 * Set by start(); it stays null in a test that never calls start(), such as the key round-trip
	 * test.
	 */
	private EngineHost host;
	/**
	 * The host's activity, cached so tests and their lambdas can reach it directly.
	 */
	private EngineJNIActivity a;

	/**
	 * Replaces ActivityManager.getProcessMemoryInfo so that, for any pid list, it returns one
	 * MemoryInfo whose dalvikPss is 3000 kB. The facts test expects getProcessMemoryUsage to be
	 * 3072000, which is 3000 times 1024.
	 */
	@Implements(ActivityManager.class)
	public static class DeviceMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.dalvikPss = 3000;
			return new Debug.MemoryInfo[] { info };
		}
	}

	@After
	public void stop() {
		// Guards against tests that never started a host, such as
		// googlePlayKeyRoundTripsAndPayloadIsStablePerProduct.
		if (host != null) {
			host.destroy();
		}
	}

	/**
	 * Focus must come before the expect, because the engine only reports active=1 after the window
	 * gains focus; tests then begin with a running, active engine.
	 */
	private void start() {
		host = EngineHost.running();
		a = host.activity;
		host.controller.windowFocusChanged(true);
		host.expect("active=1");
	}

	private <T> T gl(Callable<T> call) throws Exception {
		return host.gl(call);
	}

	/**
	 * Used for calls whose result is not needed; void methods are wrapped in lambdas that return
	 * null so they fit Callable.
	 */
	private void run(Callable<?> call) throws Exception {
		host.gl(call);
	}

	/**
	 * The dialog is opened by a call made off the test thread, so this polls until the latest
	 * AlertDialog exists and is showing before returning it.
	 */
	private static AlertDialog shownDialog() {
		EngineHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Builds a touchscreen event from x,y pairs, giving pointer i the id i, a finger tool type and
	 * pressure 1. For example, touch(ACTION_DOWN, 400, 240) makes one pointer with id 0 at (400,
	 * 240). A trailing odd value is dropped by the division.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			c[i].pressure = 1;
		}
		long t = SystemClock.uptimeMillis();
		// Down and event time are both now; meta state, button state, device id, edge flags and
		// flags are 0, and x and y precision are 1.
		return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void touchesKeysKeyboardAndTypingReachTheEngine() throws Exception {
		start();
		EngineGLJNIView view = a.mGLView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 240));
		// The engine sees pointer ids one higher than the event's ids, so Android id 0 is reported
		// as pointerId=1.
		host.expect("action=0 x=400.0 y=240.0 pressure=1.00 pointerId=1");
		// The pointer index 1 is shifted into the action's index bits, so the action value is 5 |
		// 256 = 261. The engine gets the masked action 5 and only the new pointer's coordinates,
		// 600 and 100.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400, 240, 600, 100));
		host.expect("action=5 x=600.0 y=100.0 pressure=1.00 pointerId=2");
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 410, 250, 610, 110));
		// A move is delivered once for each pointer, in index order, with both pointers' new
		// positions.
		host.expect("action=2 x=410.0 y=250.0 pressure=1.00 pointerId=1");
		host.expect("action=2 x=610.0 y=110.0 pressure=1.00 pointerId=2");

		// A letter key is consumed (true) and reaches the engine as keyCode 29, state 1 (down) and
		// unicodeChar 97.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		host.expect("keyCode=29 state=1 unicodeChar=97");
		// Volume down is left unconsumed (false) for the system, yet the engine is still told of
		// it, with no unicodeChar.
		assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		host.expect("keyCode=25 state=1");

		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard change is made from an engine call and shows up in the
		// InputMethodManager later, so each state is awaited rather than asserted at once.
		run(() -> { a.changeScreenKeyboardState(true); return null; });
		EngineHost.waitUntil(() -> shadowOf(imm).isSoftInputVisible());
		run(() -> { a.changeScreenKeyboardState(false); return null; });
		EngineHost.waitUntil(() -> !shadowOf(imm).isSoftInputVisible());

		// Typing through the view's InputConnection is turned into key events for the engine.
		InputConnection input = view.onCreateInputConnection(new EditorInfo());
		input.commitText("z", 1);
		// One committed character becomes a down and an up event with its key code: "z" gives
		// keyCode 54 and unicodeChar 122.
		host.expect("keyCode=54 state=1 unicodeChar=122");
		host.expect("keyCode=54 state=0");
		input.commitText("hi", 1);
		// Several characters in one commit become down events with keyCode 0 that carry only the
		// character, here 104 and 105, and no up events.
		host.expect("keyCode=0 state=1 unicodeChar=104");
		host.expect("keyCode=0 state=1 unicodeChar=105");
		input.deleteSurroundingText(1, 0);
		// Deleting one character before the cursor becomes a down and an up event of keyCode 67.
		host.expect("keyCode=67 state=1");
		host.expect("keyCode=67 state=0");
	}

	/**
	 * Runs the blocking showModalMessageBox through a.runOnGLThread and lets the user callback
	 * press a button or go back. The result is read only after the window has focus again. It
	 * returns the button index; a stored exception would fail the Integer cast.
	 */
	private int modal(Consumer<AlertDialog> user) {
		// A one-element array so the lambda can hand back either the returned index or the thrown
		// exception.
		Object[] result = new Object[1];
		a.runOnGLThread(() -> {
			try {
				result[0] = a.showModalMessageBox("Title", "Text", "Yes", "No", "Later");
			} catch (Exception e) {
				result[0] = e;
			}
		});
		AlertDialog dialog = shownDialog();
		// Focus is taken away while the box is up, as it would be by a real dialog.
		a.onWindowFocusChanged(false);
		user.accept(dialog);
		EngineHost.waitUntil(() -> !dialog.isShowing());
		// The box has closed, but the blocking call has not yet returned, because the window is
		// still without focus.
		assertNull(result[0]);
		a.onWindowFocusChanged(true);
		EngineHost.waitUntil(() -> result[0] != null);
		return (Integer) result[0];
	}

	@Test
	public void modalMessageBoxReturnsTheButtonOrMinusOneWhenDismissed() throws Exception {
		start();
		// With the buttons Yes, No and Later, the neutral Later button gives 2, back gives -1 and
		// the positive Yes gives 0.
		assertEquals(2, modal(d -> d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()));
		// (?s) lets the dot match newlines, so this checks that an enable=0 line comes somewhere
		// before an enable=1 line in the engine output.
		assertTrue(EngineHost.output().matches("(?s).*enable=0\n.*enable=1\n.*"));
		assertEquals(-1, modal(d -> d.onBackPressed()));
		assertEquals(0, modal(d -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
	}

	@Test
	public void asyncMessageBoxReportsTheClickUnlessStopped() throws Exception {
		start();
		ArrayList<String> buttons = new ArrayList<>(Arrays.asList("Yes", "No"));
		// The asynchronous box returns at once and later reports the clicked button with its
		// handle: the negative button of handle 77 is index 1.
		run(() -> a.showModalMessageBoxAsync(77, "Title", "Text", buttons));
		shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.expect("onMessageBoxButtonClicked handle=77 buttonIndex=1");
		// The returned object identifies the box to showModalMessageBoxAsyncStop.
		Object box = gl(() -> a.showModalMessageBoxAsync(78, "Title", "Text", buttons));
		AlertDialog dialog = shownDialog();
		run(() -> { a.showModalMessageBoxAsyncStop(box); return null; });
		EngineHost.waitUntil(() -> !dialog.isShowing());
		// An empty host.gl call, so that work queued ahead of it has its turn before the output is
		// checked for handle 78.
		run(() -> null);
		assertFalse(EngineHost.output().contains("handle=78"));
	}

	/**
	 * Renders "Wg" into a 200 by 100 RGBA buffer and finds the bounding box of pixels with
	 * non-zero alpha. Every drawn pixel must have red, green and blue equal to its alpha. It
	 * returns which third of the width and which third of the height the box's centre falls in.
	 */
	private String label(int flags) throws Exception {
		ByteBuffer px = gl(() -> a.createTextLabel("Wg", "sans-serif", 20, false, false, 200, 100, flags));
		int x0 = 200, x1 = 0, y0 = 100, y1 = 0;
		for (int i = 0; i < 200 * 100; i++) {
			// Pixel i sits at column i % 200 and row i / 200, and its four bytes start at i * 4,
			// with alpha last.
			byte alpha = px.get(i * 4 + 3);
			if (alpha != 0) {
				x0 = Math.min(x0, i % 200);
				x1 = Math.max(x1, i % 200);
				y0 = Math.min(y0, i / 200);
				y1 = Math.max(y1, i / 200);
				assertEquals(alpha, px.get(i * 4));
				assertEquals(alpha, px.get(i * 4 + 1));
				assertEquals(alpha, px.get(i * 4 + 2));
			}
		}
		// The text must be present and smaller than 60 by 30 pixels, so the thirds checked below
		// are meaningful.
		assertTrue(x1 > x0 && x1 - x0 < 60 && y1 - y0 < 30);
		// (x0 + x1) / 2 is the centre, and times 3 over 200 gives its third. For example, x0 = 80
		// and x1 = 120 give 200 * 3 / 400 = 1, the middle third; the vertical third uses the
		// height, 100.
		return (x0 + x1) * 3 / 400 + " " + (y0 + y1) * 3 / 200;
	}

	@Test
	public void textLabelIsWhiteWhereTheFlagsPutIt() throws Exception {
		start();
		// Flags 0 put the label in the first third on both axes, 0x21 in the middle and 0x12 in
		// the last.
		assertEquals("0 0", label(0));
		assertEquals("1 1", label(0x21));
		assertEquals("2 2", label(0x12));
	}

	@Test
	public void deviceAndAppFactsAreThisAppsAndThisHosts() throws Exception {
		start();
		// The values must be in place before the single engine call below reads them all.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = 123456789;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Expected values line up one for one with the calls in the array below. The missing
		// manifest key NONE gives null, memory usage is the shadow's 3000 kB in bytes, free memory
		// is the availMem set above, and the OBB path is null for this launch.
		assertArrayEquals(new Object[] { a.getFilesDir() + "/", "PW-APP-ID-PLACEHOLDER", null, "en-US", Build.MODEL, Build.MANUFACTURER, 35, "1.0", 1,
				a.getApplicationInfo().packageName, "a1b2c3", 3072000L, 123456789L, true, null, a.getApplicationInfo().sourceDir },
				gl(() -> new Object[] { a.getInternalDataPath(), a.getApplicationManifestString("PW_APPID"), a.getApplicationManifestString("NONE"),
						a.getSystemLocaleId(), a.getDeviceModel(), a.getDeviceManufacturer(), a.getSdkInt(), a.getVersionName(), a.getVersionCode(),
						a.getPackageName(), a.getAndroidId(), a.getProcessMemoryUsage(), a.getFreeMemory(), a.isInternetConnection(), a.getObbPath(), a.getApkPath() }));
		// With no active network, isInternetConnection becomes false.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(gl(() -> a.isInternetConnection()));
		// After landscape is requested, getDisplayMetrics puts the longer side first. For example,
		// real metrics of 480 by 800 are expected as 800x480.
		a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DisplayMetrics m = gl(() -> a.getDisplayMetrics());
		DisplayMetrics real = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		assertEquals(Math.max(real.widthPixels, real.heightPixels) + "x" + Math.min(real.widthPixels, real.heightPixels), m.widthPixels + "x" + m.heightPixels);
	}

	@Test
	public void emailCopiesAttachmentsToTheExternalCacheAndOpensTheChooser() throws Exception {
		start();
		File one = new File(a.getCacheDir(), "one.txt");
		File two = new File(a.getFilesDir(), "two.log");
		Files.write(one.toPath(), "first".getBytes("UTF-8"));
		Files.write(two.toPath(), "second".getBytes("UTF-8"));
		// The two attachments come from different app directories, cache and files.
		run(() -> { a.sendEmailUsingSystemUI("Subject", "to@example.com", "Body", false, new ArrayList<>(Arrays.asList(one.getPath(), two.getPath()))); return null; });
		// The email is sent through a chooser that wraps an ACTION_SEND_MULTIPLE intent.
		Intent chooser = EngineHost.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] { "to@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject Body", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Each attachment is copied into the external cache under its own file name, and the
		// stream extras point at those copies in the given order.
		assertEquals(Arrays.asList(Uri.fromFile(new File(a.getExternalCacheDir(), "one.txt")), Uri.fromFile(new File(a.getExternalCacheDir(), "two.log"))), files);
		assertEquals("first", new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()), "UTF-8"));
		assertEquals("second", new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8"));
		try {
			// A missing attachment makes the call throw FileNotFoundException through run, and
			// nothing is started.
			run(() -> { a.sendEmailUsingSystemUI("S", "t", "B", true, new ArrayList<>(Arrays.asList(a.getCacheDir() + "/missing"))); return null; });
			fail();
		} catch (FileNotFoundException expected) {
		}
		assertNull(EngineHost.nextStarted());
	}

	private Intent open(String url) throws Exception {
		// The start caused by openUrl is only seen after the looper is idled; the next started
		// intent, or null, is returned.
		run(() -> { a.openUrl(url); return null; });
		EngineHost.idle();
		return EngineHost.nextStarted();
	}

	@Test
	public void openUrlStartsTheShopOrTheBrowserAndIgnoresEmpty() throws Exception {
		start();
		// A nookapps details URL with an ean starts the shop action, with the ean as an extra and
		// no data. The same scheme without an ean falls back to a plain view intent, like the
		// https URL.
		Intent shop = open("nookapps://details?ean=9781234");
		assertEquals("com.bn.sdk.shop.details 9781234 null", shop.getAction() + " " + shop.getStringExtra("product_details_ean") + " " + shop.getData());
		for (String url : new String[] { "https://example.com/page", "nookapps://details" }) {
			Intent view = open(url);
			assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getData());
		}
		// An empty URL starts nothing.
		assertNull(open(""));
		// From here on, Robolectric rejects intents that no activity handles. A URL with no scheme
		// then starts nothing, and openUrl does not let an exception out.
		shadowOf(a.getApplication()).checkActivities(true);
		assertNull(open("example.com/page"));
	}

	@Test
	public void wallpaperIsSavedInTheGallery() throws Exception {
		start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Captures whatever is written to the image URI with id 1 under the gallery's content URI,
		// so the saved PNG can be decoded below.
		shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), png);
		// Six opaque colours for a 3 by 2 image, listed row by row, so the round trip through PNG
		// must return them exactly.
		int[] colors = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff808080 };
		// The name passed in becomes the gallery row's title.
		assertTrue(gl(() -> a.installWallpaper("wall-1", colors, 3, 2)));
		Cursor row = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.TITLE }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals("wall-1", row.getString(0));
		Bitmap image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		int[] read = new int[6];
		// A stride of 3 reads the two rows back in the same row-major order as colors.
		image.getPixels(read, 0, 3, 0, 0, 3, 2);
		assertArrayEquals(colors, read);
	}

	@Test
	public void wakeLockFollowsTheEngineAndInputKeepsTheScreenOnTwoMinutes() throws Exception {
		start();
		// Both wake locks are private fields, so reflection is used to watch them.
		PowerManager.WakeLock lock = ReflectionHelpers.getField(a, "mWakeLock");
		PowerManager.WakeLock screenOn = ReflectionHelpers.getField(a, "mWakeLockScreenOn");
		// setWakeLock holds or releases the first lock directly.
		run(() -> { a.setWakeLock(true); return null; });
		assertTrue(lock.isHeld());
		run(() -> { a.setWakeLock(false); return null; });
		assertFalse(lock.isHeld());
		// A touch holds the screen-on lock. It is still held after 119 s and released after 121 s
		// in all, so the hold ends between those times.
		a.mGLView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
		EngineHost.advance(119000);
		assertTrue(screenOn.isHeld());
		EngineHost.advance(2000);
		assertFalse(screenOn.isHeld());
	}

	@Test
	public void googlePlayKeyRoundTripsAndPayloadIsStablePerProduct() {
		// Fills 294 bytes with a fixed pattern so the key is the same on every run.
		byte[] bytes = new byte[294];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7 + i / 5);
		}
		String key = Base64.getEncoder().encodeToString(bytes);
		// The encrypted form must differ from the key, and setting it must give the original key
		// back from getGooglePlayPublicKey.
		String encrypted = EngineUtils.encryptGooglePlayPublicKey(key);
		assertNotEquals(key, encrypted);
		EngineUtils.setGooglePlayPublicKey(encrypted);
		assertEquals(key, EngineUtils.getGooglePlayPublicKey());
		// The payload depends only on the product id: it is equal for equal ids, differs between
		// ids, and is 64 uppercase hex digits.
		assertEquals(EngineUtils.getPurchasePayload("gold"), EngineUtils.getPurchasePayload("gold"));
		assertNotEquals(EngineUtils.getPurchasePayload("gold"), EngineUtils.getPurchasePayload("silver"));
		assertTrue(EngineUtils.getPurchasePayload("gold").matches("[0-9A-F]{64}"));
	}
}
