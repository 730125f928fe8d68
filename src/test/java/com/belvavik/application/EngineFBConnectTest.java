/*
 * Drives the Facebook bridge from the GL thread of a running engine and checks, through the lines
 * it prints, which callback reaches the engine for each call. Login and dialog calls start an
 * activity for result; answer() picks that request up, checks its action and feeds a result code
 * back, after which the matching engine line is awaited. Graph calls without a login fail at once
 * with an error text, and a graph call made in the same task as done() prints nothing.
 */
package com.belvavik.application;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineFBConnectTest {
	private static final String APP_ID = "0000000000000000";
	private EngineHost host;
	private EngineJNIFBConnect fb;

	/**
	 * Launching can leave earlier for-result starts queued on the shadow activity; draining them
	 * first lets answer() see only requests the bridge makes. The bridge is created on the GL
	 * thread, like every call on it here.
	 */
	private void start() throws Exception {
		host = EngineHost.running();
		while (shadowOf(host.activity).getNextStartedActivityForResult() != null) {
		}
		fb = host.gl(host.activity::createFBConnect);
	}

	private void call(final Callable<?> c) throws Exception {
		host.gl(c);
	}

	/**
	 * Returns whatever the GL-thread call threw, as rethrown by host.gl(). A call that returns
	 * normally fails the test, and that AssertionError is raised outside the try, so it is not
	 * caught and returned.
	 */
	private Throwable fails(Callable<?> c) {
		try {
			host.gl(c);
		} catch (Throwable t) {
			return t;
		}
		throw new AssertionError("no exception");
	}

	/**
	 * Blocks until an activity is started for result, checks that its action ends in the screen
	 * name, sends resultCode back with no data intent, then waits for the engine line. Example: a
	 * LOGIN answered with RESULT_CANCELED yields result=1 for that login's callback id.
	 */
	private void answer(String screen, int resultCode, String engineLine) {
		final ShadowActivity activity = shadowOf(host.activity);
		EngineHost.waitUntil(() -> activity.peekNextStartedActivityForResult() != null);
		Intent request = activity.getNextStartedActivityForResult().intent;
		assertEquals("com.facebook.standin." + screen, request.getAction());
		activity.receiveResult(request, resultCode, null);
		host.expect(engineLine);
	}

	/**
	 * Copies into an ArrayList so the list is growable, which Arrays.asList alone does not give.
	 */
	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	private static HashMap<String, String> params(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return params;
	}

	@Test
	public void facebookCallsReachTheEngineWithTheirCallbackIds() throws Exception {
		start();
		call(() -> { fb.init(3, APP_ID); return null; });
		call(() -> { fb.login(list("public_profile", "email"), 11); return null; });
		answer("LOGIN", Activity.RESULT_CANCELED, "engine: fb.onLogin handle=3 result=1 callbackId=11");
		assertFalse(host.gl(fb::isLoggedIn));
		assertNull(host.gl(fb::getAccessToken));
		call(() -> { fb.dialog(21, "apprequests", params("action_type", "askfor")); return null; });
		answer("GAME_REQUEST", Activity.RESULT_CANCELED, "engine: fb.onDialog handle=3 success=1 callbackId=21 text=fbconnect://cancel");
		call(() -> { fb.graph(31, "me", params("fields", "id"), "GET"); return null; });
		host.expect("engine: fb.onGraph handle=3 success=0 callbackId=31 text={\"error\":{\"message\":\"No access token for GET me\"}}");
		// logout, the graph call and done() run in one GL-thread task, so done() has run before
		// the GL thread takes any later work. The latch lets the test thread wait for that task,
		// and idling delivers anything queued on the main looper before the output is checked for
		// callback 34.
		CountDownLatch pending = new CountDownLatch(1);
		host.activity.runOnGLThread(() -> {
			try {
				fb.logout();
				fb.graph(34, "me", params("fields", "id"), "GET");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			fb.done();
			pending.countDown();
		});
		pending.await();
		EngineHost.idle();
		assertFalse(EngineHost.output().contains("callbackId=34"));
	}

	@Test
	public void facebookRulesAndErrors() throws Exception {
		start();
		// The app id "1" is rejected with a "doesn't match" message, while APP_ID is accepted for
		// the same handle.
		assertTrue(fails(() -> { fb.init(4, "1"); return null; }).getMessage().contains("doesn't match"));
		call(() -> { fb.init(4, APP_ID); return null; });
		call(() -> { fb.login(list("publish_actions", "manage_pages", "ads_management"), 12); return null; });
		// Granted publish permissions report result=2, where the cancelled login in the other test
		// gave result=1.
		answer("LOGIN", Activity.RESULT_OK, "engine: fb.onLogin handle=4 result=2 callbackId=12");
		// Mixing email with publish_actions, or create_event with email, throws FacebookException
		// instead of starting a screen.
		assertTrue(fails(() -> { fb.login(list("email", "publish_actions"), 13); return null; }) instanceof FacebookException);
		assertTrue(fails(() -> { fb.login(list("create_event", "email"), 14); return null; }) instanceof FacebookException);
		call(() -> { fb.dialog(22, "feed", params("link", "http://127.0.0.1/")); return null; });
		// An accepted share reports success=0 with text=null; a cancelled game request reports
		// success=1 with a cancel text.
		answer("SHARE", Activity.RESULT_OK, "engine: fb.onDialog handle=4 success=0 callbackId=22 text=null");
		assertTrue(fails(() -> { fb.dialog(23, "oauth", params("a", "b")); return null; }).getMessage().contains("Unknown dialog type"));
		// Both graph calls in one GL task get their own error line, each naming its method and
		// path, since no access token is held.
		call(() -> { fb.graph(32, "feed", params("message", "hi"), "POST"); fb.graph(33, "1_2", params("a", "b"), "DELETE"); return null; });
		host.expect("engine: fb.onGraph handle=4 success=0 callbackId=32 text={\"error\":{\"message\":\"No access token for POST feed\"}}");
		host.expect("engine: fb.onGraph handle=4 success=0 callbackId=33 text={\"error\":{\"message\":\"No access token for DELETE 1_2\"}}");
		// None of the rejected calls left an activity-for-result request behind.
		assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
	}
}
