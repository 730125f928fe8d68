package com.belvavik.application;

import java.util.ArrayList;

/**
 * One store backend behind EngineJNIPurchaseService. Calls arrive on the UI thread; results go back
 * through the static EngineJNIPurchaseService callbacks.
 */
public interface EngineIPurchaseService {
	public boolean isCanMakePayments();
	public void getProductsInfo(ArrayList<String> productsId) throws Exception;
	public void purchase(String productId) throws Exception;
	public void restoreCompletedTransactions() throws Exception;
	public void done() throws Exception;
}
