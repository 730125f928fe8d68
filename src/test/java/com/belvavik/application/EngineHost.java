package com.belvavik.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the window system around the program under Robolectric: starts it from its
 * launcher as the system would, gives views their surfaces, keeps what the engine stand-in prints,
 * and makes calls on the GL thread the way the native engine makes them.
 */
public final class EngineHost {
	private static final StringBuffer OUTPUT = new StringBuffer();
	private static final long TIMEOUT_MILLIS = 20000;

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int offset, int length) {
				out.write(b, offset, length);
				OUTPUT.append(new String(b, offset, length, StandardCharsets.UTF_8));
			}
		}, true));
	}

	public final ActivityController<EngineJNIActivity> controller;
	public final EngineJNIActivity activity;

	private EngineHost(ActivityController<EngineJNIActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The device reports OpenGL ES 2.0, as a phone's GPU does. */
	public static void deviceWithGLES2() {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
	}

	/** The device's Play Store billing service, which binds by its BIND action, is this store. */
	public static void deviceWithPlayStore(IInAppBillingService.Stub store) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "Billing";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
	}

	/** Starts the activity the intent names, as the system does; returns it set up and resumed. */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The next activity the program started, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Launches from the launcher (detect, downloader, engine activity) and waits for the GL view. */
	public static EngineHost launch(Intent launcherExtras) {
		deviceWithGLES2();
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(app(), EngineGPUDetectActivity.class);
		if (launcherExtras != null) {
			launcher.putExtras(launcherExtras);
		}
		start(EngineGPUDetectActivity.class, launcher);
		start(EngineDownloaderActivity.class, nextStarted());
		return launchEngine(nextStarted());
	}

	/** Starts the engine activity with this intent and waits until its GL thread made the GL view. */
	public static EngineHost launchEngine(Intent intent) {
		clearOutput();
		deviceWithPlayStore(new StoreBillingService());
		final EngineHost host = new EngineHost(start(EngineJNIActivity.class, intent));
		host.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.activity.mGLView != null;
			}
		});
		return host;
	}

	/** The window system creates and sizes the GL view's surface. */
	public EngineHost surface(int width, int height) {
		giveSurface(activity.mGLView, width, height);
		return this;
	}

	public static void giveSurface(SurfaceView view, int width, int height) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/**
	 * The window system destroys the view's surface. The host's holder has no Surface object, which
	 * a view that asks its holder for one gets here.
	 */
	public static void takeSurface(final SurfaceView view) {
		final SurfaceHolder holder = view.getHolder();
		final Surface surface = new Surface();
		SurfaceHolder withSurface = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				return method.getName().equals("getSurface") ? surface : method.invoke(holder, args);
			}
		});
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceDestroyed(callback == view ? withSurface : holder);
		}
	}

	/** Launches, gives the GL view an 800x480 surface and waits, past the splash, for the engine loop. */
	public static EngineHost running() {
		return launch(null).surface(800, 480).awaitRun();
	}

	/** Moves the host's clock past the splash until the engine's loop has started. */
	public EngineHost awaitRun() {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				advance(100);
				return output().contains("engine: run handle=");
			}
		});
		return this;
	}

	/** Everything printed since the last engine activity was started. */
	public static String output() {
		return OUTPUT.toString();
	}

	/** Forgets what was printed so far, so later expectations only see new lines. */
	public static void clearOutput() {
		OUTPUT.setLength(0);
	}

	/** Waits, running the main looper, until the output holds the text. */
	public void expect(final String text) {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return output().contains(text);
			}
		});
	}

	/** Runs the main looper's due work until the condition holds; fails after a timeout. */
	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out; output so far:\n" + output());
				}
				idle();
				Thread.sleep(5);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the host's clock move on, running what falls due on the main looper. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Makes the call on the GL thread, as the engine does, and returns its result. */
	@SuppressWarnings("unchecked")
	public <T> T gl(final Callable<T> call) throws Exception {
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				try {
					result[0] = call.call();
				} catch (Throwable t) {
					result[1] = t;
				}
				done.countDown();
			}
		});
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return done.await(1, TimeUnit.MILLISECONDS);
			}
		});
		if (result[1] instanceof Exception) {
			throw (Exception) result[1];
		} else if (result[1] != null) {
			throw (Error) result[1];
		}
		return (T) result[0];
	}

	public interface Call {
		void run() throws Exception;
	}

	/** Makes the call on the GL thread, as the engine does, and waits for it. */
	public void call(final Call call) throws Exception {
		gl(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				call.run();
				return null;
			}
		});
	}

	/** Destroys the activity; the process exit it asks for is refused and reported as thrown. */
	public Throwable destroy() {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			controller.pause().stop().destroy();
			return null;
		} catch (Throwable t) {
			return t;
		} finally {
			System.setSecurityManager(previous);
		}
	}

	/** Draws the activity's window into a PNG under target/. */
	public static File screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	public static long now() {
		return SystemClock.elapsedRealtime();
	}
}
