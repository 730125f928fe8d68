/*
 * Robolectric tests for the expansion-file flow. The GPU detect activity starts
 * EngineDownloaderActivity, which reads assets/obb.manifest, chooses entries by the GPU's texture
 * formats and validates an existing OBB zip in an AsyncTask. If the OBB is valid, it starts the
 * engine with KD_OBB_PATH; if it is missing or corrupt, it turns to EngineDownloaderService. The
 * AsyncTask is held in tasks and run only when a test calls validate(), on its own thread, where
 * ValidationClock makes time pass. setUp clears static caches so a manifest or download state
 * cannot carry over between tests.
 */
package com.belvavik.application;

import static com.belvavik.application.EngineHost.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineDownloaderTest.ValidationClock.class)
public class EngineDownloaderTest {
	/**
	 * Size of the stored data.bin entry, 1 MiB; TEXT is the small readme entry.
	 */
	private static final int DATA = 1 << 20;
	private static final byte[] TEXT = "level data\n".getBytes();
	/**
	 * AsyncTask runnables are collected here instead of run, so each test chooses when validation
	 * happens.
	 */
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private ActivityController<EngineDownloaderActivity> launched;

	@Before
	public void setUp() {
		// Clears the cached assets and the DownloadsDB singleton left by an earlier test.
		ReflectionHelpers.setStaticField(EngineDownloaderActivity.class, "mAssets", null);
		ReflectionHelpers.setStaticField(DownloadsDB.class, "sInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Marks the downloader service unbindable; serve() calls onServiceConnected on the
		// recorded connections itself.
		shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), EngineDownloaderService.class));
	}

	@Test
	public void obbForTheGpuValidatesWithProgressAndLaunchesTheEngine() throws Exception {
		// This GPU supports ATC and ETC1, and the ATC entry is chosen. Its listed size is the
		// file's real length, while the ETC1 entry's bogus size is never checked; tabs and double
		// spaces are accepted as separators.
		System.setProperty("gl.extensions", "GL_AMD_compressed_ATC_texture GL_OES_compressed_ETC1_RGB8_texture");
		File obb = obb("main.2.atc.obb", false);
		manifest("main.2.etc1.obb 999 etc1\nmain.2.atc.obb\t" + obb.length() + "  atc\n");
		EngineDownloaderActivity d = downloader();
		assertEquals(d.getString(R.string.text_verifying_download), text(d));
		validate();
		ProgressBar bar = ReflectionHelpers.getField(d, "mProgressBar");
		// The bar counts uncompressed bytes shifted right by 8: (1048576 + 11) >> 8 = 4096. It
		// ends full.
		assertEquals((DATA + TEXT.length) >> 8, bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());
		Intent engine = EngineHost.nextStarted();
		assertEquals(obb.getAbsolutePath(), engine.getStringExtra("KD_OBB_PATH"));
		// The engine opens the validated file as its zip, with an empty prefix.
		EngineHost.launchEngine(engine).surface(800, 480).expect("engine: create zip=" + obb + " prefix= ");

		// A second launch goes straight to the engine without a queued validation task being run.
		EngineHost.start(EngineDownloaderActivity.class, new Intent(app(), EngineDownloaderActivity.class));
		assertEquals(obb.getAbsolutePath(), EngineHost.nextStarted().getStringExtra("KD_OBB_PATH"));
	}

	@Test
	public void leavingDuringValidationValidatesAgainAtTheNextStart() throws Exception {
		File obb = obb("main.5.obb", false);
		manifest("main.5.obb " + obb.length());
		EngineDownloaderActivity d = downloader();
		// Going back during validation finishes the activity. The validation that then runs starts
		// nothing, and the next launch validates again.
		d.onBackPressed();
		assertTrue(d.isFinishing());
		launched.pause().stop().destroy();
		validate();
		assertNull(EngineHost.nextStarted());
		downloader();
		validate();
		assertEquals(obb.getAbsolutePath(), EngineHost.nextStarted().getStringExtra("KD_OBB_PATH"));
	}

	@Test
	public void corruptObbIsDeletedAndDownloadedAgainUntilTheLicenceRefuses() throws Exception {
		// A corrupt OBB is deleted and the redownloading text shown, but nothing is started at
		// once.
		File obb = obb("main.3.obb", true);
		manifest("main.3.obb " + obb.length());
		EngineDownloaderActivity d = downloader();
		validate();
		assertFalse(obb.exists());
		assertEquals(d.getString(R.string.text_verification_failed_redownloading), text(d));
		assertNull(EngineHost.nextStarted());
		assertNull(shadowOf(app()).getNextStartedService());
		// The service is only started after time passes. Its download then fails, and the
		// failed-fetching dialog is shown.
		EngineHost.advance(3000);
		serve();
		fatal(d);
	}

	@Test
	public void missingObbAsksTheServiceAndStatesDriveTheDialogs() throws Exception {
		manifest("main.4.obb 1000\n");
		EngineDownloaderActivity d = downloader();
		// No validation task is queued when the OBB file is missing.
		assertTrue(tasks.isEmpty());
		AlertDialog back = back(d);
		assertEquals(d.getString(R.string.text_close), shadowOf(back).getMessage());
		assertEquals(d.getString(R.string.text_button_yes), back.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(d.getString(R.string.text_button_no), back.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals(d.getString(R.string.text_button_cancel), back.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Cancel closes the back dialog and keeps the activity.
		back.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		EngineHost.idle();
		assertFalse(back.isShowing() || d.isFinishing());
		serve();
		AlertDialog fatal = fatal(d);

		// State 8 brings up the cellular-pause dialog, hiding the fatal dialog and the dashboard;
		// state 4 closes it and shows the dashboard again.
		d.onDownloadStateChanged(8);
		AlertDialog cell = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.text_paused_cellular), shadowOf(cell).getMessage());
		assertTrue(cell.isShowing() && !fatal.isShowing());
		View dashboard = ReflectionHelpers.getField(d, "mAbsoluteLayout");
		assertEquals(View.GONE, dashboard.getVisibility());
		d.onDownloadStateChanged(4);
		assertFalse(cell.isShowing());
		assertEquals(View.VISIBLE, dashboard.getVisibility());

		// The receiver starts the downloader service.
		new EngineDownloaderReceiver().onReceive(app(), new Intent());
		assertEquals(EngineDownloaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// Yes in the back dialog finishes the activity.
		back(d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EngineHost.idle();
		assertTrue(d.isFinishing());
	}

	@Test
	public void manifestEntriesAreChosenByTheGpuFormats() throws Exception {
		// Each line holds a file, a size and an optional format.
		String all = "a.obb 1 pvrtc\nb.obb 2 dxt\nc.obb 3  atc\nd.obb 4\tetc1\ne.obb 5 atc\nf.obb 6\n";
		EngineGPUInfo.setTextureFormatsFromExtensions("GL_OES_rgb8_rgba8 GL_OES_compressed_ETC1_RGB8_texture GL_AMD_compressed_ATC_texture");
		// With ATC and ETC1, every atc entry is chosen and nothing else. With ETC1 only, just the
		// etc1 entry is chosen.
		assertEquals("[c.obb 3 atc, e.obb 5 atc]", chosen(all));
		EngineGPUInfo.setTextureFormatsFromExtensions("GL_OES_compressed_ETC1_RGB8_texture");
		assertEquals("[d.obb 4 etc1]", chosen(all));
		EngineGPUInfo.setTextureFormatsFromExtensions("GL_EXT_texture_compression_s3tc");
		// With neither supported, the first etc1 entry is chosen, and only that one.
		assertEquals("[d.obb 4 etc1]", chosen("f.obb 6\nd.obb 4 etc1\ng.obb 7 etc1\n"));
		// An unknown format is read as none and the entry is still returned; empty input gives
		// none.
		assertEquals("[x 1 none]", chosen("x 1 bc7\n"));
		assertEquals("[]", chosen(""));
		try {
			// A line without a size throws ArrayIndexOutOfBoundsException.
			chosen("f.obb\n");
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	/**
	 * Formats each descriptor as file, size and format name, in manifest order.
	 */
	private static String chosen(String manifest) throws Exception {
		List<String> r = new ArrayList<String>();
		for (EngineDownloaderActivity.AssetDescriptor a : EngineDownloaderActivity.readAssetDescriptors(new StringReader(manifest)))
			r.add(a.file + " " + a.size + " " + EngineGPUInfo.textureFormatToString(a.textureFormat));
		return r.toString();
	}

	/**
	 * Writes a zip into the expansion-file directory. It holds a deflated readme and a STORED
	 * data.bin of 16 copies of a 64 KiB block. A STORED entry needs its size and CRC set before
	 * writing, so the CRC is computed first over the same 16 blocks.
	 */
	private static File obb(String name, boolean corrupt) throws Exception {
		File f = new File(Helpers.getSaveFilePath(app()), name);
		f.getParentFile().mkdirs();
		byte[] b = new byte[1 << 16];
		CRC32 crc = new CRC32();
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (i * 7);
		ZipEntry e = new ZipEntry("data.bin");
		for (int i = 0; i < DATA / b.length; i++)
			crc.update(b);
		e.setMethod(ZipEntry.STORED);
		e.setSize(DATA);
		e.setCrc(crc.getValue());
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		z.putNextEntry(new ZipEntry("readme.txt"));
		z.write(TEXT);
		z.putNextEntry(e);
		for (int i = 0; i < DATA / b.length; i++)
			z.write(b);
		z.close();
		// Writes the byte 1 at the file's midpoint, which lies inside data.bin, so validation is
		// expected to fail.
		if (corrupt) {
			RandomAccessFile r = new RandomAccessFile(f, "rw");
			r.seek(f.length() / 2);
			r.write(1);
			r.close();
		}
		return f;
	}

	/**
	 * Packs the text as assets/obb.manifest into a temporary apk and adds it to the app's assets
	 * through the reflective addAssetPath, so the downloader reads it as an asset.
	 */
	private static void manifest(String text) throws Exception {
		File apk = File.createTempFile("obb", ".apk", app().getCacheDir());
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk));
		z.putNextEntry(new ZipEntry("assets/obb.manifest"));
		z.write(text.getBytes());
		z.close();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(app().getAssets(), apk.getPath());
	}

	/**
	 * The GPU detect activity starts the downloader, and the intent it started is launched here;
	 * the controller is kept for pausing and destroying.
	 */
	private EngineDownloaderActivity downloader() {
		EngineHost.deviceWithGLES2();
		EngineHost.start(EngineGPUDetectActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app(), EngineGPUDetectActivity.class));
		launched = EngineHost.start(EngineDownloaderActivity.class, EngineHost.nextStarted());
		return launched.get();
	}

	/**
	 * Runs the oldest queued task on a new thread known to ValidationClock, waits for it, then
	 * idles so posted progress and results are delivered. A task must be queued first, or
	 * remove(0) throws.
	 */
	private void validate() throws Exception {
		ValidationClock.validator = new Thread(tasks.remove(0));
		ValidationClock.validator.start();
		ValidationClock.validator.join();
		EngineHost.idle();
	}

	private static String text(EngineDownloaderActivity d) {
		return ((TextView) ReflectionHelpers.getField(d, "mProgressText")).getText().toString();
	}

	/**
	 * The next started service must be the downloader service. It is built and started, and each
	 * bound connection is given its binder.
	 */
	private static void serve() {
		Intent i = shadowOf(app()).getNextStartedService();
		assertEquals(EngineDownloaderService.class.getName(), i.getComponent().getClassName());
		EngineDownloaderService s = Robolectric.buildService(EngineDownloaderService.class, i).create().startCommand(0, 1).get();
		for (ServiceConnection c : shadowOf(app()).getBoundServiceConnections())
			c.onServiceConnected(i.getComponent(), s.onBind(i));
	}

	/**
	 * Waits for the dialog that reports a failed URL fetch and returns it, showing.
	 */
	private static AlertDialog fatal(final EngineDownloaderActivity d) {
		final String text = d.getString(com.google.android.vending.expansion.downloader.R.string.dl_state_failed_fetching_url);
		EngineHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(fatal.isShowing());
		return fatal;
	}

	/**
	 * Sends a full back press, down then up, and returns the dialog it opens.
	 */
	private static AlertDialog back(EngineDownloaderActivity d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(a.isShowing());
		return a;
	}

	/**
	 * On the validation thread, each clock read first calls sleep(1), which moves the paused clock
	 * forward 1 ms, so time passes during validation. Other threads read the clock unchanged.
	 */
	@Implements(SystemClock.class)
	public static class ValidationClock extends ShadowPausedSystemClock {
		/**
		 * Set by validate() before the thread starts, so the first read is already slowed.
		 */
		static Thread validator;

		@Implementation
		protected static long uptimeMillis() {
			if (Thread.currentThread() == validator)
				sleep(1);
			return ShadowPausedSystemClock.uptimeMillis();
		}
	}
}
