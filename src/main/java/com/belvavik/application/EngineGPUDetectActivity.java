/*
 * At launch, builds a throwaway GL context only to read its extension string, stores the parsed
 * texture formats, and then replaces itself with EngineDownloaderActivity.
 */
package com.belvavik.application;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Launcher: reads the GL extensions through a small offscreen EGL context, records the texture
 * formats in EngineGPUInfo, then hands over to the downloader with the notification extras.
 */
public class EngineGPUDetectActivity extends Activity
{
	private static final String TAG = "EngineGPUDetectActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This runs on the UI thread before the next activity starts, so the formats are already
		// set when the downloader reads EngineGPUInfo.
		String extensions = readGLExtensions();
		EngineGPUInfo.setTextureFormatsFromExtensions(extensions);
		Log.i(TAG, "Texture formats : " + EngineGPUInfo.textureFormatsToString(EngineGPUInfo.getTextureFormats()) + " (" + extensions + ")");

		Intent intent = new Intent(this, EngineDownloaderActivity.class);
		// This carries the launch intent's extras over, so notification data that reached this
		// launcher is not lost in the hand-off.
		EngineLocalNotifications.copyExtras(getIntent(), intent);
		startActivity(intent);
		// Finishing removes this activity from the back stack, so going back from the downloader
		// does not return here.
		finish();
	}

	private static String readGLExtensions()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// The call needs a version out-array, but its values are not used.
		egl.eglInitialize(display, new int[2]);

		EGLConfig[] configs = new EGLConfig[1];
		// An attribute list holding only EGL_NONE accepts any config, and the first match is
		// taken.
		egl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, configs, 1, new int[1]);
		EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
		// A 1x1 pbuffer gives the context a surface to be current on without needing a window.
		EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0], new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
		egl.eglMakeCurrent(display, surface, surface, context);

		// glGetString needs a current context, which is why the setup above exists; it returns a
		// space-separated list.
		String extensions = ((GL10) context.getGL()).glGetString(GL10.GL_EXTENSIONS);

		// The context is unbound before it is destroyed so that the surface and context can be
		// released.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);
		return extensions;
	}
}
