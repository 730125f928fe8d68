/*
 * Robolectric tests that drive EngineJNIActivity through EngineHost, from launch to a running
 * engine, and check how start-up, failed starts, lifecycle, exit, orientation and fullscreen reach
 * the engine. Most checks read the text the engine writes to EngineHost.output(). Each test builds
 * its own host, then feeds the activity surfaces, lifecycle steps, settings or focus changes, and
 * expects given output lines or activity state. The EGL test replaces the JVM-wide EGL instance
 * and restores it in finally, so later tests in the same run see the real one again.
 */
package com.belvavik.application;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import sun.misc.Unsafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
	/**
	 * The three system-UI flags the fullscreen test needs together; it is ANDed with the decor
	 * view's visibility so that other bits don't affect the check.
	 */
	private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

	@Test
	public void startsFromTheLauncherToARunningEngine() throws Exception {
		// Set before launch, because the assertion below expects exactly the PVRTC and ETC1 format
		// bits for these two extension names.
		System.setProperty("gl.extensions", "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc");
		final EngineHost host = EngineHost.launch(null);
		assertEquals(EngineGPUInfo.TEXTURE_FORMAT_PVRTC | EngineGPUInfo.TEXTURE_FORMAT_ETC1, EngineGPUInfo.getTextureFormats());
		// View id 1 is present right after launch; the splash check below waits for it to
		// disappear.
		assertNotNull(host.activity.findViewById(1));

		// An 800x480 surface must reach the engine as that size, and '-> true' marks a successful
		// init, unlike the '-> false' expected in the failed-init test.
		host.surface(800, 480);
		host.expect("width=800 height=480");
		assertTrue(EngineHost.output().contains("-> true"));
		final long shown = EngineHost.now();
		// Each poll advances the clock by 100 ms until view 1 is gone, so the elapsed time can
		// then be checked against SPLASH_DELAY_TIME, which proves the view did not vanish early.
		EngineHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				EngineHost.advance(100);
				return host.activity.findViewById(1) == null;
			}
		});
		assertTrue(EngineHost.now() - shown >= EngineJNIActivity.SPLASH_DELAY_TIME);
		// The engine's run line is expected only after the splash is gone.
		host.expect("engine: run handle=");
	}

	@Test
	public void anUnreadableObbEndsTheActivityBeforeTheEngine() {
		// The OBB path does not exist, so the started activity must already be finishing, with no
		// GL thread and no engine create line in the output.
		Intent intent = new Intent(EngineHost.app(), EngineJNIActivity.class).putExtra("KD_OBB_PATH", "/no/such.obb");
		EngineJNIActivity activity = EngineHost.start(EngineJNIActivity.class, intent).get();
		assertTrue(activity.isFinishing());
		assertNull(activity.getGLThread());
		assertFalse(EngineHost.output().contains("engine: create"));
	}

	@Test
	public void anEglWithoutContextsEndsTheGLThreadBeforeTheEngine() throws Exception {
		// The real EGL is kept so it can be restored in finally. The proxy forwards every call to
		// it except eglCreateContext, which returns EGL_NO_CONTEXT.
		EGL device = EGLContext.getEGL();
		deviceEgl((EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] { EGL10.class },
				(proxy, method, args) -> method.getName().equals("eglCreateContext") ? EGL10.EGL_NO_CONTEXT : method.invoke(device, args)));
		try {
			EngineHost host = EngineHost.launchEngine(new Intent(EngineHost.app(), EngineJNIActivity.class));
			AtomicReference<Throwable> died = new AtomicReference<>();
			// The handler must be in place before the surface arrives, because the surface is what
			// leads to the failing EGL setup; it captures the exception that ends the GL thread.
			host.activity.mGLThread.setUncaughtExceptionHandler((thread, e) -> died.set(e));
			host.surface(800, 480);
			EngineHost.waitUntil(() -> died.get() != null);
			// The thread's exception wraps the one that carries 'EGL setup failed', hence
			// getCause().
			assertEquals("EGL setup failed", died.get().getCause().getMessage());
			assertFalse(EngineHost.output().contains("engine: create"));
		} finally {
			deviceEgl(device);
		}
	}

	/** Makes this the device's EGL, which EGLContext keeps in a final field. */
	private static void deviceEgl(EGL egl) throws Exception {
		// Reflection's Field.set refuses to write a static final field, so the Unsafe singleton,
		// read from its private theUnsafe field, writes the static slot directly by base and
		// offset. The new value holds for the whole JVM until this is called again.
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Unsafe unsafe = (Unsafe) field.get(null);
		Field instance = EGLContext.class.getDeclaredField("EGL_INSTANCE");
		unsafe.putObject(unsafe.staticFieldBase(instance), unsafe.staticFieldOffset(instance), egl);
	}

	@Test
	public void afterAFailedInitEveryEngineCallIsANoOp() throws Exception {
		// Unlike the missing-file case, this OBB exists but is not a zip, so the engine is
		// started, init reports '-> false', and the engine is destroyed.
		File notAZip = File.createTempFile("data", ".obb");
		FileWriter writer = new FileWriter(notAZip);
		writer.write("not a zip");
		writer.close();
		EngineHost host = EngineHost.launchEngine(new Intent(EngineHost.app(), EngineJNIActivity.class).putExtra("KD_OBB_PATH", notAZip.getPath()));
		host.surface(800, 480);
		host.expect("-> false");
		host.expect("engine: destroy handle=");
		// Output is cleared so the final check sees only what the following lifecycle, touch and
		// pause calls produce, and none of them may reach the engine.
		EngineHost.clearOutput();
		host.controller.pause().resume();
		long time = SystemClock.uptimeMillis();
		host.activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.activity.mJNIRun.setPause(true);
		EngineHost.idle();
		assertFalse(EngineHost.output().contains("engine:"));
	}

	@Test
	public void lifeCycleSurfaceAndContextReachTheEngine() throws Exception {
		final EngineHost host = EngineHost.running();
		host.controller.pause();
		host.expect("pause=1");
		host.controller.resume();
		host.expect("pause=0");
		// Losing window focus must show as active=0.
		host.activity.onWindowFocusChanged(false);
		host.expect("active=0");
		// A configuration change, even an unchanged copy of the current one, must be forwarded as
		// onOrientationChanged.
		host.activity.onConfigurationChanged(new Configuration(host.activity.getResources().getConfiguration()));
		host.expect("onOrientationChanged handle=");

		// After takeSurface, a new 640x360 surface must reach the engine as its new size.
		EngineHost.takeSurface(host.activity.mGLView);
		host.surface(640, 360);
		host.expect("width=640 height=360");
		// onLostEGLContext runs on the GL thread through host.gl and must reach the engine as
		// invalidateGraphicsDeviceObjects.
		host.gl(new Callable<Void>() {
			@Override
			public Void call() {
				host.activity.getGLThread().onLostEGLContext();
				return null;
			}
		});
		host.expect("invalidateGraphicsDeviceObjects handle=");
	}

	@Test
	public void exitingStopsTheEngineBeforeTheProcessEnds() {
		EngineHost host = EngineHost.running();
		EngineJNIGLThread thread = host.activity.getGLThread();
		// destroy returns what the teardown threw instead of throwing it, so the outcome of the
		// user exit can be asserted.
		host.activity.onApplicationExitedByUsed();
		Throwable thrown = host.destroy();
		// The user exit ends in System.runFinalizersOnExit, which JDK 17 no longer has.
		assertTrue(String.valueOf(thrown), thrown instanceof NoSuchMethodError);
		String out = EngineHost.output();
		// The required order is the close message, then the engine's done, then its destroy, and
		// the GL thread must no longer be alive afterwards.
		assertTrue(out.indexOf("setCloseMessage handle=") < out.indexOf("engine: done handle="));
		assertTrue(out.indexOf("engine: done handle=") < out.indexOf("engine: destroy handle="));
		assertFalse(thread.isAlive());

		// Without the user-exit call, destroy ends in an exit with status 0, seen as the thrown
		// message 'exit 0', and the close message is still sent.
		EngineHost other = EngineHost.running();
		thrown = other.destroy();
		assertEquals("exit 0", thrown.getMessage());
		assertTrue(EngineHost.output().contains("setCloseMessage handle="));
	}

	@Test
	public void forceExitPausesAndStopsOnlyWhatRuns() {
		EngineHost host = EngineHost.running();
		final List<String> calls = new ArrayList<String>();
		// The delegate records only pause and stop; the other callbacks are required by the
		// interface and do nothing here.
		host.activity.registerActivityResultDelegate(new EngineJNIActivity.ActivityResultDelegate() {
			public void onResume() {
			}

			public void onPause() {
				calls.add("pause");
			}

			public void onActivityStart() {
			}

			public void onActivityStop() {
				calls.add("stop");
			}

			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				return false;
			}
		});
		// While the activity is resumed, onForceExit must call the delegate's onPause and then its
		// onActivityStop, in that order.
		host.activity.onForceExit();
		assertEquals("[pause, stop]", calls.toString());
		// Once the activity is already paused and stopped, a second onForceExit must call neither,
		// so nothing is recorded.
		host.controller.pause().stop();
		calls.clear();
		host.activity.onForceExit();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void orientationFollowsAutoRotate() {
		EngineHost host = EngineHost.running();
		EngineJNIActivity activity = host.activity;
		// Each row holds the auto-rotate setting, the requested orientation and the expected
		// result. With auto-rotate on (1), a fixed orientation becomes its sensor variant; with it
		// off (0), a sensor variant becomes fixed. For example, row one requests LANDSCAPE and
		// expects SENSOR_LANDSCAPE.
		int[][] cases = {
				{ 1, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE },
				{ 1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT },
				{ 0, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE },
				{ 0, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT } };
		ContentResolver resolver = activity.getContentResolver();
		for (int[] c : cases) {
			activity.setRequestedOrientation(c[1]);
			Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, c[0]);
			// notifyChange on the setting's URI fires the content observers, and idle runs the
			// queued work before the orientation is checked.
			resolver.notifyChange(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), null);
			EngineHost.idle();
			assertEquals(c[2], activity.getRequestedOrientation());
		}
	}

	@Test
	public void fullscreenAtStartOnFocusAndWhenTheBarsComeBack() {
		EngineHost host = EngineHost.running();
		View decor = host.activity.getWindow().getDecorView();
		// FLAG_FULLSCREEN must be set on the window from the start, before any focus change.
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Gaining focus must set all three immersive flags.
		host.activity.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
		// Clearing the flags and dispatching the change, as happens when the system bars come
		// back, must make the activity set them again.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility() & IMMERSIVE);
	}
}
