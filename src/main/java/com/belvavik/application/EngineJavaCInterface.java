/*
 * Declares the calls an engine implementation accepts. These cover library loading; init with the
 * activity, GL thread, asset manager, and a zip name and prefix, returning success; run, resize,
 * idle and done; pause, activity and input switches; queued key and touch input; orientation and
 * graphics-object events; and push-notification token and notification delivery.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public interface EngineJavaCInterface {
	public void loadLibraries();
	public boolean init(EngineJNIActivity jniActivity, EngineJNIGLThread jniGLThread, AssetManager assetManager, String zipFileName, String zipNamesPrefix);
	public void done();
	public void run();
	public void resize(int width, int height);
	/**
	 * blockingMode is true while a modal message box holds the GL thread.
	 */
	public void idle(boolean blockingMode);
	public void setActive(boolean active);
	public void setInputEnabled(boolean enabled);
	public void setPause(boolean doPause);
	public void queueKeyEvent(int keyCode, int state, int unicodeChar);
	public void queueMotionEvent(int action, float x, float y, float pressure, int pointerID);
	public void setCloseMessage();
	public void invalidateGraphicsDeviceObjects();
	public void onOrientationChanged();
	public void onPushNotificationDeviceTokenReceived(String token);
	public void onNotificationReceived(int notificationType, String userData);
}
