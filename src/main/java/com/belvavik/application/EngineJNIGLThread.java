package com.belvavik.application;

import android.util.Log;

import java.util.ArrayList;

/**
 * Render thread between the activity, its EngineGLJNIView, EGL and the engine. The engine's run()
 * loop calls checkGLState() every frame; all EGL work and every queued event run on this thread.
 * It is a daemon thread, so it never keeps the process alive after its activity is gone.
 */
public class EngineJNIGLThread extends Thread {
	private static final String TAG = "EngineJNIGLThread";

	/**
	 * Monitor guarding the state below; methods with the "Locked" suffix expect it to be held.
	 */
	public static final Object sGLThreadManager = new Object();

	private static int sGLESVersion = 2;

	public static class GLConfig {
		private final int mGLESVersion;
		private final boolean mUse32Bit;
		private final boolean mOpaque;
		private final int mDepthSize;
		private final int mStencilSize;

		public GLConfig(int glesVersion, boolean use32Bit, boolean opaque, int depthSize, int stencilSize) {
			mGLESVersion = glesVersion;
			mUse32Bit = use32Bit;
			mOpaque = opaque;
			mDepthSize = depthSize;
			mStencilSize = stencilSize;
		}

		public int getGLESVersion() {
			return mGLESVersion;
		}

		public boolean isUse32Bit() {
			return mUse32Bit;
		}

		public boolean isOpaque() {
			return mOpaque;
		}

		public int getDepthSize() {
			return mDepthSize;
		}

		public int getStencilSize() {
			return mStencilSize;
		}
	}

	private final EngineJNIActivity mActivity;
	private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private final ArrayList<Runnable> mGLConfigCallbacks = new ArrayList<Runnable>();
	private GLConfig mGLConfig;
	private GLConfig mRequestedGLConfig;
	private boolean mPaused = true;
	private boolean mHasFocus;
	private boolean mExiting;
	private boolean mHasSurface;
	private boolean mSizeChanged;
	private boolean mLostEGLContext;
	private boolean mSurfaceBroken;
	private boolean mHaveEglContext;
	private boolean mHaveEglSurface;
	private boolean mHadEglContext;
	private int mWidth;
	private int mHeight;

	/**
	 * Takes the device's reqGlEsVersion (major version in the upper 16 bits).
	 */
	public static void setOpenGLESVersion(int version) {
		sGLESVersion = version >= 0x20000 ? 2 : 1;
	}

	public EngineJNIGLThread(EngineJNIActivity activity) {
		super(TAG);
		setDaemon(true);
		mActivity = activity;
		mGLConfig = new GLConfig(sGLESVersion, true, true, 16, 8);
	}

	public EngineJNIActivity getActivity() {
		return mActivity;
	}

	public void queueEvent(Runnable r) {
		synchronized (sGLThreadManager) {
			mEventQueue.add(r);
			sGLThreadManager.notifyAll();
		}
	}

