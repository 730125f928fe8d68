/*
 * Wraps the store's billing binder: startSetup binds it, and purchase, query and consume then use
 * mService. flagStart and flagEnd guard the single-operation rule. A purchase keeps the flag set
 * from launch until handleActivityResult sees its request code. Query and consume work on a
 * snapshot of mService, and verify drops purchases whose signature fails.
 */
package com.belvavik.purchase.GooglePlayV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API 3, "inapp" items only). Async operations run on
 * a background thread and report on the main thread; only one runs at a time.
 */
public class IabHelper
{
	private final String TAG = "IabHelper";
	/**
	 * This is the only item type the helper uses; every store call and every Purchase built here
	 * passes it.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	/**
	 * It is written by the connection callbacks and by dispose, and read from other threads;
	 * volatile makes each write visible to them.
	 */
	volatile IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * It is tied to the main looper, so listener calls posted from worker threads run on the main
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	boolean mAsyncInProgress;
	/**
	 * handleActivityResult ignores any result whose request code differs from this one.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binding is asynchronous: on success the listener is called later from onServiceConnected,
	 * and on failure it is posted to mHandler. Either way it does not run inside this call.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// The value starts at 3, the code reported as not supported, so a null binder
				// counts as billing unsupported.
				int response = 3;
				try
				{
					if (mService != null)
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					// Every operation in this helper uses -1001 to report a remote exception.
					response = -1001;
				}
				// Only 0 counts as success; any other store code gets the same not-supported
				// message.
				listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "In-app billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}
		};
		// bindService is tried only when some service answers the bind intent; it returns true
		// when the bind was started.
		if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
			&& mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
			return;
		// Clearing the connection stops dispose from unbinding a connection that was never bound.
		mServiceConn = null;
		mHandler.post(new Runnable() {
			public void run()
			{
				listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
			}
		});
	}

	public void dispose()
	{
		// It unbinds only if setup started a bind; because the fields are cleared afterwards, a
		// second dispose does nothing.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * It is synchronized because worker threads call flagEnd. A second start while an operation
	 * runs throws before any store call is made.
	 */
	synchronized void flagStart()
	{
		if (mAsyncInProgress)
			throw new IllegalStateException("Another async operation is in progress.");
		mAsyncInProgress = true;
	}

