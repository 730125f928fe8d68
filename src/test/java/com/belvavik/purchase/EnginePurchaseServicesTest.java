/*
 * Tests the purchase services that createPurchaseService makes for each store type. The services
 * are called on the GL thread, and the tests read the engine lines they produce. A fresh running
 * host is made before each test and destroyed after it, and the engine handle is 50 plus the type,
 * for example 55 for type 5. For type 5, PlayStore acts as the billing service: it serves a
 * catalogue, pages of owned purchases and buy intents with a settable response code, and records
 * consumed tokens. Purchases are signed with an RSA key whose public half is given to EngineUtils,
 * so signature checks can be made to pass or fail.
 */
package com.belvavik.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.IInAppBillingService;
import com.belvavik.application.EngineHost;
import com.belvavik.application.EngineJNIPurchaseService;
import com.belvavik.application.EngineUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnginePurchaseServicesTest {
	private EngineHost host;
	private EngineJNIPurchaseService service;
	/**
	 * RSA pair whose public key playStore registers; purchases signed with it pass verification.
	 */
	private KeyPair keys;

	@Before
	public void start() {
		host = EngineHost.running();
		EngineHost.clearOutput();
	}

	@After
	public void stop() {
		host.destroy();
	}

	@Test
	public void googlePlaySellsListsRestoresAndCancels() throws Exception {
		PlayStore store = playStore();
		store.details.put("a", new JSONObject().put("productId", "a").put("price", "1.00").put("title", "A").put("description", "Alpha").toString());
		create(5);
		// getStoreType must return the type the service was created with.
		assertEquals(5, service.getStoreType());
		call(() -> service.getProductsInfo(list("a", "b")));
		// Only 'a' has details, so 'b' is left out of the product list.
		host.expect("engine: productsInfo handle=55 [{productId=a price=1.00 title=A desc=Alpha}]");
		assertTrue(service.isCanMakePayments());

		// buy waits until the purchase starts an intent sender, and finishPurchase then answers it
		// with a result code and data.
		buy("a");
		// A correctly signed purchase is reported with state 0 and is then consumed. PlayStore
		// records the plain token only if the output already shows it, so the list check also
		// proves the engine saw it first.
		finishPurchase(Activity.RESULT_OK, signed("a", "tok-a", "a", keys));
		host.expect("engine: processTransactions handle=55 [{transactionState=0 transactionTime=0 productId=a purchaseToken=");
		waitFor(() -> store.consumed.equals(list("tok-a")));

		buy("b");
		// Cancelling gives state 3, while result code 2, which is neither OK nor CANCELED, fails
		// with response -1006.
		finishPurchase(Activity.RESULT_CANCELED, new Intent());
		host.expect("engine: processTransactions handle=55 [{transactionState=3 transactionTime=0 productId=b purchaseToken=null");
		buy("b");
		finishPurchase(2, new Intent());
		host.expect("productId= purchaseToken=null failReason=Error purchasing: IabResult: Unknown purchase response. (response -1006), response = -1006");

		// A restore reports the newly owned purchase with state 4 and consumes it as well.
		store.pages.add(list(signed("a", "tok-a2", "a", keys)));
		call(() -> service.restoreCompletedTransactions());
		host.expect("engine: processTransactions handle=55 [{transactionState=4 transactionTime=0 productId=a purchaseToken=");
		waitFor(() -> store.consumed.equals(list("tok-a", "tok-a2")));

		call(() -> service.done());
		// done must unbind the billing service connection.
		waitFor(() -> shadowOf(EngineHost.app()).getUnboundServiceConnections().size() == 1);
	}

	@Test
	public void googlePlayStandInListsNothingAndSellsNothing() throws Exception {
		// With no PlayStore installed, the list is empty and buying fails with response 4, yet
		// restore reports an empty list and payments still count as possible.
		create(5);
		call(() -> service.getProductsInfo(list("a")));
		host.expect("engine: productsInfo handle=55 []");
		call(() -> service.purchase("a"));
		host.expect("productId= purchaseToken=null failReason=Error purchasing: IabResult: Unable to buy item a (response 4), response = 4");
		call(() -> service.restoreCompletedTransactions());
		host.expect("engine: processTransactions handle=55 []");
		assertTrue(service.isCanMakePayments());
	}

	@Test
	public void googlePlaySkipsForgedPurchasesAndRestoresAllPages() throws Exception {
		PlayStore store = playStore();
		KeyPair other = newKeys();
		// Across the two pages, b carries the payload made for 'a' and c is signed with an unknown
		// key, so only a and d are reported and consumed.
		store.pages.add(list(signed("a", "t1", "a", keys), signed("b", "t2", "a", keys)));
		store.pages.add(list(signed("c", "t3", "c", other), signed("d", "t4", "d", keys)));
		create(5);
		call(() -> service.restoreCompletedTransactions());
		String line = line("engine: processTransactions handle=55 [{transactionState=4");
		assertTrue(line, line.matches(".*\\[\\{transactionState=4 transactionTime=0 productId=a .*\\}, \\{transactionState=4 transactionTime=0 productId=d .*\\}\\]"));
		waitFor(() -> store.consumed.size() == 2);
		assertEquals(new HashSet<String>(list("t1", "t4")), new HashSet<String>(store.consumed));

		buy("b");
		// On a purchase, a wrong payload fails the authenticity check and a wrong key fails the
		// signature check, and neither purchase is consumed.
		finishPurchase(Activity.RESULT_OK, signed("b", "t5", "a", keys));
		host.expect("productId=b purchaseToken=null failReason=Error purchasing. Authenticity verification failed.");
		buy("c");
		finishPurchase(Activity.RESULT_OK, signed("c", "t6", "c", other));
		host.expect("productId=c purchaseToken=null failReason=Error purchasing: IabResult: Signature verification failed. (response -1003)");
		assertEquals(2, store.consumed.size());
	}

	@Test
	public void googlePlayStoreRefusalsAndBusyHelper() throws Exception {
		PlayStore store = playStore();
		create(5);
		// With buy response 7 the purchase is reported with state 4; with 5 it fails with that
		// response.
		store.buyResponse = 7;
		call(() -> service.purchase("a"));
		host.expect("engine: processTransactions handle=55 [{transactionState=4 transactionTime=0 productId=a ");
		store.buyResponse = 5;
		call(() -> service.purchase("a"));
		host.expect("productId=a purchaseToken=null failReason=Error purchasing: IabResult: Unable to buy item a (response 5)");
		store.buyResponse = 0;
		// While b's purchase waits for its result, listing, restoring and buying must each fail
		// with 'Another purchase task is already running', and finishing b afterwards is still
		// reported.
		buy("b");
		call(() -> service.getProductsInfo(list("a")));
		host.expect("engine: getProductsInfoFailed handle=55 cancelled=0 error=Another purchase task is already running");
		call(() -> service.restoreCompletedTransactions());
		host.expect("engine: restoreCompletedTransactionsFailed handle=55 cancelled=0 error=Another purchase task is already running");
		call(() -> service.purchase("c"));
		host.expect("productId=c purchaseToken=null failReason=Another purchase task is already running");
		finishPurchase(Activity.RESULT_CANCELED, new Intent());
		host.expect("[{transactionState=3 transactionTime=0 productId=b ");
	}

	@Test
	public void amazonAnswersUnavailableFailedAndPagedRestore() throws Exception {
		// Here the Amazon service lists no products and reports the purchase as FAILED with state
		// 1.
		create(6);
		assertTrue(service.isCanMakePayments());
		call(() -> service.getProductsInfo(list("a", "b")));
		host.expect("engine: productsInfo handle=56 []");
		call(() -> service.purchase("a"));
		host.expect("engine: processTransactions handle=56 [{transactionState=1 transactionTime=0 productId=a purchaseToken=null failReason=FAILED transactionId=");
		// The observer the service registered is read from PurchasingManager's private static
		// field and wrapped. Every response passes through unchanged except purchase updates,
		// which are replaced by two pages: the first holds receipt a, the string set {c} and a
		// more-pages flag, the second holds receipt b and no flag.
		Field field = PurchasingManager.class.getDeclaredField("sObserver");
		field.setAccessible(true);
		final BasePurchasingObserver sdk = (BasePurchasingObserver) field.get(null);
		PurchasingManager.registerObserver(new BasePurchasingObserver(host.activity) {
			int page;

			public void onSdkAvailable(boolean sandbox) {
				sdk.onSdkAvailable(sandbox);
			}

			public void onPurchaseResponse(PurchaseResponse response) {
				sdk.onPurchaseResponse(response);
			}

			public void onItemDataResponse(ItemDataResponse response) {
				sdk.onItemDataResponse(response);
			}

			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse r) {
				boolean first = page++ == 0;
				sdk.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(r.getRequestId(), PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
						new HashSet<Receipt>(list(new Receipt(first ? "a" : "b", first ? "ta" : "tb"))), new HashSet<String>(first ? list("c") : list()), first, new Offset("next")));
			}
		});
		call(() -> service.restoreCompletedTransactions());
		// Both pages must arrive merged in one report: c with state 2 first, then a and b with
		// state 0 and their tokens.
		String line = line("engine: processTransactions handle=56 [{transactionState=2 transactionTime=0 productId=c purchaseToken=null");
		assertTrue(line, line.matches(".*productId=c .*\\}, \\{transactionState=0 transactionTime=0 productId=a purchaseToken=ta .*\\}, \\{transactionState=0 transactionTime=0 productId=b purchaseToken=tb .*\\}\\]"));
	}

	@Test
	public void samsungNeedsItemGroupAndNamesItsAnswers() throws Exception {
		// Type 7 without item_group_id in the params must throw from create.
		try {
			create(7);
			fail();
		} catch (Exception e) {
			assertEquals("Can't find 'item_group_id' in store params", e.getMessage());
		}
		create(7, "item_group_id", "100000000001");
		call(() -> service.getProductsInfo(list("a", "b")));
		host.expect("engine: productsInfo handle=57 []");
		call(() -> service.purchase("a"));
		// With this group id, purchase and restore both fail with STATUS_CODE_ITEMGROUPIDNOTFOUND,
		// while listing still answers empty.
		host.expect("engine: processTransactions handle=57 [{transactionState=1 transactionTime=0 productId=null purchaseToken=null failReason=STATUS_CODE_ITEMGROUPIDNOTFOUND");
		call(() -> service.restoreCompletedTransactions());
		host.expect("engine: restoreCompletedTransactionsFailed handle=57 cancelled=0 error=STATUS_CODE_ITEMGROUPIDNOTFOUND");
		// After done, a purchase produces no line at all, while getProductsInfo still answers.
		call(() -> service.done());
		EngineHost.clearOutput();
		call(() -> service.purchase("a"));
		call(() -> service.getProductsInfo(list("a")));
		host.expect("engine: productsInfo handle=57 []");
		assertFalse(EngineHost.output(), EngineHost.output().contains("processTransactions"));
	}

	@Test
	public void vodafoneAndNookCancelEveryPurchaseAndUnknownStoresThrow() throws Exception {
		// Types 8 and 9 list nothing, cancel every purchase with state 3 and restore nothing;
		// their handles are 58 and 59, hence '5' + type.
		for (final int type : new int[] { 8, 9 }) {
			create(type);
			assertEquals(type, service.getStoreType());
			call(() -> service.getProductsInfo(list("a", "b")));
			host.expect("engine: productsInfo handle=5" + type + " []");
			call(() -> service.purchase("a"));
			host.expect("engine: processTransactions handle=5" + type + " [{transactionState=3 transactionTime=0 productId=a purchaseToken=null failReason=null");
			call(() -> service.restoreCompletedTransactions());
			host.expect("engine: processTransactions handle=5" + type + " []");
		}
		// Type 11 has no store, so create must throw.
		try {
			create(11);
			fail();
		} catch (Exception e) {
			assertEquals("Can't create Android store by type = 11", e.getMessage());
		}
	}

	private void call(EngineHost.Call call) throws Exception {
		host.call(call);
	}

	/**
	 * Returns the output line that starts with start, from its first occurrence to the next
	 * newline; that line must end with one.
	 */
	private String line(String start) {
		host.expect(start);
		String output = EngineHost.output();
		int from = output.indexOf(start);
		return output.substring(from, output.indexOf('\n', from));
	}

	/**
	 * Fills the params map from key/value pairs, where an odd count throws
	 * ArrayIndexOutOfBoundsException. It creates the service on the GL thread with handle 50 +
	 * type, and creation errors reach the caller, as the type 7 and 11 tests rely on.
	 */
	private void create(final int type, final String... params) throws Exception {
		service = host.gl(() -> {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < params.length; i += 2) {
				map.put(params[i], params[i + 1]);
			}
			return host.activity.createPurchaseService(50 + type, type, map);
		});
	}

	/**
	 * Compares by identity with the request seen before the call, so it waits for a new request
	 * even when an earlier purchase left one.
	 */
	private void buy(final String productId) throws Exception {
		final ShadowActivity shadow = shadowOf(host.activity);
		final Object before = shadow.getLastIntentSenderRequest();
		call(() -> service.purchase(productId));
		waitFor(() -> shadow.getLastIntentSenderRequest() != before);
	}

	/**
	 * Answers the latest intent sender request with that request's own code, so the result reaches
	 * the purchase that made it.
	 */
	private void finishPurchase(int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(host.activity);
		shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	/**
	 * Builds the result intent of a purchase: JSON with the SKU, the token and the payload
	 * EngineUtils makes for payloadOf, signed with SHA1withRSA and Base64-encoded without line
	 * breaks. A payloadOf other than the SKU, or a key other than keys, is meant to fail
	 * verification.
	 */
	private static Intent signed(String sku, String token, String payloadOf, KeyPair key) throws Exception {
		String json = new JSONObject().put("productId", sku).put("purchaseToken", token).put("developerPayload", EngineUtils.getPurchasePayload(payloadOf)).toString();
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(key.getPrivate());
		s.update(json.getBytes("UTF-8"));
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(s.sign(), Base64.NO_WRAP));
	}

	/**
	 * Makes a new pair for the test, registers its X.509-encoded public key, in Base64 and passed
	 * through encryptGooglePlayPublicKey, as the Play key, and installs the store on the device.
	 */
	private PlayStore playStore() throws Exception {
		keys = newKeys();
		EngineUtils.setGooglePlayPublicKey(EngineUtils.encryptGooglePlayPublicKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
		PlayStore store = new PlayStore();
		EngineHost.deviceWithPlayStore(store);
		return store;
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private static void waitFor(Callable<Boolean> condition) {
		EngineHost.waitUntil(condition);
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	/** A Play Store that sells: a catalogue, owned purchases in pages, buy intents, consumption. */
	private static class PlayStore extends IInAppBillingService.Stub {
		/**
		 * Details JSON by SKU.
		 */
		final HashMap<String, String> details = new HashMap<String, String>();
		/**
		 * Synchronized lists, because the test thread and the thread that makes billing calls both
		 * use them.
		 */
		final List<List<Intent>> pages = Collections.synchronizedList(new ArrayList<List<Intent>>());
		final List<String> consumed = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Response code for getBuyIntent; volatile so that a change made on the test thread is
		 * seen by the billing caller.
		 */
		volatile int buyResponse;

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		/**
		 * Unknown SKUs are skipped, so the details list can be shorter than the request.
		 */
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> list = new ArrayList<String>();
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
				if (details.containsKey(sku)) {
					list.add(details.get(sku));
				}
			}
			Bundle b = bundle(0);
			b.putStringArrayList("DETAILS_LIST", list);
			return b;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle b = bundle(buyResponse);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(EngineHost.app(), 0, new Intent("buy"), 0));
			return b;
		}

		/**
		 * The continuation token is the next page index as a string, and null means page 0. With
		 * two pages, null returns page 0 and token '1', and '1' returns page 1 and no token; an
		 * index past the last page returns empty lists.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			int page = token == null ? 0 : Integer.parseInt(token);
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			if (page < pages.size()) {
				for (Intent p : pages.get(page)) {
					data.add(p.getStringExtra("INAPP_PURCHASE_DATA"));
					signatures.add(p.getStringExtra("INAPP_DATA_SIGNATURE"));
				}
			}
			Bundle b = bundle(0);
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			if (page + 1 < pages.size()) {
				b.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(page + 1));
			}
			return b;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			// A token the output does not yet show is recorded with a suffix, so checks against
			// plain tokens fail if consumption came before the engine's report.
			consumed.add(EngineHost.output().contains("\"purchaseToken\":\"" + token) ? token : token + " before the engine had it");
			return 0;
		}

		private static Bundle bundle(int response) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", response);
			return b;
		}
	}
}