	public void onPause() {
		synchronized (sGLThreadManager) {
			mPaused = true;
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mActivity.mJNIRun.setPause(true);
			}
		});
	}

	public void onResume() {
		synchronized (sGLThreadManager) {
			mPaused = false;
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mActivity.mJNIRun.setPause(false);
			}
		});
	}

	public void setFocus(final boolean hasFocus) {
		synchronized (sGLThreadManager) {
			mHasFocus = hasFocus;
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mActivity.mJNIRun.setActive(hasFocus);
			}
		});
	}

	public boolean hasFocus() {
		synchronized (sGLThreadManager) {
			return mHasFocus;
		}
	}

	/**
	 * Asks the thread to end: the next checkGLState() throws, which ends the engine's loop.
	 */
	public void setExisting() {
		synchronized (sGLThreadManager) {
			mExiting = true;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceCreated() {
		synchronized (sGLThreadManager) {
			mHasSurface = true;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceChanged(int width, int height) {
		synchronized (sGLThreadManager) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceDestroyed() {
		synchronized (sGLThreadManager) {
			mHasSurface = false;
			sGLThreadManager.notifyAll();
		}
	}

	/**
	 * Called on this thread when a swap reports a lost context; the next checkGLState() rebuilds it.
	 */
	public void onLostEGLContext() {
		mLostEGLContext = true;
	}

	public void onSwapError(int error) {
		Log.w(TAG, "eglSwapBuffers error " + error + ", the EGL surface is made again");
		mSurfaceBroken = true;
	}

	/**
	 * Called on this thread; the new config is applied by the next checkGLState().
	 */
	public void changeGLConfig(int glesVersion, boolean use32Bit, boolean opaque, int depthSize, int stencilSize) {
		mRequestedGLConfig = new GLConfig(glesVersion, use32Bit, opaque, depthSize, stencilSize);
	}

	/**
	 * The callback is run on the UI thread once this thread has its GL config in place.
	 */
	public void setRequestGLConfigCallback(Runnable callback) {
		synchronized (sGLThreadManager) {
			mGLConfigCallbacks.add(callback);
			sGLThreadManager.notifyAll();
		}
	}

	public void stopEglSurfaceLocked() {
		if (mHaveEglSurface) {
			mActivity.mGLView.destroySurface();
			mHaveEglSurface = false;
		}
	}

	public void stopEglContextLocked() {
		if (mHaveEglContext) {
			mActivity.mGLView.destroyGLContext();
			mHaveEglContext = false;
		}
	}

	/**
	 * Called by the engine every frame. Runs the queued events, waits while paused or without a
	 * sized surface, then rebuilds what a config change, a lost context or a new surface needs and hands a
	 * new surface size to the engine. Throws once the thread is asked to end, or when EGL cannot be
	 * set up.
	 */
	public void checkGLState() {
		while (true) {
			Runnable event = null;
			synchronized (sGLThreadManager) {
				if (mExiting) {
					throw new IllegalStateException("GL thread is exiting");
				}
				if (!mEventQueue.isEmpty()) {
					event = mEventQueue.remove(0);
				} else if (mPaused || !mHasSurface || mWidth <= 0 || mHeight <= 0) {
					stopEglSurfaceLocked();
					try {
						sGLThreadManager.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					continue;
				} else {
					break;
				}
			}
			event.run();
		}

		boolean resize;
		ArrayList<Runnable> callbacks;
		synchronized (sGLThreadManager) {
			if (mLostEGLContext || mRequestedGLConfig != null) {
				stopEglSurfaceLocked();
				stopEglContextLocked();
				mLostEGLContext = false;
			}
			if (mRequestedGLConfig != null) {
				mGLConfig = mRequestedGLConfig;
				mRequestedGLConfig = null;
			}
			if (mSurfaceBroken) {
				stopEglSurfaceLocked();
				mSurfaceBroken = false;
			}
			resize = mSizeChanged;
			mSizeChanged = false;
			callbacks = new ArrayList<Runnable>(mGLConfigCallbacks);
			mGLConfigCallbacks.clear();
		}

		EngineGLJNIView view = mActivity.mGLView;
		if (!mHaveEglContext) {
			if (!view.initEGL(mGLConfig)) {
				throw new IllegalStateException("EGL setup failed");
			}
			mHaveEglContext = true;
			// A new context has none of the engine's GL objects of the old one.
			if (mHadEglContext) {
				mActivity.mJNIRun.invalidateGraphicsDeviceObjects();
			}
			mHadEglContext = true;
		}
		if (!mHaveEglSurface) {
			view.createEGLSurface(view.getHolder());
			mHaveEglSurface = true;
		}
		if (resize) {
			mActivity.mJNIRun.resize(mWidth, mHeight);
		}
		for (Runnable callback : callbacks) {
			mActivity.runOnUiThread(callback);
		}
	}

	/**
	 * Creates the GL view, brings EGL up once the view has its surface, starts the engine on the
	 * OBB (or the APK's assets), keeps the splash its time and runs the engine's loop.
	 */
	@Override
	public void run() {
		try {
			EngineUtils.syncRunOnUiThread(mActivity, new EngineUtils.SyncRunnable() {
				@Override
				public void run() {
					mActivity.mGLView = new EngineGLJNIView(mActivity, EngineJNIGLThread.this);
					mActivity.getMainLayout().addView(mActivity.mGLView, 0);
					// Keys and the soft keyboard go to the focused view.
					mActivity.mGLView.setFocusableInTouchMode(true);
					mActivity.mGLView.requestFocus();
				}
			}, false);

			checkGLState();

			String obbPath = mActivity.getObbPath();
			boolean initialized = mActivity.mJNIRun.init(mActivity, this, mActivity.getAssets(),
					obbPath != null ? obbPath : mActivity.getApkPath(), obbPath != null ? "" : "assets/");
			if (initialized) {
				mActivity.mJNIRun.resize(mWidth, mHeight);
				mActivity.waitForSplashDelay();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.removeSplashView();
					}
				});
				mActivity.mJNIRun.run();
			} else {
				Log.e(TAG, "Engine init failed");
			}
		} catch (Exception e) {
			// Ending on request throws out of checkGLState(); anything else is a real failure.
			if (!mExiting) {
				throw new RuntimeException(e);
			}
		} finally {
			mActivity.mJNIRun.done();
			synchronized (sGLThreadManager) {
				if (mActivity.mGLView != null) {
					stopEglSurfaceLocked();
					stopEglContextLocked();
				}
			}
			Log.i(TAG, "GL thread ended");
		}
	}
}
