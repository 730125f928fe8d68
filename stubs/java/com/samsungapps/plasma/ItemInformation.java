/* Stand-in for the Samsung Plasma SDK (not the real library). */
package com.samsungapps.plasma;

public class ItemInformation {
}
