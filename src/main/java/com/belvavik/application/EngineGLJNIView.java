/*
 * Hosts the engine's OpenGL ES surface and passes user input to native code. Surface-holder
 * callbacks go to the owning EngineJNIGLThread, which drives the EGL sequence here: initEGL picks
 * a config and creates the context, createEGLSurface binds a window surface, swapBuffers presents
 * frames and reports errors back, and destroySurface and destroyGLContext tear down. Key and touch
 * input is queued on the activity's mJNIRun, and the handlers refresh the activity's
 * keep-screen-on wake lock. The EGL fields are shared by these methods, so initEGL must succeed
 * before any surface or swap call.
 */
package com.belvavik.application;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EngineGLJNIView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * mGlThread receives surface lifecycle and swap-error callbacks; mActivity supplies the event
	 * queue and wake lock.
	 */
	private EngineJNIGLThread mGlThread;
	private EngineJNIActivity mActivity;
	private static final String TAG = "EngineGLJNIView";

	/**
	 * EGL state set by initEGL, createEGLContext and createEGLSurface, read by every later EGL
	 * call, and cleared by the destroy methods.
	 */
	private EGL10 mEGL;
	private EGLDisplay mEGLDisplay;
	private EGLConfig mEGLConfig;
	private EGLContext mEGLContext;
	private EGLSurface mEGLSurface;
	/**
	 * GLES major version, also passed as the client version when the context is created.
	 */
	private int mGLMajor;

	public EngineGLJNIView(Context context, EngineJNIGLThread glThread) {
		super(context);
		mGlThread = glThread;
		mActivity = mGlThread.getActivity();
		getHolder().addCallback(this);
		setId(123);
	}

	/**
	 * Unregisters this view from the holder, so later surface events stop reaching the GL thread.
	 */
	public void done() {
		getHolder().removeCallback(this);
	}

	public GL10 getGl() {
		return (GL10) mEGLContext.getGL();
	}

	/**
	 * Returns defaultValue when the query fails, so callers see 0 for attributes a config cannot
	 * report.
	 */
	private int findConfigAttrib(EGL10 egl, EGLDisplay display,
			EGLConfig config, int attribute, int defaultValue) {

		int[] value = new int[1];
		if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
			return value[0];
		}
		return defaultValue;
	}

	private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
		Log.d(TAG, "    RED_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0));
		Log.d(TAG, "    GREEN_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE,
						0));
		Log.d(TAG, "    BLUE_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0));
		Log.d(TAG, "    ALPHA_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE,
						0));
		Log.d(TAG, "    DEPTH_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE,
						0));
		Log.d(TAG, "    STENCIL_SIZE = "
				+ findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE,
						0));
	}

	/**
	 * Returns the first config whose depth and stencil are at least d and s and whose colour sizes
	 * match r, g, b, a exactly. For example, a 5/6/5/0 request skips an 8/8/8/8 config even if
	 * eglChooseConfig listed it; null means no exact match.
	 */
	private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
			EGLConfig[] configs, int r, int g, int b, int a, int d, int s) {
		for (EGLConfig config : configs) {
			int d1 = findConfigAttrib(egl, display, config,
					EGL10.EGL_DEPTH_SIZE, 0);
			int s1 = findConfigAttrib(egl, display, config,
					EGL10.EGL_STENCIL_SIZE, 0);
			if ((d1 >= d) && (s1 >= s)) {
				int r1 = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g1 = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b1 = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a1 = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				if ((r1 == r) && (g1 == g) && (b1 == b) && (a1 == a)) {
					return config;
				}
			}
		}
		return null;
	}

	@Override
	public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
		// A null input type makes key-style keyboards send raw key events, and
		// the custom editable turns text edits into them.
		InputConnectionAccomodatingLatinIMETypeNullIssues baseInputConnection = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
		outAttrs.actionLabel = null;
		outAttrs.inputType = InputType.TYPE_NULL;
		// The no-fullscreen and no-extract flags keep the keyboard from covering the surface with
		// its own editor.
		outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return baseInputConnection;
	};

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// A key whose character is the placeholder left by
		// EditableAccomodatingLatinIMETypeNullIssues after a deletion is consumed without reaching
		// native code or refreshing the wake lock; any other key is queued as a key-down with its
		// Unicode character.
		if(event.getUnicodeChar() != EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER.charAt(0))
			mActivity.mJNIRun.queueKeyEvent(keyCode, 1, event.getUnicodeChar());
		else
			return true;
		mActivity.setKeepScreenOnWakeLock();
		// Volume keys also get default handling, so the system still changes the volume; every
		// other key is reported as handled.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return super.onKeyDown(keyCode, event);
		default:
			return true;
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// KEYCODE_UNKNOWN multiple-events carry a string of characters instead of one key; each
		// character is queued as its own key-down.
		switch (keyCode) {
		case KeyEvent.KEYCODE_UNKNOWN:
			for(int i=0;i<event.getCharacters().length();i++) {
				mActivity.mJNIRun.queueKeyEvent(keyCode, 1, event.getCharacters().charAt(i));
			}
			break;
		default:
			break;
		}
		mActivity.setKeepScreenOnWakeLock();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key-up is queued with state 0 and no character, for every key.
		mActivity.mJNIRun.queueKeyEvent(keyCode, 0, 0);
		mActivity.setKeepScreenOnWakeLock();
		return true;
	}

	/**
	 * Returns false when no config exists, context creation fails or any exception is thrown. On
	 * success mEGLSurface is null, so the first createEGLSurface has nothing to destroy.
	 */
	public boolean initEGL(EngineJNIGLThread.GLConfig glConfig) {

		Log.d(TAG, "initEGL");
		Log.d(TAG, "Starting up OpenGL ES " + glConfig.getGLESVersion());

		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();

			EGLDisplay dpy = egl
					.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			int[] version = new int[2];
			egl.eglInitialize(dpy, version);

			int EGL_OPENGL_ES_BIT = 1;
			int EGL_OPENGL_ES2_BIT = 4;
			// Any GLES version other than 2 requests the ES 1 renderable bit.
			int renderableType = EGL_OPENGL_ES_BIT;
			if (glConfig.getGLESVersion() == 2) {
				renderableType = EGL_OPENGL_ES2_BIT;
			}

			int redSize;
			int greenSize;
			int blueSize;
			int alphaSize;
			
			// Colour sizes: 32-bit gives 8/8/8 with alpha 8, or 0 when opaque; otherwise opaque is
			// 5/6/5/0 and translucent 4/4/4/4.
			if(glConfig.isUse32Bit()) {
				if(glConfig.isOpaque()) {
					redSize = 8;
					greenSize = 8;
					blueSize = 8;
					alphaSize = 0;
				} else {
					redSize = 8;
					greenSize = 8;
					blueSize = 8;
					alphaSize = 8;
				}
			} else {
				if(glConfig.isOpaque()) {
					redSize = 5;
					greenSize = 6;
					blueSize = 5;
					alphaSize = 0;
				} else {
					redSize = 4;
					greenSize = 4;
					blueSize = 4;
					alphaSize = 4;
				}
			}

			int[] configSpec = { EGL10.EGL_RED_SIZE, redSize,
					EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE,
					blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize,
					EGL10.EGL_DEPTH_SIZE, glConfig.getDepthSize(),
					EGL10.EGL_STENCIL_SIZE, glConfig.getStencilSize(),
					EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_NONE };

			EGLConfig[] configs = null;
			int[] num_config = new int[1];

			// The first call passes a null array only to count matches; the second fills an array
			// of exactly that size.
			if (!egl.eglChooseConfig(dpy, configSpec, null, 0, num_config)
					|| (num_config[0] == 0)) {
				Log.e(TAG, "No EGL config available");
				return false;
			}
			configs = new EGLConfig[num_config[0]];
			if (!egl.eglChooseConfig(dpy, configSpec, configs, configs.length,
					num_config)) {
				Log.e(TAG, "No EGL config available");
				return false;
			}

			
			
			Log.d(TAG, "Available OpenGL configs begin:");
			for (int i = 0; i < configs.length; ++i) {
				Log.d(TAG, "  config = " + i);
				printConfig(egl, dpy, configs[i]);
			}
			Log.d(TAG, "Available OpenGL configs end");
			
			// eglChooseConfig may return configs larger than requested, so chooseConfig narrows
			// them to exact colour sizes; if none match, the first listed config is used.
			EGLConfig config = chooseConfig(egl, dpy, configs, redSize, greenSize, blueSize,
					alphaSize, glConfig.getDepthSize(), glConfig.getStencilSize());

			if(config == null) {
				Log.e(TAG, "No EGL config chosen, setting to the first one");
				config = configs[0];
			}
			
			Log.d(TAG, "EGL chosen config:");
			printConfig(egl, dpy, config);
			
			// These must be stored before createEGLContext, which reads them.
			mEGL = egl;
			mEGLDisplay = dpy;
			mEGLConfig = config;
			mGLMajor = glConfig.getGLESVersion();

			if (!createEGLContext()) {
				return false;
			}

			mEGLSurface = null;

		} catch (Exception e) {
			Log.w(TAG, "" + e);
			StackTraceElement[] list = e.getStackTrace();
			for (StackTraceElement trace : list) {
				Log.w(TAG, trace.toString());
			}
			return false;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG,"hasFocus = "+hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Creates a non-shared context for client version mGLMajor, using the display and config
	 * stored by initEGL.
	 */
	public boolean createEGLContext() {

		Log.d(TAG, "createEGLContext()");

		int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		int contextAttrs[] = new int[] { EGL_CONTEXT_CLIENT_VERSION, mGLMajor,
				EGL10.EGL_NONE };

		mEGLContext = mEGL
				.eglCreateContext(mEGLDisplay, mEGLConfig,
						EGL10.EGL_NO_CONTEXT, contextAttrs);

		if (mEGLContext == EGL10.EGL_NO_CONTEXT) {
			Log.e(TAG, "Couldn't create context");
			return false;
		}
		return true;
	}

	/**
	 * Replaces any existing window surface, makes the context current on it and returns its GL
	 * object. Returns null when EGL cannot create a surface for the holder, and throws when
	 * initEGL has not run or eglMakeCurrent fails.
	 */
	public GL createEGLSurface(SurfaceHolder holder) {

		GL gl = null;

		Log.w("EglHelper", "createSurface()  tid=" + Thread.currentThread().getId());

		/*
		 * Check preconditions.
		 */
		if (mEGL == null) {
			throw new RuntimeException("egl not initialized");
		}
		if (mEGLDisplay == null) {
			throw new RuntimeException("eglDisplay not initialized");
		}
		if (mEGLConfig == null) {
			throw new RuntimeException("mEglConfig not initialized");
		}

		if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {

			/*
			 * Unbind and destroy the old EGL surface, if there is one.
			 */
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
		}

		mEGLSurface = null;

		/*
		 * Create an EGL surface we can render into.
		 */
		try {
			mEGLSurface = mEGL.eglCreateWindowSurface(mEGLDisplay, mEGLConfig,
					holder, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "eglCreateWindowSurface", e);
		}

		// Both null (the exception caught above) and EGL_NO_SURFACE mean failure; the error is
		// read so a bad native window can be logged specifically.
		if (mEGLSurface == null || mEGLSurface == EGL10.EGL_NO_SURFACE) {
			int error = mEGL.eglGetError();
			if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
				Log.e("EglHelper",
						"createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
			}
			return gl;
		}

		/*
		 * Make the context current and bind it to the new surface before
		 * issuing GL commands.
		 */
		if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface,
				mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent");
		}

		gl = mEGLContext.getGL();

		return gl;
	}

	/**
	 * A lost context goes to onLostEGLContext so the GL thread can rebuild it; other errors go to
	 * onSwapError.
	 */
	public void swapBuffers() {

		int swapError = flipEGL();
		switch (swapError) {
		case EGL10.EGL_SUCCESS:
			break;
		case EGL11.EGL_CONTEXT_LOST:
			Log.d(TAG, "egl surface lost tid=" + mGlThread.getId());
			mGlThread.onLostEGLContext();
			break;
		default:
			// Any other error is passed on to the GL thread.
			mGlThread.onSwapError(swapError);
		}
	}

	private int flipEGL() {
		/*
		 * Query the EGL error only once: reading it clears the error state.
		 */
		int error = EGL10.EGL_SUCCESS;

		if (mEGL.eglSwapBuffers(mEGLDisplay, mEGLSurface)) {
			error = EGL10.EGL_SUCCESS;
		} else {
			error = mEGL.eglGetError();
		}
		return error;
	}

	/**
	 * Unbinds everything, then rebinds the same surface and context; nothing is destroyed.
	 */
	public void purgeEGLBuffers() {
		mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
				EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
	}

	/**
	 * Returns false when no context is current or EGL reports a lost context; reading the error
	 * also clears any pending error.
	 */
	public boolean verifyContext() {
		EGLContext eglContext = mEGL.eglGetCurrentContext();

		if (eglContext == EGL10.EGL_NO_CONTEXT) {
			return false;
		}

		int eglResult = mEGL.eglGetError();
		if (eglResult == EGL11.EGL_CONTEXT_LOST) {
			return false;
		}

		return true;
	}

	/**
	 * Unbinds before destroying; does nothing when there is no surface, so repeated calls change
	 * nothing.
	 */
	public void destroySurface() {

		Log.d(TAG, "destroySurface()");

		if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE) {
			mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
			mEGLSurface = null;
		}
	}

	/**
	 * Destroys the context and terminates the display but leaves the surface to destroySurface.
	 * Afterwards initEGL must run again, because createEGLSurface throws while mEGL is null.
	 */
	public void destroyGLContext() {
		Log.d(TAG, "destroying GL context");
		if (mEGLContext != null) {
			mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			mEGLContext = null;
		}

		if (mEGLDisplay != null) {
			mEGL.eglTerminate(mEGLDisplay);
			mEGLDisplay = null;
		}

		mEGL = null;
	}

	/**
	 * Surface callbacks only log and forward to the GL thread, which owns all EGL work.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"surfaceCreated(SurfaceHolder holder)");
		mGlThread.surfaceCreated();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG,"surfaceDestroyed(SurfaceHolder holder) isSurfaceValid = "+holder.getSurface().isValid());
		mGlThread.surfaceDestroyed();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged called format = "+format+" width = "+width+" height = "+height);
		mGlThread.surfaceChanged(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mActivity.setKeepScreenOnWakeLock();
		int count = event.getPointerCount();
		// The pointer index comes from the action bits: for action 0x0105, (0x0105 >> 8) & 0xff
		// gives index 1, and masking gives action 5, a pointer going down.
		int index = (event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT)
				& 0xff;
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// A move with several pointers sends one event per pointer; everything else sends only the
		// indexed pointer. Ids are sent plus one, so native code sees ids starting at 1.
		if ((action == MotionEvent.ACTION_MOVE) && (count > 1)) {
			for (int i = 0; i < count; i++) {
				int id = event.getPointerId(i);
				float x = event.getX(i);
				float y = event.getY(i);
				float p = event.getPressure(i);
				mActivity.mJNIRun.queueMotionEvent(action, x, y, p, id + 1);
			}
		} else {
			mActivity.mJNIRun.queueMotionEvent(action, event.getX(index),
					event.getY(index), event.getPressure(index),
					event.getPointerId(index) + 1);
		}

		return true;
	}

}
