/*
 * Connects native engine code to a Java in-app purchase implementation. Native code calls the
 * instance methods; all but isCanMakePayments and getStoreType pass the request to the
 * EngineIPurchaseService through EngineUtils.runOnUiThreadAndRethrow. Results travel the other way
 * through the static helpers. Each helper posts a runnable to the GL thread, and that runnable
 * calls the matching private native method with the service handle passed in. The store type given
 * at construction is only stored and returned to native code.
 */
package com.belvavik.application;

import android.util.Log;

import com.belvavik.annotation.UsedByNativeCode;

import java.util.ArrayList;

@UsedByNativeCode
public class EngineJNIPurchaseService {	
	/**
	 * Store identifiers. Native code receives one of these int values through getStoreType, so
	 * each value has to stay as it is.
	 */
	public static final int STORE_VOID = 1;
	public static final int STORE_MOCK = 2;
	public static final int STORE_APPLE_MACAPPSTORE = 3;
	public static final int STORE_APPLE_APPSTORE = 4;
	public static final int STORE_GOOGLE_PLAY = 5;
	public static final int STORE_AMAZON_APPSTORE = 6;
	public static final int STORE_SAMSUNG_APPS = 7;
	public static final int STORE_VODAFONE_APPSELECT = 8;
	public static final int STORE_NOOK_APPS = 9;
	public static final int STORE_BFGSDK = 10;
	
	/**
	 * A transaction record handed to native code inside a list; transactionState holds one of the
	 * TRANSACTION_* codes below.
	 */
	@UsedByNativeCode
	public static class EngineJNITransaction {
		public final static int TRANSACTION_PURCHASED = 0;
		public final static int TRANSACTION_FAILED = 1;
		public final static int TRANSACTION_REFUNDED = 2;
		public final static int TRANSACTION_CANCELLED = 3;
		public final static int TRANSACTION_RESTORED= 4;
		
		@UsedByNativeCode
		public int transactionState;
		@UsedByNativeCode
		public long transactionTime;
		@UsedByNativeCode
		public String productId;
		@UsedByNativeCode
		public String purchaseToken;
		@UsedByNativeCode
		public String failReason;
		@UsedByNativeCode
		public String transactionId;
		public String originalJson;
		public String itemType;
		public String signature;
	};
	
	@UsedByNativeCode
	public static class EngineJNIProductInfo {
		@UsedByNativeCode
		public String productId;
		@UsedByNativeCode
		public String price;
		@UsedByNativeCode
		public String title;
		@UsedByNativeCode
		public String desc;
	}
	
	/**
	 * The list is captured as passed, not copied, so the caller must not change it before the
	 * posted runnable runs. If callback is non-null, it runs on the GL thread after the native
	 * call returns, so follow-up work sees native processing already done.
	 */
	public static void processTransactions(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			final ArrayList<EngineJNITransaction> transactions,
			final Runnable callback) {
		// Request all calls to be from the same thread 
		jniActivity.runOnGLThread(new Runnable() {
			@Override 
			public void run() {
				processTransactions(serviceHandle, transactions);
				if (callback != null) {
					callback.run();
				}
			}
		});
	}
	
	public static void processTransactions(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			final ArrayList<EngineJNITransaction> transactions) {
		processTransactions(jniActivity, serviceHandle, transactions, null);
	}
	
	/**
	 * Uses the same GL-thread deferral as processTransactions, but has no completion callback.
	 */
	public static void restoreCompletedTransactionsFailed(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			final boolean isCancelled,
			final String strError) {
		// Request all calls to be from the same thread 
		jniActivity.runOnGLThread(new Runnable() {
			@Override 
			public void run() {
				restoreCompletedTransactionsFailed(serviceHandle, isCancelled, strError);
			}
		});
	}
	
	public static void getProductsInfoFailed(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			final boolean isCancelled,
			final String strError) {
		// Request all calls to be from the same thread 
		jniActivity.runOnGLThread(new Runnable() {
			@Override 
			public void run() {
				getProductsInfoFailed(serviceHandle, isCancelled, strError);
			}
		});
	}
	
	public static void productsInfo(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			final ArrayList<EngineJNIProductInfo> productsInfos) {
		// Request all calls to be from the same thread 
		jniActivity.runOnGLThread(new Runnable() {
			@Override 
			public void run() {
				productsInfo(serviceHandle, productsInfos);
			}
		});
	}
	
