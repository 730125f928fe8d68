/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceNotReady(AmazonGamesStatus status);

	void onServiceReady(AmazonGamesClient amazonGamesClient);
}
