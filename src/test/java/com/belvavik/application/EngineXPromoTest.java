/*
 * Checks that the xpromo context follows the engine: it starts with it, receives the activity's
 * results, and stops when a user exit destroys the activity.
 */
package com.belvavik.application;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineXPromoTest {
	@Test
	public void theXPromoContextStartsGetsResultsAndStopsWithTheEngine() throws Exception {
		final EngineHost host = EngineHost.running();
		assertTrue(EngineHost.output().contains("engine: xpromo.start"));
		assertNull(host.gl(() -> {
			host.activity.checkXPromo();
			return null;
		}));
		// Request code 5 and RESULT_OK, which is -1, must reach the engine unchanged.
		shadowOf(host.activity).callOnActivityResult(5, Activity.RESULT_OK, new Intent("xpromo.DONE"));
		host.expect("engine: xpromo.onActivityResult requestCode=5 resultCode=-1 data=Intent { act=xpromo.DONE }");
		host.activity.onApplicationExitedByUsed();
		assertNotNull(host.destroy());
		host.expect("engine: xpromo.stop");
	}
}
