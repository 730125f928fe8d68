/*
 * Robolectric tests for EngineJNIBFGSdk and for purchase store type 10, both created through the
 * engine activity. Engine callbacks are checked with host.expect, what the SDK does is checked
 * through ShadowLog tags, and user-facing messages are checked through the dialogs that were
 * shown. declareBfgActivity clears the SDK's static singletons and registers the branding activity
 * before a host is started; start() then creates and initialises an SDK and waits for branding to
 * complete. Without that activity, both the SDK and the store throw.
 */
package com.belvavik.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgSplash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineBFGSdkTest {
	/**
	 * The message every web call shows in a dialog when there is no network.
	 */
	private static final String OFFLINE = "You appear to be offline. You need an internet connection.";
	private EngineHost host;
	private EngineJNIBFGSdk bfg;

	@After
	public void stop() {
		// Every test assigns host before it asserts anything.
		host.destroy();
	}

	@Test
	public void sdkStartsWithoutSplashBrandsAndReportsMenus() throws Exception {
		declareBfgActivity();
		// Launches with a null intent, then gives it an 800 by 480 surface so the engine runs.
		host = EngineHost.launch(null).surface(800, 480);
		host.expect("engine: run handle=");
		init(77);
		// With no splash, branding completes straight after init, and the callback carries the
		// socialPtr given to init.
		host.expect("engine: bfg.onBrandingComplete socialPtr=77");
		call(() -> bfg.showMoreGames());
		// Closing More Games reports onMoreGamesClosed and then onMainMenu.
		host.expect("engine: bfg.onMoreGamesClosed socialPtr=77\nengine: bfg.onMainMenu socialPtr=77");
	}

	@Test
	public void lifeCycleAndAdsReachTheSdk() throws Exception {
		start(70);
		// The layout is applied later, so the test waits for mAdsLayout to become 3.
		call(() -> bfg.setAdsLayout(3));
		call(() -> bfg.showAds(true));
		EngineHost.waitUntil(() -> adsLayout() == 3);
		host.controller.pause().stop();
		// Stopping the activity hides the ads, and the field reads -1. Start and resume restore
		// the layout 3 once the warm start is logged.
		assertEquals(-1, adsLayout());
		// The SDK manager logs activity creation, pause and stop in the order they happened.
		assertEquals(Arrays.asList("activityCreated com.belvavik.application.EngineJNIActivity", "pause", "stop"), logs("bfgManager"));
		host.controller.start().resume();
		EngineHost.waitUntil(() -> logs("AndroidActivity").contains("Warm Start"));
		assertEquals(3, adsLayout());
		call(() -> bfg.showAds(false));
		EngineHost.waitUntil(() -> adsLayout() == -1);
		host.activity.onForceExit();
		// A forced exit clears the SDK's shared instance and leaves no dialog.
		assertEquals(null, bfgManager.sharedInstance());
		assertTrue(dialogs().isEmpty());
	}

	@Test
	public void logConvertsArgumentsAndNamesWrongCalls() throws Exception {
		start(71);
		// String arguments are converted to the reporting method's parameter types and logged as
		// lists, one entry per call.
		call(() -> bfg.bfgLog("logLevelResult", list("3", "true", "2.5")));
		call(() -> bfg.bfgLog("logEventWithValue", list("x", "3")));
		call(() -> bfg.bfgLog("logScore", list("2.5")));
		call(() -> bfg.bfgLog("logEvent", list("hello")));
		EngineHost.waitUntil(() -> logs("bfgGameReporting").size() == 4);
		assertEquals(Arrays.asList("[3, true, 2.5]", "[x, 3]", "[2.5]", "[hello]"), logs("bfgGameReporting"));
		call(() -> bfg.checkLogMethodExists("logEventWithValue", 2));
		// A wrong argument count and an unknown method name each give the exact messages below.
		assertThrows("Wrong number of arguments in BFG Sdk log method logScore, expected 2", () -> bfg.checkLogMethodExists("logScore", 2));
		assertThrows("Can't find BFG Sdk log method 'logNothing'", () -> bfg.checkLogMethodExists("logNothing", 1));
		assertTrue(dialogs().isEmpty());
	}

	@Test
	public void newsletterFlagIsSetAndReset() throws Exception {
		start(72);
		// getNewsletterSent and resetSplash are private, so they are called by reflection on the
		// engine thread.
		assertFalse(host.gl(() -> (Boolean) invoke("getNewsletterSent")));
		bfgSplash.setNewsletterSent(true);
		assertTrue(host.gl(() -> (Boolean) invoke("getNewsletterSent")));
		host.gl(() -> invoke("resetSplash"));
		// Resetting shows a confirmation dialog and clears the flag.
		EngineHost.waitUntil(() -> dialogs().contains("The Newsletter Splash Flag has been reset."));
		assertFalse(host.gl(() -> (Boolean) invoke("getNewsletterSent")));
	}

	@Test
	public void webCallsReachTheSdkOnlineAndShowTheOfflineDialogOffline() throws Exception {
		start(73);
		webCalls();
		// webCalls makes eight calls. Online, terms, privacy and support reach the manager, the
		// splash logs two entries, and rating logs both its calls.
		EngineHost.waitUntil(() -> logs("bfgManager").contains("showSupport: no web screen"));
		assertEquals(2, logs("bfgSplash").size());
		assertEquals(Arrays.asList("mainMenuRateApp: no store to rate in", "reset"), logs("bfgRating"));
		assertTrue(logs("bfgManager").containsAll(Arrays.asList("showTerms: no web screen", "showPrivacy: no web screen")));
		// tellAFriend starts a chooser for result with request code 1001, wrapping the send intent
		// with the subject and recipient.
		ShadowActivity.IntentForResult mail = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(1001, mail.requestCode);
		Intent send = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "friend@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(dialogs().isEmpty());

		// Clears the log so the offline run is counted alone. The dialog list is not cleared, but
		// it was empty just above.
		shadowOf((ConnectivityManager) EngineHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowLog.clear();
		webCalls();
		// Offline, seven of the eight calls show the offline dialog; resetRating still runs and
		// logs reset.
		EngineHost.waitUntil(() -> dialogs().size() == 7);
		assertEquals(Arrays.asList(OFFLINE, OFFLINE, OFFLINE, OFFLINE, OFFLINE, OFFLINE, OFFLINE), dialogs());
		assertEquals(Arrays.asList("reset"), logs("bfgRating"));
		assertTrue(logs("bfgManager").isEmpty() && logs("bfgSplash").isEmpty());
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		// No tell-a-friend chooser with request code 1001 is started while offline.
		assertTrue(started == null || started.requestCode != 1001);
	}

	@Test
	public void doneStopsNotificationsToThatSdk() throws Exception {
		start(74);
		// After done(), the first SDK (74) gets no more callbacks. The second SDK (75) gets its
		// own, and the failure message shows the whole output.
		call(() -> bfg.done());
		init(75);
		call(() -> bfg.showMoreGames());
		host.expect("engine: bfg.onMainMenu socialPtr=75");
		assertFalse(EngineHost.output(), EngineHost.output().contains("onMoreGamesClosed socialPtr=74"));
	}

	@Test
	public void storeTenAnswersUnpaid() throws Exception {
		declareBfgActivity();
		host = EngineHost.running();
		EngineJNIPurchaseService store = store(60);
		// createPurchaseService with type 10 gives a store that reports type 10.
		assertEquals(10, store.getStoreType());
		call(() -> store.getProductsInfo(list("a", "b")));
		// The product info list comes back empty.
		host.expect("engine: productsInfo handle=60 []");
		call(() -> store.purchase("a"));
		// A purchase is answered at once with transactionState 1, time 0, a null token and an
		// empty failReason.
		host.expect("engine: processTransactions handle=60 [{transactionState=1 transactionTime=0 productId=a purchaseToken=null failReason= ");
		call(() -> store.restoreCompletedTransactions());
		// Restoring is reported as failed, not as cancelled.
		host.expect("engine: restoreCompletedTransactionsFailed handle=60 cancelled=0 error=Restore Failed");
		call(() -> store.done());
		EngineJNIPurchaseService next = store(61);
		call(() -> next.purchase("b"));
		// After done(), a new store's purchase is reported only with its own handle, 61.
		host.expect("engine: processTransactions handle=61 [{transactionState=1 transactionTime=0 productId=b ");
		assertFalse(EngineHost.output().contains("handle=60 [{transactionState=1 transactionTime=0 productId=b "));
	}

	@Test
	public void withoutTheBfgActivitySdkAndStoreThrow() throws Exception {
		host = EngineHost.running();
		// With no branding activity registered, the SDK and the store throw with these exact
		// messages.
		assertThrows("BFG activities not found in AndroidManifest.xml", () -> host.activity.createBFGSdk());
		assertThrows("Can't init BFGSdk purchase service because the sdk sources weren't linked or BFG missed in AndroidManifest.xml", () -> store(62));
		// A result with an unknown request code and null data must be accepted without throwing.
		host.activity.onActivityResult(12345, Activity.RESULT_CANCELED, null);
	}

	/**
	 * The eight calls used online and offline, in a fixed order. startSplash is private, so it is
	 * invoked by reflection through host.gl.
	 */
	private void webCalls() throws Exception {
		call(() -> bfg.showTerms());
		call(() -> bfg.showPrivacy());
		call(() -> bfg.rateApp());
		call(() -> bfg.resetRating());
		call(() -> bfg.displayNewsletter());
		call(() -> bfg.tellAFriend("Subject", "<b>Play</b>", "friend@example.com"));
		host.gl(() -> invoke("startSplash"));
		call(() -> bfg.showSupport());
	}

	/**
	 * Clears bfgManager.sInstance and the notification centre's default so each test builds a
	 * fresh SDK, and resets the newsletter flag. It then registers the branding activity in the
	 * package manager; callers do this before starting a host.
	 */
	private static void declareBfgActivity() throws Exception {
		for (Field field : new Field[] { bfgManager.class.getDeclaredField("sInstance"), NSNotificationCenter.class.getDeclaredField("sDefaultCenter") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		bfgSplash.setNewsletterSent(false);
		ActivityInfo info = new ActivityInfo();
		info.packageName = EngineHost.app().getPackageName();
		info.name = "com.bigfishgames.bfglib.bfgBrandingViewController";
		shadowOf(EngineHost.app().getPackageManager()).addOrUpdateActivity(info);
	}

	private void start(long socialPtr) throws Exception {
		declareBfgActivity();
		host = EngineHost.running();
		init(socialPtr);
		host.expect("engine: bfg.onBrandingComplete socialPtr=" + socialPtr);
	}

	private void init(long socialPtr) throws Exception {
		// The SDK is created through host.gl and then initialised through host.call.
		bfg = host.gl(() -> host.activity.createBFGSdk());
		call(() -> bfg.init(socialPtr));
	}

	private EngineJNIPurchaseService store(long handle) throws Exception {
		// Store type 10 with an empty options map.
		return host.gl(() -> host.activity.createPurchaseService(handle, 10, new HashMap<String, String>()));
	}

	/**
	 * Calls a private no-argument method of EngineJNIBFGSdk on the current bfg.
	 */
	private Object invoke(String name) throws Exception {
		Method method = EngineJNIBFGSdk.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(bfg);
	}

	/**
	 * Reads the manager's private mAdsLayout, which is -1 while ads are hidden or the activity is
	 * stopped.
	 */
	private static int adsLayout() throws Exception {
		Field field = bfgManager.class.getDeclaredField("mAdsLayout");
		field.setAccessible(true);
		return field.getInt(bfgManager.sharedInstance());
	}

	/**
	 * Messages logged under the tag, in the order they were logged.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The message of each dialog shown so far; String.valueOf turns a missing message into "null".
	 */
	private static List<String> dialogs() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
		}
		return messages;
	}

	private void call(EngineHost.Call call) throws Exception {
		host.call(call);
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so it escapes the catch and
	 * fails the test. Any thrown Exception must carry exactly the given message.
	 */
	private void assertThrows(String message, EngineHost.Call call) {
		try {
			call(call);
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Returns a modifiable ArrayList, the type the SDK methods take.
	 */
	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}
}
