/*
 * Tests which game report service the activity creates and how login results and lifecycle changes
 * reach the engine. create starts a running host, drops the activity starts recorded so far, and
 * makes the service on the GL thread with the given handle. answer waits for the next activity
 * started for a result, checks its action and feeds back a result code. With the Play Services
 * package installed the service is EngineGooglePlayGames; without the Play Games app id it is
 * EngineAmazonGameCircle, whose messages are read from the EngineGameCircle log tag.
 */
package com.belvavik.gamereportservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.belvavik.application.EngineHost;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineGameServicesTest {
	/**
	 * Action the sign-in request is expected to carry in this setup.
	 */
	private static final String SIGN_IN = "com.google.android.gms.standin.SIGN_IN";
	private EngineHost host;

	private EngineIGameReportService create(final long handle) throws Exception {
		host = EngineHost.running();
		// Drains the starts recorded during launch so answer sees only those the test causes.
		while (shadowOf(host.activity).getNextStartedActivityForResult() != null) {
		}
		return host.gl(() -> host.activity.createGameReportService(handle));
	}

	private void call(final Runnable r) throws Exception {
		host.gl(() -> { r.run(); return null; });
	}

	private void answer(String action, int resultCode) {
		final ShadowActivity activity = shadowOf(host.activity);
		EngineHost.waitUntil(() -> activity.peekNextStartedActivityForResult() != null);
		Intent request = activity.getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		activity.receiveResult(request, resultCode, null);
	}

	private static void waitFor(final String text, final int times, final Callable<String> source) {
		// Counts matches as the number of split pieces minus one. Quoting makes the text literal,
		// and the -1 limit keeps trailing empty pieces, so 'xAx' split on 'x' gives three pieces,
		// which counts as two matches.
		EngineHost.waitUntil(() -> source.call().split(java.util.regex.Pattern.quote(text), -1).length - 1 == times);
	}

	private static String log() {
		return ShadowLog.getLogsForTag("EngineGameCircle").toString();
	}

	@Test
	public void playGamesLoginGoesThroughResolutionToTheEngine() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(EngineHost.app().getPackageManager()).installPackage(gms);
		final EngineIGameReportService games = create(7);
		assertTrue(games instanceof EngineGooglePlayGames);

		call(games::login);
		// The OK result leads to another sign-in request, and cancelling that one is reported as
		// onLoginCancelled.
		answer(SIGN_IN, Activity.RESULT_OK);
		answer(SIGN_IN, Activity.RESULT_CANCELED);
		host.expect("engine: games.onLoginCancelled handle=7");
		// Each of these four codes must end in a login failure, so four onLoginFailed lines are
		// awaited.
		for (int code : new int[] { GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, GamesActivityResultCodes.RESULT_LICENSE_FAILED,
				GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED }) {
			call(games::login);
			answer(SIGN_IN, code);
		}
		waitFor("engine: games.onLoginFailed handle=7", 4, EngineHost::output);
		assertFalse(host.gl(games::isLoggedIn));
		call(() -> { games.sendAchievement("a", 5); games.sendAchievement("a", 0); games.sendAchievement("a", -1); games.showUi(EngineIGameReportService.SOCIAL_TAB_ACHIEVEMENTS); });

		// Restarting the activity while logged out must request sign-in again, and cancelling it
		// gives a second onLoginCancelled.
		host.controller.pause().stop().restart().resume();
		answer(SIGN_IN, Activity.RESULT_CANCELED);
		waitFor("engine: games.onLoginCancelled handle=7", 2, EngineHost::output);

		// Logout is reported as onLoggedIn with all fields null, and after that a restart must
		// request no sign-in.
		call(games::logout);
		host.expect("engine: games.onLoggedIn handle=7 playerId=null playerDisplayName=null loginToken=null");
		host.controller.pause().stop().restart().resume();
		EngineHost.idle();
		assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
	}

	@Test
	public void withoutPlayServicesLoginOffersTheStore() throws Exception {
		EngineIGameReportService games = create(8);
		call(games::login);
		EngineHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepting the dialog opens a VIEW intent; cancelling that intent must leave the toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		answer(Intent.ACTION_VIEW, Activity.RESULT_CANCELED);
		assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPlayGamesAppIdGameCircleRunsThroughItsClient() throws Exception {
		String app = EngineHost.app().getPackageName();
		shadowOf(EngineHost.app().getPackageManager()).getInternalMutablePackageInfo(app).applicationInfo.metaData.remove("com.google.android.gms.games.APP_ID");
		final EngineIGameReportService games = create(9);
		assertTrue(games instanceof EngineAmazonGameCircle);

		// An achievement sent before login is only logged.
		call(() -> games.sendAchievement("early", 1));
		waitFor("achievement early was tried to post already", 1, EngineGameServicesTest::log);
		assertFalse(host.gl(games::isLoggedIn));
		call(games::login);
		EngineHost.waitUntil(() -> host.gl(games::isLoggedIn));
		call(() -> { games.showUi(EngineIGameReportService.SOCIAL_TAB_ACHIEVEMENTS); games.showUi(EngineIGameReportService.SOCIAL_TAB_DEFAULT); games.sendAchievement("a1", 1); });
		// Each of the two showUi calls logs a failure here, while the achievement reaches the
		// client as updateProgress(a1).
		waitFor("GameCircle showUi failed", 2, EngineGameServicesTest::log);
		waitFor("GameCircle::updateProgress(a1)", 1, EngineGameServicesTest::log);

		// Pausing logs out at once, checked here off the GL thread; resuming must log in again.
		host.controller.pause();
		assertFalse(games.isLoggedIn());
		host.controller.resume();
		EngineHost.waitUntil(() -> host.gl(games::isLoggedIn));
	}
}
