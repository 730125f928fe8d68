/*
 * Registers an observer with a notification center library through reflection rather than its
 * public API. The constructor captures the center's class and its default instance. addObserver
 * reads that instance's private m_eventObservers map, finds or creates the observer list for the
 * notification name, and appends the observer together with its resolved callback.
 */
package com.belvavik.application;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

public class EngineBFGSdkNotificationCenter {
	
	public EngineBFGSdkNotificationCenter(Class<?> notificationCenterClass, Object defaultCenter) {
		mNSNotificationCenterClass = notificationCenterClass;
		mNSNotificationDefaultCenter = defaultCenter;
	}
	
	public void addObserver(Object observer, String notificationSelector,
			String notificationName,  Object sender)
					throws Exception {
		Class<?> observerListClass = Class.forName("com.bigfishgames.bfglib.NSNotificationCenter$bfgObserverList");
		Class<?>[] callbackParamTypes = { Object.class };
		Field[] fields = mNSNotificationCenterClass.getDeclaredFields();
		HashMap<String, Object> eventObservers = null;
		for (Field field : fields) {
			if(field.getName().equals("m_eventObservers")) {
				field.setAccessible(true);
				eventObservers = (HashMap<String, Object>) field.get(mNSNotificationDefaultCenter);
				break;
			}
		}
		// A missing field means the library's internals differ from what this code expects, so
		// registration fails loudly.
		if(eventObservers == null) {
			throw new Exception("Field m_eventObservers is missed");
		}
		
		synchronized (eventObservers) {
			// The callback must be a public method named by notificationSelector that takes one
			// Object; otherwise getMethod throws out of addObserver.
			Method callbackMethod = observer.getClass().getMethod(
					notificationSelector, callbackParamTypes);
			
			if (callbackMethod != null) {
				Object eventObserverList = eventObservers.get(notificationName);

				if (eventObserverList == null) {
					Constructor<?> construct = observerListClass
							.getConstructor(String.class);

					eventObserverList = construct.newInstance(notificationName);
				}

				Method addObserver = observerListClass.getMethod("addObserver",
						new Class[] { Object.class, Method.class, Object.class });
				addObserver.setAccessible(true);
				addObserver.invoke(eventObserverList, new Object[] {
						observer, callbackMethod, sender });

				// This put matters only for a newly created list; an existing list is already the
				// object stored in the map.
				eventObservers.put(notificationName, eventObserverList);
			}
		}
	}
	
	private Class<?> mNSNotificationCenterClass;
	private Object mNSNotificationDefaultCenter;
}
