/* Stand-in for the BFG SDK (not the real library): delivers each posted notification on the main
 * looper to the observers registered for its name. */
package com.bigfishgames.bfglib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NSNotificationCenter {
	private static final String TAG = "NSNotificationCenter";
	private static NSNotificationCenter sDefaultCenter;

	// Observer lists by notification name; the app adds to it by reflection, locked on the map.
	private final HashMap<String, Object> m_eventObservers = new HashMap<String, Object>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized NSNotificationCenter defaultCenter() {
		if (sDefaultCenter == null)
			sDefaultCenter = new NSNotificationCenter();
		return sDefaultCenter;
	}

	public void removeObserver(Object observer) {
		synchronized (m_eventObservers) {
			for (Object list : m_eventObservers.values())
				((bfgObserverList) list).remove(observer);
		}
	}

	void postNotification(final String name, Object object) {
		final NSNotification notification = new NSNotification();
		notification.mObject = object;
		mHandler.post(new Runnable() {
			public void run() {
				Object[][] observers;
				synchronized (m_eventObservers) {
					bfgObserverList list = (bfgObserverList) m_eventObservers.get(name);
					if (list == null)
						return;
					observers = list.mObservers.toArray(new Object[0][]);
				}
				for (Object[] o : observers) {
					if (o[2] != null && o[2] != notification.mObject)
						continue;
					try {
						((Method) o[1]).invoke(o[0], notification);
					} catch (Exception e) {
						Log.e(TAG, "Observer of " + name + " failed", e);
					}
				}
			}
		});
	}

	public static class bfgObserverList {
		private final String mName;
		// Each entry: observer, selector, sender (null: any sender).
		final ArrayList<Object[]> mObservers = new ArrayList<Object[]>();

		public bfgObserverList(String name) {
			mName = name;
		}

		public void addObserver(Object observer, Method selector, Object sender) {
			mObservers.add(new Object[]{observer, selector, sender});
		}

		void remove(Object observer) {
			for (Iterator<Object[]> it = mObservers.iterator(); it.hasNext();) {
				if (it.next()[0] == observer)
					it.remove();
			}
		}
	}
}
