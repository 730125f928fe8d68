/*
 * Robolectric tests of EngineJNIVideo. A clip is opened on the GL thread, shown in a SurfaceView
 * layout that is added to the main layout, played through ShadowMediaPlayer, and driven by
 * update/render calls and the simulated clock. The clip helper finds the bytes of intro.mp4 inside
 * the container (the APK or an OBB) and registers the shadow media info under that offset, so a
 * player gets its media info only if the video opens the file at that offset. The tests expect
 * playback to start only once the video surface is fitted and the window has focus, and every
 * created player is recorded in order.
 */
package com.belvavik.application;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineVideoTest {
	/**
	 * Packaged resources file; intro.mp4 is found inside it by a byte search.
	 */
	private static final File APK = new File("target/resources.ap_");
	/**
	 * Source bytes of the clip, used as the search pattern and to build the test OBB.
	 */
	private static final File CLIP = new File("src/main/assets/intro.mp4");
	/**
	 * Every MediaPlayer the shadow creates, in order; the last one is the current player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private EngineJNIActivity activity;

	@After
	public void end() {
		if (activity != null && activity.mGLThread != null) {
			activity.mGLThread.setExisting();
		}
	}

	@Test
	public void playsIntroFromApk() throws Exception {
		EngineHost host = start(null);
		EngineJNIVideo video = open(host, APK);
		fit(video);
		host.controller.windowFocusChanged(true);
		assertTrue(frames(host, video));
		// The volume 0.5 passed to init must reach the player as its left volume.
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);
		View view = view(video);
		// render(10, 10, 200, 200), called in frames, must place the surface view at that position
		// and size.
		assertEquals(Arrays.asList(10, 10, 200, 200), Arrays.asList(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()));
		// The duration 2.0 s comes from the 2000 ms media info, and 160x90 comes from the size
		// change that clip posts.
		assertEquals("2.0 160x90 true", host.gl(() -> video.getDuration() + " " + video.getNaturalWidth() + "x" + video.getNaturalHeight() + " " + video.isDurationAvailable()));
		// One second into the 2 s clip, the position is 1.0 and the clip is not finished; one more
		// second finishes it.
		EngineHost.advance(1000);
		assertEquals(1.0, host.gl(video::getCurrentPosition), 0);
		assertFalse(host.gl(video::isFinished));
		EngineHost.advance(1000);
		assertTrue(host.gl(video::isFinished));
		View layout = video.getVideoLayout();
		// done must remove the layout from the main layout and the video from the activity's list.
		host.gl(() -> {
			video.done();
			return null;
		});
		assertEquals(-1, host.activity.getMainLayout().indexOfChild(layout));
		assertTrue(host.activity.mVideos.isEmpty());
	}

	@Test
	public void startsOnFittedSurfaceWithFocusAndKeepsPosition() throws Exception {
		EngineHost host = start(null);
		EngineJNIVideo video = open(host, APK);
		// Focus without a fitted surface does not start playback, and neither does a fitted
		// surface without focus.
		host.controller.windowFocusChanged(true);
		assertFalse(frames(host, video));
		host.controller.windowFocusChanged(false);
		fit(video);
		assertFalse(frames(host, video));
		host.controller.windowFocusChanged(true);
		assertTrue(frames(host, video));
		// Losing focus at 500 ms stops the position there, so 300 ms more without focus still
		// reads 0.5.
		EngineHost.advance(500);
		host.controller.windowFocusChanged(false);
		EngineHost.advance(300);
		assertEquals(0.5, host.gl(video::getCurrentPosition), 0);
		host.controller.windowFocusChanged(true);
		assertTrue(frames(host, video));
		EngineHost.advance(300);
		// The pause/resume cycle creates a second player. That player must continue at 0.8 (500 ms
		// plus 300 ms of playback), and 1200 ms more brings it to 2.0 and finishes the clip.
		host.controller.pause().resume();
		assertTrue(frames(host, video));
		assertEquals(2, players.size());
		assertEquals(0.8, host.gl(video::getCurrentPosition), 0);
		EngineHost.advance(1200);
		assertTrue(host.gl(video::isFinished));
	}

	@Test
	public void playsIntroFromObb() throws Exception {
		// intro.mp4 is written as a STORED entry so its bytes appear unchanged in the OBB and clip
		// can find them. ZipOutputStream needs the size and CRC of a STORED entry before
		// putNextEntry.
		byte[] clip = Files.readAllBytes(CLIP.toPath());
		File obb = new File(EngineHost.app().getFilesDir(), "main.1.obb");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		ZipEntry entry = new ZipEntry("intro.mp4");
		CRC32 crc = new CRC32();
		crc.update(clip);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(clip.length);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(clip);
		zip.close();
		EngineHost.deviceWithGLES2();
		EngineHost host = start(new Intent(EngineHost.app(), EngineJNIActivity.class).putExtra("KD_OBB_PATH", obb.getPath()));
		// The engine must be created with this OBB as its zip and an empty prefix.
		assertTrue(EngineHost.output().contains("create zip=" + obb.getPath() + " prefix= "));
		EngineJNIVideo video = open(host, obb);
		fit(video);
		host.controller.windowFocusChanged(true);
		assertTrue(frames(host, video));
		EngineHost.advance(2000);
		assertTrue(host.gl(video::isFinished));
	}

	@Test
	public void missingFileFailsOnGLThread() throws Exception {
		EngineHost host = start(null);
		AtomicReference<Throwable> died = new AtomicReference<>();
		host.activity.mGLThread.setUncaughtExceptionHandler((t, e) -> died.set(e));
		// init of a file that is not in the container throws on the GL thread; the handler records
		// it, and the innermost cause carries the message.
		EngineJNIVideo video = host.gl(() -> {
			EngineJNIVideo v = host.activity.createVideo();
			v.init("missing.mp4", 1);
			return v;
		});
		EngineHost.waitUntil(() -> died.get() != null);
		Throwable cause = died.get();
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		assertEquals("Can't open video file 'missing.mp4', make sure file exists and uncompressed.", cause.getMessage());
		// The engine's run still ends, and the video never gets a layout.
		host.expect("engine: run end handle=");
		assertNull(video.getVideoLayout());
	}

	@Test
	public void javaEngineDrawsAndPlaysIntro() throws Exception {
		EngineHost.deviceWithGLES2();
		EngineHost.clearOutput();
		// The activity is built step by step so that mJNIRun can be replaced with the Java engine
		// after create and before start.
		ActivityController<EngineJNIActivity> controller = Robolectric.buildActivity(EngineJNIActivity.class, new Intent(EngineHost.app(), EngineJNIActivity.class)).create();
		activity = controller.get();
		activity.mJNIRun = new EngineJavaFromInterface();
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		// The clip is registered before the surface arrives. The loop then advances time until the
		// engine has made a video that has a layout.
		clip(APK);
		EngineHost.waitUntil(() -> activity.mGLView != null);
		EngineHost.giveSurface(activity.mGLView, 800, 480);
		EngineHost.waitUntil(() -> {
			EngineHost.advance(100);
			return !activity.mVideos.isEmpty() && activity.mVideos.get(0).getVideoLayout() != null;
		});
		EngineJNIVideo video = activity.mVideos.get(0);
		// The EGL config the view chose must report renderable type 1, 8-bit red and blue, and
		// zero alpha.
		EGLConfig config = ReflectionHelpers.getField(activity.mGLView, "mEGLConfig");
		int[] value = new int[1];
		List<Integer> attribs = new ArrayList<>();
		for (int attrib : new int[] { EGL10.EGL_RENDERABLE_TYPE, EGL10.EGL_RED_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE }) {
			((EGL10) javax.microedition.khronos.egl.EGLContext.getEGL()).eglGetConfigAttrib(null, config, attrib, value);
			attribs.add(value[0]);
		}
		assertEquals(Arrays.asList(1, 8, 8, 0), attribs);
		AtomicInteger draws = new AtomicInteger();
		// Under the sGLThreadManager lock, the GL object of the view's EGL context is replaced
		// with a proxy. The proxy counts glDrawArrays(GL_TRIANGLE_STRIP, 0, 4) calls and forwards
		// every call to the real GL.
		synchronized (EngineJNIGLThread.sGLThreadManager) {
			Object context = ReflectionHelpers.getField(activity.mGLView, "mEGLContext"), gl = activity.mGLView.getGl();
			ReflectionHelpers.setField(context, "mGL", Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> {
				if (m.getName().equals("glDrawArrays") && Arrays.asList(args).equals(Arrays.asList(GL10.GL_TRIANGLE_STRIP, 0, 4))) {
					draws.incrementAndGet();
				}
				return m.invoke(gl, args);
			}));
		}
		EngineHost.giveSurface(view(video), 800, 480);
		EngineHost.waitUntil(video::isSizeAvailable);
		fit(video);
		EngineHost.waitUntil(() -> players.get(0).isPlaying());
		int drawn = draws.get();
		// More than ten new strip draws after the player starts show that frames are drawn while
		// the player runs.
		EngineHost.waitUntil(() -> draws.get() > drawn + 10);
		assertTrue(players.get(0).isPlaying());
		EngineHost.advance(2000);
		assertTrue(video.isFinished());
	}

	private EngineHost start(Intent intent) {
		EngineHost host = (intent == null ? EngineHost.launch(null) : EngineHost.launchEngine(intent)).surface(800, 480).awaitRun();
		activity = host.activity;
		return host;
	}

	/**
	 * Slides one byte at a time to the first offset where the clip occurs in the container; the
	 * container must hold the clip's bytes unchanged. Descriptors are then named 'clip at
	 * <start>', so only a player opened at that exact offset finds the 2000 ms media info.
	 */
	private void clip(File container) throws Exception {
		byte[] clip = Files.readAllBytes(CLIP.toPath()), file = Files.readAllBytes(container.toPath());
		int offset = 0;
		while (!Arrays.equals(file, offset, offset + clip.length, clip, 0, clip.length)) {
			offset++;
		}
		DataSource.setFileDescriptorTransform((fd, start) -> "clip at " + start);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip at " + offset), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Each new player is recorded and gets a posted 160x90 video size change. The listener is
		// read by reflection because MediaPlayer has no getter for it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			shadow.postEvent((mp, s) -> ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp, "mOnVideoSizeChangedListener").onVideoSizeChanged(mp, 160, 90));
		});
	}

	/**
	 * Registers the clip, then on the GL thread creates the video and inits it with volume 0.5. It
	 * waits for the layout, which must be the main layout's first child, gives the layout's
	 * SurfaceView a surface, and waits until the video knows its size.
	 */
	private EngineJNIVideo open(EngineHost host, File container) throws Exception {
		clip(container);
		EngineJNIVideo video = host.gl(() -> {
			EngineJNIVideo v = host.activity.createVideo();
			v.init("intro.mp4", 0.5f);
			return v;
		});
		EngineHost.waitUntil(() -> video.getVideoLayout() != null);
		assertSame(video.getVideoLayout(), host.activity.getMainLayout().getChildAt(0));
		EngineHost.giveSurface(view(video), 800, 480);
		EngineHost.waitUntil(() -> host.gl(video::isSizeAvailable));
		return video;
	}

	private static SurfaceView view(EngineJNIVideo video) {
		return (SurfaceView) video.getVideoLayout().getChildAt(0);
	}

	/**
	 * Reports a 160x90 surface change on the video's holder, which matches the clip's size; the
	 * tests expect playback to wait for this.
	 */
	private static void fit(EngineJNIVideo video) {
		shadowOf(view(video)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 160, 90);
	}

	/**
	 * Runs three update/render rounds on the GL thread and idles the main looper after each so
	 * posted work runs, then reports whether the newest player is playing.
	 */
	private boolean frames(EngineHost host, EngineJNIVideo video) throws Exception {
		for (int i = 0; i < 3; i++) {
			host.gl(() -> {
				video.update();
				video.render(10, 10, 200, 200);
				return null;
			});
			EngineHost.idle();
		}
		return players.get(players.size() - 1).isPlaying();
	}
}
