/* Stand-in for the Amazon in-app purchasing SDK (not the real library). */
package com.amazon.inapp.purchasing;

/** A catalogue item; the stand-in has no catalogue, so none exists. */
public interface Item {
	String getSku();
	String getItemType();
	String getPrice();
	String getTitle();
	String getDescription();
}
