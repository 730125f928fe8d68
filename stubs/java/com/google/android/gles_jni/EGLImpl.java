/* Stand-in for the device's EGL implementation (not the real renderer): it hands out configs that
   match what is asked, contexts and surfaces that work, and a GL that accepts every call. */
package com.google.android.gles_jni;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	/** A frame is paced like a 60 Hz display. */
	private static final long FRAME_MILLIS = 16;

	private static class Config extends EGLConfig {
		final Map<Integer, Integer> mAttribs = new HashMap<Integer, Integer>();
	}

	private static class Surface extends EGLSurface {
		boolean mDestroyed;
	}

	private final EGLDisplay mDisplay = new EGLDisplay() {};
	private final ThreadLocal<EGLContext> mCurrentContext = new ThreadLocal<EGLContext>();
	private final ThreadLocal<EGLSurface> mCurrentSurface = new ThreadLocal<EGLSurface>();
	private final ThreadLocal<Integer> mError = new ThreadLocal<Integer>();
	private long mNextHandle = 1;

	private boolean fail(int error) {
		mError.set(error);
		return false;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		if (configs != null && config_size > 0) {
			// This builds one config that holds exactly the requested attribute pairs and always
			// reports one match, where a device EGL lists its own matching configs.
			Config config = new Config();
			for (int i = 0; attrib_list[i] != EGL_NONE; i += 2) {
				config.mAttribs.put(attrib_list[i], attrib_list[i + 1]);
			}
			configs[0] = config;
		}
		num_config[0] = 1;
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContextImpl(mNextHandle++);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return new Surface();
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return new Surface();
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		if (native_window == null) {
			fail(EGL_BAD_NATIVE_WINDOW);
			return EGL_NO_SURFACE;
		}
		return new Surface();
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		((Surface) surface).mDestroyed = true;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		// An attribute that was not requested in eglChooseConfig reads as 0 here, not as the value
		// of a device config.
		Integer v = ((Config) config).mAttribs.get(attribute);
		value[0] = v == null ? 0 : v;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglChooseConfig(display, new int[] { EGL_NONE }, configs, config_size, num_config);
	}

	public EGLContext eglGetCurrentContext() {
		return mCurrentContext.get();
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return mCurrentContext.get() == null ? EGL_NO_DISPLAY : mDisplay;
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return mCurrentSurface.get();
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return mDisplay;
	}

	public int eglGetError() {
		Integer error = mError.get();
		mError.set(EGL_SUCCESS);
		return error == null ? EGL_SUCCESS : error;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		mCurrentContext.set(context);
		mCurrentSurface.set(draw);
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		// Only EGL_VERSION is answered; vendor, extensions and other names come back empty, unlike
		// on a device EGL.
		return name == EGL_VERSION ? "1.4" : "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		// This reports success but leaves value untouched, where a device EGL writes the asked
		// attribute, such as the surface width.
		return true;
	}

	public boolean eglReleaseThread() {
		mCurrentContext.set(null);
		mCurrentSurface.set(null);
		return true;
	}

	/** Fails with EGL_BAD_SURFACE when the surface is not the current, living one. */
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		if (surface == null || ((Surface) surface).mDestroyed || surface != mCurrentSurface.get()) {
			return fail(EGL_BAD_SURFACE);
		}
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
		}
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
