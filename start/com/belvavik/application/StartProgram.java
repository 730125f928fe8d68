package com.belvavik.application;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric as a device would: the launcher, each activity it starts,
 * the GL view's surface, one touch, a pause and a resume. Prints what the engine stand-in is told
 * and saves a screenshot of each screen under target/.
 * Run: mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
	@Test
	public void start() throws Exception {
		EngineHost.deviceWithGLES2();
		say("launcher EngineGPUDetectActivity");
		EngineGPUDetectActivity detect = EngineHost.start(EngineGPUDetectActivity.class, null).get();
		say("texture formats: " + EngineGPUInfo.textureFormatsToString(EngineGPUInfo.getTextureFormats()) + ", screenshot " + EngineHost.screenshot(detect, "start-1-detect"));

		EngineDownloaderActivity downloader = EngineHost.start(EngineDownloaderActivity.class, EngineHost.nextStarted()).get();
		say("EngineDownloaderActivity (no obb.manifest: straight on), screenshot " + EngineHost.screenshot(downloader, "start-2-downloader"));

		EngineHost host = EngineHost.launchEngine(EngineHost.nextStarted());
		say("EngineJNIActivity with its splash, screenshot " + EngineHost.screenshot(host.activity, "start-3-splash"));

		say("window system: GL view surface created, 800x480");
		host.surface(800, 480);
		host.expect("engine: resize");
		long splashShown = EngineHost.now();
		while (host.activity.findViewById(1) != null) {
			EngineHost.advance(100);
			Thread.sleep(20);
		}
		say("splash removed after " + (EngineHost.now() - splashShown) + " ms of the host's clock, screenshot " + EngineHost.screenshot(host.activity, "start-4-engine"));
		host.expect("engine: run handle=");

		long time = SystemClock.uptimeMillis();
		host.activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 240, 0));
		host.expect("engine: queueMotionEvent");

		say("pause");
		host.controller.pause();
		host.expect("pause=1");
		say("resume");
		host.controller.resume();
		host.expect("pause=0");
		Thread.sleep(200);
		say("done; the GL thread is a daemon and ends with the JVM");
	}

	private static void say(String text) {
		System.out.println("start: " + text);
	}
}
