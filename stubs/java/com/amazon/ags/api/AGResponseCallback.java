/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
	void onComplete(T result);
}