	/**
	 * Wraps a single transaction in a one-element list so it takes the same GL-thread path as a
	 * batch, with a null callback.
	 */
	public static void processTransaction(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			EngineJNITransaction transaction) {
		ArrayList<EngineJNITransaction> transactions = new ArrayList<EngineJNIPurchaseService.EngineJNITransaction>();
		transactions.add(transaction);
		processTransactions(jniActivity, serviceHandle, transactions);
	}
	
	/**
	 * Only productId, the FAILED state and failReason are set. transactionTime stays 0, and
	 * purchaseToken, transactionId and the other strings stay null, so native code receives those
	 * defaults.
	 */
	public static void processFailedTransaction(
			final EngineJNIActivity jniActivity,
			final long serviceHandle,
			String productId,
			String failReason) {
		EngineJNITransaction transaction = new EngineJNIPurchaseService.EngineJNITransaction();
		transaction.productId = productId;
		transaction.transactionState = EngineJNITransaction.TRANSACTION_FAILED;
		transaction.failReason = failReason;
		processTransaction(jniActivity, serviceHandle, transaction);
	}
	
	/**
	 * Called only from the runnables the static wrappers above post to the GL thread.
	 */
	private static native void processTransactions(
			long serviceHandle,
			ArrayList<EngineJNITransaction> transactions);
	private static native void restoreCompletedTransactionsFailed(
			long serviceHandle,
			boolean isCancelled,
			String strError);
	private static native void getProductsInfoFailed(
			long serviceHandle,
			boolean isCancelled,
			String strError);
	private static native void productsInfo(
			long serviceHandle,
			ArrayList<EngineJNIProductInfo> productsInfos);
	
    private EngineJNIActivity mActivity;
    private EngineIPurchaseService mImpl;
    private int mStoreType;
	
	/**
	 * storeType is expected to be one of the STORE_* constants; getStoreType returns it unchanged.
	 */
	public EngineJNIPurchaseService(EngineJNIActivity activity, EngineIPurchaseService impl, int storeType) {
		mActivity = activity;
		mImpl = impl;
		mStoreType = storeType;
	}
		
	/**
	 * params arrives untyped from native code and is cast unchecked to ArrayList<String>. A list
	 * holding other element types would fail only later, when the implementation reads an element
	 * as a String.
	 */
	@UsedByNativeCode
	public void getProductsInfo(Object params) throws Exception {
		@SuppressWarnings("unchecked")
		final ArrayList<String> productIds = (ArrayList<String>)params;
		Log.i("EngineJNIPurchaseService", "getProductsInfo");
		EngineUtils.runOnUiThreadAndRethrow(mActivity,
			"EngineJNIPurchaseService::getProductsInfo() exception",
			new EngineUtils.RunnableWithThrows() {
				@Override
				public void run() throws Exception {
					mImpl.getProductsInfo(productIds);
				}
			}
		);
	}
	
	/**
	 * Unlike the other requests, this runs directly on the calling thread instead of being moved
	 * to the UI thread.
	 */
	@UsedByNativeCode
	public boolean isCanMakePayments() {
		return mImpl.isCanMakePayments();
	}
	
	@UsedByNativeCode
	public void restoreCompletedTransactions() throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity,
			"EngineJNIPurchaseService::restoreCompletedTransactions() exception",
			new EngineUtils.RunnableWithThrows() {
				@Override
				public void run() throws Exception {
					mImpl.restoreCompletedTransactions();
				}
			}
		);
	}
	
	/**
	 * productId is final so the anonymous runnable can capture it for the UI-thread call.
	 */
	@UsedByNativeCode
	public void purchase(final String productId) throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity,
			"EngineJNIPurchaseService::purchase() exception",
			new EngineUtils.RunnableWithThrows() {
				@Override
				public void run() throws Exception {
					mImpl.purchase(productId);
				}
			}
		);
	}
	
	@UsedByNativeCode
	public int getStoreType() {
		return mStoreType;
	}
	
	@UsedByNativeCode
	public void done() throws Exception {
		EngineUtils.runOnUiThreadAndRethrow(mActivity,
			"EngineJNIPurchaseService::done() exception",
			new EngineUtils.RunnableWithThrows() {
				@Override
				public void run() throws Exception {
					mImpl.done();
				}
			}
		);
	}
}
