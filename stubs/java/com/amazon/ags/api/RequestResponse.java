/* Stand-in for the Amazon GameCircle SDK (not the real library). */
package com.amazon.ags.api;

public interface RequestResponse {
	boolean isError();
}
