/*
 * Checks how the Fiksu, HasOffers and Swrve listeners turn the game's reports and purchases into
 * calls on their tracking libraries. It reads back, through reflection, the fields and lists those
 * libraries record. Reports arrive as a command name plus a flat array of alternating keys and
 * values, like PURCHASE. Purchases arrive as a store bundle, a product, a price in cents and a
 * token. The Fiksu and Swrve listeners drop reports made before onInitialize, and Swrve also stops
 * reporting after onShutdown.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.belvavik.application.EngineHost;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.mobileapptracker.MobileAppTracker;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XPromoListenersTest {
	/**
	 * Alternating keys and values, where the last value, "1.99", is what the Fiksu listener takes
	 * as the price.
	 */
	private static final String[] PURCHASE = { "product_id", "gold", "price", "1.99" };

	@Test
	public void fiksuUploadsPurchasesPricedByTheLastParameterOnceInitialized() {
		FiksuBloatware fiksu = new FiksuBloatware("fiksu-key", false);
		// This is reported before onInitialize, so nothing is recorded.
		fiksu.onReport(0, "inapp_purchase", PURCHASE);
		fiksu.onInitialize(activity());
		fiksu.onReport(0, "inapp_purchase", PURCHASE);
		// The last value here is "gold", not a number, so this purchase is recorded at 0.0.
		fiksu.onReport(0, "inapp_purchase", new String[] { "product_id", "gold" });
		// Only inapp_purchase reports are uploaded, so this one adds nothing.
		fiksu.onReport(0, "inc_level", new String[] { "level", "2" });
		List<Object[]> purchases = ReflectionHelpers.getStaticField(FiksuTrackingManager.class, "sPurchases");
		assertEquals("[[EVENT1, 1.99, USD], [EVENT1, 0.0, USD]]", Arrays.deepToString(purchases.toArray()));
	}

	@Test
	public void hasOffersMeasuresSessionsAndPurchasesInDollars() {
		Activity activity = activity();
		// The boolean shows up as both debug mode and duplicate permission, and an empty package
		// name leaves the activity's own package in use.
		HasOffersBloatware hasOffers = new HasOffersBloatware("conversion-key", true, "");
		hasOffers.onInitialize(activity);
		MobileAppTracker tracker = MobileAppTracker.getInstance();
		assertEquals("9850 conversion-key true true " + activity.getPackageName(),
				fields(tracker, "mAdvertiserId", "mConversionKey", "mDebugMode", "mAllowDuplicates", "mPackageName"));
		hasOffers.onResume();
		// Prices come in cents, so 199 becomes revenue 1.99 USD, with receipt data and signature
		// taken from the bundle.
		hasOffers.onPurchase(storeRequest(), "gold", 199, "token");
		// Without a store bundle, the event has no revenue, currency or receipt, and the price
		// goes to an event item instead: 99 cents as a unit price of 0.99 with quantity 1.
		hasOffers.onPurchase("other store", "gems", 99, "token");
		// A null product adds no event, which is why only two are counted.
		hasOffers.onPurchase(storeRequest(), null, 199, "token");
		assertEquals(1, (int) ReflectionHelpers.getField(tracker, "mSessions"));
		List<Object> events = ReflectionHelpers.getField(tracker, "mEvents");
		assertEquals(2, events.size());
		assertEquals("inapp_purchase:gold 1.99 USD data signature", fields(events.get(0), "mName", "mRevenue", "mCurrencyCode", "mReceiptData", "mReceiptSignature"));
		assertEquals("inapp_purchase:gems 0.0 null null", fields(events.get(1), "mName", "mRevenue", "mCurrencyCode", "mReceiptData"));
		List<Object> items = ReflectionHelpers.getField(events.get(1), "mEventItems");
		assertEquals("gems 0.99 1", fields(items.get(0), "mItem", "mUnitPrice", "mQuantity"));
		// A later listener replaces the shared tracker's settings, here the duplicate flag and an
		// explicit package name.
		new HasOffersBloatware("key", false, "com.example.other").onInitialize(activity);
		assertEquals("false com.example.other", fields(MobileAppTracker.getInstance(), "mAllowDuplicates", "mPackageName"));
	}

	@Test
	public void swrveReportsEachCommandItsWayAndHandsButtonActionsToNative() {
		Activity activity = activity();
		SwrveBloatware swrve = new SwrveBloatware(42, "swrve-key", "udid-1");
		// Before onInitialize this report is dropped, and the game_start entry in the list comes
		// from the later report.
		swrve.onReport(0, "game_start", new String[0]);
		swrve.onInitialize(activity);
		SwrveInstance sdk = (SwrveInstance) SwrveInstance.getInstance();
		// Initializing also resumes the session, as mResumed shows.
		assertEquals("42 swrve-key true", fields(sdk, "mAppId", "mApiKey", "mResumed"));
		// The sender id is set by the listener itself, while the user id is the udid given to the
		// constructor.
		assertEquals("000000000000 udid-1", fields(ReflectionHelpers.getField(sdk, "mConfig"), "mSenderId", "mUserId"));
		swrve.onSuspend();
		String suspended = fields(sdk, "mResumed");
		swrve.onResume();
		assertEquals("false true", suspended + " " + fields(sdk, "mResumed"));

		// A store purchase is played back with its receipt, and 199 cents becomes 1.99 USD.
		swrve.onPurchase(storeRequest(), "gold", 199, "token");
		swrve.onReport(0, "inapp_purchase", PURCHASE);
		// The repeated report adds no second iap entry to the list below.
		swrve.onReport(0, "inapp_purchase", PURCHASE);
		swrve.onReport(0, "inc_level", new String[] { "level", "5" });
		// Maps to purchase(item, resource, cost, quantity), giving sword, gold, 30, 2.
		swrve.onReport(0, "item_buy_for_resource", new String[] { "item", "sword", "quantity", "2", "resource", "gold", "cost", "30" });
		// currencyGiven gets earned + bought + bonus - spent, here 50 + 0 + 5 - 10 = 45.0, and the
		// old balance is not used.
		swrve.onReport(0, "resource_change", new String[] { "resource", "gold", "old", "100", "spent", "10", "earned", "50", "bought", "0", "bonus", "5" });
		// Commands with no mapping of their own become named events, carrying their pairs as a
		// payload or nothing when the array is empty.
		swrve.onReport(0, "tutorial", new String[] { "step", "3" });
		swrve.onReport(0, "game_start", new String[0]);
		swrve.onShowOffer("offer7");
		List<Object[]> reported = ReflectionHelpers.getField(sdk, "mReported");
		assertEquals("[[iapPlay, gold, 1.99, USD, data, signature], [iap, 1, gold, 1.99, USD], [userUpdate, {level=5}], [purchase, sword, gold, 30, 2],"
				+ " [currencyGiven, gold, 45.0], [event, tutorial, {step=3}], [event, game_start], [event, offer7]]", Arrays.deepToString(reported.toArray()));
		// No resource attributes are available, so lookups answer null.
		assertNull(swrve.getResourceAttribute("shop", "price"));

		// The button listener forwards to native code, so the xpromo library must be loaded first.
		System.loadLibrary("xpromo");
		EngineHost.clearOutput();
		ISwrveCustomButtonListener button = ReflectionHelpers.getField(sdk, "mCustomButtonListener");
		button.onAction("offer7", "install");
		assertTrue(EngineHost.output().contains("engine: xpromo.onEvent offerId=offer7 action=install"));

		swrve.onShutdown();
		// After shutdown the activity is released and offers are no longer reported, so the list
		// stays at 8.
		swrve.onShowOffer("offer8");
		assertEquals("null 8", fields(sdk, "mActivity") + " " + reported.size());
	}

	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static Bundle storeRequest() {
		Bundle bundle = new Bundle();
		bundle.putString("INAPP_PURCHASE_DATA", "data");
		bundle.putString("INAPP_DATA_SIGNATURE", "signature");
		return bundle;
	}

	/**
	 * Values are joined with single spaces, and the cast makes append take each value as an
	 * Object, so a null field prints as "null".
	 */
	private static String fields(Object object, String... names) {
		StringBuilder values = new StringBuilder();
		for (String name : names) {
			values.append(values.length() == 0 ? "" : " ").append((Object) ReflectionHelpers.getField(object, name));
		}
		return values.toString();
	}
}
