/*
 * Checks that KDNativeActivity passes the right launch arguments to the engine and forwards its
 * lifecycle, memory and result callbacks to it, by reading the engine's text output through
 * EngineHost. Each case starts the activity through start(), which clears earlier output first. It
 * then compares what lines() or argumentsOn() pull out of that output. Teardown runs inside
 * refusingExit, so an exit call during destruction surfaces as a thrown exception instead of
 * ending the JVM.
 */
package com.g5e;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Build;

import com.belvavik.application.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class KDNativeActivityTest {
	@Test
	public void passes2xOnALargeScreenUnlessTheBoardIsLowEnd() {
		String pkg = EngineHost.app().getPackageName();
		// Only the arguments differ between these cases: board "msm" drops -2x, as does board
		// "unknown" with device "hero", while device "msm" with an unlisted board keeps it.
		assertEquals("[" + pkg + ", -2x]", argumentsOn("unlisted", "msm"));
		assertEquals("[" + pkg + "]", argumentsOn("msm", "unlisted"));
		assertEquals("[" + pkg + "]", argumentsOn("unknown", "hero"));
	}

	@Test
	public void forwardsItsLifeCycleAndResults() {
		ActivityController<KDNativeActivity> controller = start();
		controller.pause().resume();
		controller.get().onLowMemory();
		// A trim level of TRIM_MEMORY_RUNNING_LOW reaches the engine as a second main.onLowMemory
		// line.
		controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		shadowOf(controller.get()).callOnActivityResult(3, Activity.RESULT_CANCELED, null);
		// Destruction must throw something, and stop adds no line of its own to the expected log.
		assertNotNull(refusingExit(() -> controller.pause().stop().destroy()));
		assertEquals("xpromo.start|main.onCreate|main.onResume|main.onPause|main.onResume|main.onLowMemory|main.onLowMemory"
				+ "|xpromo.onActivityResult requestCode=3 resultCode=0 data=null|main.onPause|main.onDestroy|xpromo.stop", lines());
	}

	@Test
	public void finishingDestroysRightAfterPause() {
		ActivityController<KDNativeActivity> controller = start();
		controller.get().finish();
		assertNotNull(refusingExit(() -> {
			controller.pause();
			// The expected log has main.onDestroy straight after main.onPause, with no second
			// resume in between.
			EngineHost.idle();
		}));
		assertEquals("xpromo.start|main.onCreate|main.onResume|main.onPause|main.onDestroy|xpromo.stop", lines());
	}

	private static ActivityController<KDNativeActivity> start() {
		EngineHost.clearOutput();
		Intent intent = new Intent().setClassName(EngineHost.app(), "com.g5e.KDNativeActivity");
		// Fails early if the manifest does not declare the activity, before any engine output is
		// produced.
		assertNotNull(EngineHost.app().getPackageManager().resolveActivity(intent, 0));
		return EngineHost.start(KDNativeActivity.class, intent);
	}

	private static String argumentsOn(String board, String device) {
		ReflectionHelpers.setStaticField(Build.class, "BOARD", board);
		ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
		start();
		String out = EngineHost.output();
		// The offset 10 is the length of "arguments=", so a line ending "arguments=[pkg, -2x]"
		// yields "[pkg, -2x]".
		return out.substring(out.indexOf("arguments=") + 10, out.indexOf('\n', out.indexOf("arguments=")));
	}

	private static String lines() {
		StringBuilder lines = new StringBuilder();
		for (String line : EngineHost.output().split("\n")) {
			if (line.startsWith("engine: ")) {
				// Drops the 8-character "engine: " prefix and any trailing arguments, so "engine:
				// main.onCreate arguments=[pkg]" becomes "main.onCreate", and joins the entries
				// with "|".
				lines.append(lines.length() == 0 ? "" : "|").append(line.substring(8).replaceAll(" arguments=.*", ""));
			}
		}
		return lines.toString();
	}

	private static Throwable refusingExit(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, so only exit calls are refused while the action
			// runs.
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			action.run();
			return null;
		} catch (Throwable t) {
			return t;
		} finally {
			// The previous manager is restored whether the action completed or threw.
			System.setSecurityManager(previous);
		}
	}
}
