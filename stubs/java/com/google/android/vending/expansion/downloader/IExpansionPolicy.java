/* Stand-in for the APK expansion downloader library (not the real library): the policy the download service asks
   for the expansion file URLs. */
package com.google.android.vending.expansion.downloader;

public interface IExpansionPolicy {
	/** Asks for the expansion file URLs; the answer comes to the callback later. */
	void checkAccess(Callback callback);

	interface Callback {
		/** No URLs were handed out. */
		void dontAllow();
	}
}
