/* Stand-in for the BFG SDK (not the real library): a notification and the object it carries. */
package com.bigfishgames.bfglib;

public class NSNotification {
	Object mObject;

	public Object getObject() {
		return mObject;
	}
}