	synchronized void flagEnd()
	{
		mAsyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// A started purchase flow leaves the flag set; only handleActivityResult clears it, so no
		// other operation can start until the result arrives.
		flagStart();
		IabResult result;
		try
		{
			Bundle b = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = b.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				// The buy intent is launched for a result; the flow ends only when the activity
				// passes that result to handleActivityResult.
				PendingIntent pi = b.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		}
		catch (SendIntentException e)
		{
			// The listener was stored just before the send failed; clearing it stops a later
			// result with this request code from being reported.
			mPurchaseListener = null;
			result = new IabResult(-1004, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			result = new IabResult(-1001, "Remote exception while starting purchase flow.");
		}
		// Every failure path ends the operation here and reports to the listener at once with a
		// null purchase.
		flagEnd();
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// It returns false for results this helper did not start. The listener is cleared before
		// it is called, so a repeated result is ignored.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (listener == null || requestCode != mRequestCode)
			return false;
		mPurchaseListener = null;
		flagEnd();
		IabResult result;
		Purchase purchase = null;
		if (data == null)
			result = new IabResult(-1002, "Null data in IAB result.");
		else if (resultCode == Activity.RESULT_OK)
		{
			// A missing RESPONSE_CODE defaults to 0 and is treated as success.
			int response = data.getIntExtra("RESPONSE_CODE", 0);
			if (response != 0)
				result = new IabResult(response, "Problem purchasing item.");
			else
			{
				String json = data.getStringExtra("INAPP_PURCHASE_DATA");
				String sig = data.getStringExtra("INAPP_DATA_SIGNATURE");
				try
				{
					// The Purchase is built even when verification fails, so the listener gets it
					// together with the -1003 result.
					if (json != null)
						purchase = new Purchase(ITEM_TYPE_INAPP, json, sig);
					result = verify(json, sig) ? new IabResult(0, "Success.") : new IabResult(-1003, "Signature verification failed.");
				}
				catch (JSONException e)
				{
					result = new IabResult(-1002, "Failed to parse purchase data.");
				}
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(-1005, "User canceled.");
		else
			result = new IabResult(-1006, "Unknown purchase response.");
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(false, null, listener);
	}

	/**
	 * SKU details are queried only after purchases load with 0 and only for a non-empty list.
	 * Because mService is read once here, a dispose during the query does not clear the binder
	 * this thread uses.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		flagStart();
		final IInAppBillingService s = mService;
		new Thread(new Runnable() {
			public void run()
			{
				final Inventory inv = new Inventory();
				int response;
				try
				{
					response = queryPurchases(s, inv);
					if (response == 0 && querySkuDetails && moreSkus != null && !moreSkus.isEmpty())
						response = querySkuDetails(s, inv, moreSkus);
				}
				catch (RemoteException e)
				{
					response = -1001;
				}
				catch (JSONException e)
				{
					response = -1002;
				}
				// The flag is cleared on the worker thread before posting, so a new operation can
				// start before the listener runs.
				flagEnd();
				final IabResult result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
				mHandler.post(new Runnable() {
					public void run()
					{
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned purchases, passing each page's continuation token to the next call and
	 * starting with null. It stops at a null or empty token; for example, tokens "t1" then null
	 * mean two calls.
	 */
	int queryPurchases(IInAppBillingService s, Inventory inv) throws RemoteException, JSONException
	{
		String token = null;
		do
		{
			Bundle b = s.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
			int response = b.getInt("RESPONSE_CODE");
			if (response != 0)
				return response;
			ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// This returns -1002, but purchases added from earlier pages stay in inv.
			if (data == null || sigs == null)
				return -1002;
			for (int i = 0; i < data.size(); i++)
			{
				// a purchase that fails verification is left out
				if (verify(data.get(i), sigs.get(i)))
				{
					Purchase p = new Purchase(ITEM_TYPE_INAPP, data.get(i), sigs.get(i));
					// Purchases are keyed by SKU, so a later purchase of the same SKU replaces the
					// earlier one.
					inv.mPurchaseMap.put(p.getSku(), p);
				}
			}
			token = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (token != null && token.length() > 0);
		return 0;
	}

	int querySkuDetails(IInAppBillingService s, Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		Bundle q = new Bundle();
		// The list is copied so the store always gets an ArrayList, whatever List type the caller
		// passed.
		q.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle b = s.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, q);
		int response = b.getInt("RESPONSE_CODE");
		if (response != 0)
			return response;
		ArrayList<String> list = b.getStringArrayList("DETAILS_LIST");
		if (list == null)
			return -1002;
		for (String json : list)
		{
			SkuDetails d = new SkuDetails(json);
			// A JSON error here propagates, and queryInventoryAsync turns it into -1002.
			inv.mSkuMap.put(d.mSku, d);
		}
		return 0;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
	{
		flagStart();
		final IInAppBillingService s = mService;
		new Thread(new Runnable() {
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				// Each purchase gets one result, in the same order, and a failed consume does not
				// stop the remaining ones.
				for (Purchase p : purchases)
				{
					int response;
					try
					{
						response = s.consumePurchase(3, mContext.getPackageName(), p.getToken());
					}
					catch (RemoteException e)
					{
						response = -1001;
					}
					results.add(new IabResult(response, (response == 0 ? "Consumed " : "Error consuming ") + p.getSku()));
				}
				flagEnd();
				mHandler.post(new Runnable() {
					public void run()
					{
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	/* Checks the store's SHA1withRSA signature of data against the app's X.509 public key. */
	boolean verify(String data, String signature)
	{
		// Any exception, from a malformed key to bad Base64, makes this return false instead of
		// throwing.
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The stored key must be a Base64 X.509 RSA public key; it is decoded and parsed again
			// on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
			// The signature covers the exact UTF-8 bytes of the JSON text, not a parsed form of
			// it.
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		}
		catch (Exception e)
		{
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
