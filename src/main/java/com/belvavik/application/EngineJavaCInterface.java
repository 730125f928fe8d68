package com.belvavik.application;

import android.content.res.AssetManager;

/**
 * Engine calls implemented by the native library. loadLibraries must run before any other call,
 * and init returns false on failure.
 */
public interface EngineJavaCInterface {
	public void loadLibraries();
	public boolean init(EngineJNIActivity jniActivity, EngineJNIGLThread jniGLThread, AssetManager jniAssetManager, String filesDir, String externalCacheDir);
	public void done();
	public void run();
	public void resize(int width, int height);
	/**
	 * needRedraw tells the engine whether this idle call must produce a new frame.
	 */
	public void idle(boolean needRedraw);
	public void setActive(boolean active);
	public void setInputEnabled(boolean active);
	public void setPause(boolean doPause);
	public void queueKeyEvent(int keyScanCode, int keyCode, int metaState);
	public void queueMotionEvent(int action, float x, float y, float pressure, int pointerID);
	public void setCloseMessage();
	public void invalidateGraphicsDeviceObjects();
	public void onOrientationChanged();
	public void onPushNotificationDeviceTokenReceived(String token);
	public void onNotificationReceived(int errorCode, String message);
}
