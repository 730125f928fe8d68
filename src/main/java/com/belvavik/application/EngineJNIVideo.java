/*
 * Plays a video file from the APK assets or an OBB expansion zip in a SurfaceView that native code
 * drives. init queues initUiThread as a GL-config callback, and initUiThread builds the view and
 * layout. A MediaPlayer is created only once a surface exists and the object is not paused, and it
 * is then prepared asynchronously. Native code calls update and render; render moves the view to
 * the requested rectangle on the UI thread, and checkStatesLocked starts playback only when all
 * readiness conditions hold at once. When the surface is lost or onPause runs, the player is
 * released and its position saved in mSeekToWhenPrepared, so the next player seeks back to it.
 */
package com.belvavik.application;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.belvavik.annotation.UsedByNativeCode;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

@UsedByNativeCode
class EngineJNIVideo implements SurfaceHolder.Callback {

	private static final String TAG = "EngineJNIVideo";
	private boolean mInitDone;
	private boolean mSeekComplete;
	private boolean mFinished;
	/**
	 * Position in milliseconds to seek to after the next prepare. A value of 0 means start from
	 * the beginning, and in that case onPrepared marks the seek complete at once.
	 */
	private int mSeekToWhenPrepared;
	private int mDuration;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mVideoSizeAvailable;
	/**
	 * Stays at -1 until setVideoRect first runs. render treats -1 as a changed rectangle, and
	 * checkStatesLocked will not start playback while it is -1.
	 */
	private int mVideoDisplayWidth = -1;
	private int mVideoDisplayHeight = -1;
	/**
	 * Set by update and required by checkStatesLocked before starting.
	 */
	private boolean mTryStart;
	/**
	 * Cleared on focus loss, surface destruction and resume, so a later render calls
	 * checkStatesLocked again and restarts the player.
	 */
	private boolean mStarted;
	private boolean mPaused;
	private boolean mHasFocus;
	private boolean mPrepared;
	private float mVolume;
	private MediaPlayer mMediaPlayer;
	private EngineVideoView mVideoView;
	private SurfaceHolder mSurfaceHolder;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private AssetFileDescriptor mAssetFileDescriptor;
	private EngineJNIActivity mParent;
	private RelativeLayout mVideoLayout;
	private RelativeLayout.LayoutParams mVideoViewLayoutParams;
	 
	public EngineJNIVideo(EngineJNIActivity parent) {
		mParent = parent;
	}
	
	public RelativeLayout getVideoLayout() {
		return mVideoLayout;
	}
	
	/**
	 * Cuts at the last dot: "intro.mp4" becomes "intro" and "a.b.c" becomes "a.b". A name without
	 * a dot is returned unchanged.
	 */
	private static String removeExtension(String filename) {
		int dotPos = filename.lastIndexOf('.');
		if (dotPos < 0)
			return filename;
		return filename.substring(0, dotPos);
	}

	/**
	 * The offset and length restrict the player to this entry's bytes, because the descriptor can
	 * point into a larger file such as the APK or the OBB zip.
	 */
	private void setMediaPlayerDataSource() throws IllegalArgumentException, IllegalStateException, IOException {
		mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(),
				mAssetFileDescriptor.getStartOffset(),
				mAssetFileDescriptor.getLength());
	}

	/**
	 * If the activity reports an OBB path, the file is looked up inside that zip; otherwise it
	 * comes from the APK assets. The error messages state that the entry must be stored
	 * uncompressed, since a descriptor with an offset addresses raw bytes.
	 */
	private void initDataSource(String filename) throws Exception {
		String obbPath = mParent.getObbPath();
		if (obbPath != null) {
			ZipResourceFile expansionFile;
			try {
				expansionFile = new ZipResourceFile(obbPath);
			} catch (IOException e) {
				throw new Exception("Can't open OBB file '" + obbPath + "'");
			}
			mAssetFileDescriptor = expansionFile.getAssetFileDescriptor(filename);
			if (mAssetFileDescriptor == null) {
				throw new Exception("Can't open video file '" + filename + "', make sure file exists and uncompressed.");
			}
		} else {
			try {
				mAssetFileDescriptor = mParent.getAssets().openFd(filename);
			} catch (IOException e) {
				throw new Exception("Can't open video file '" + filename + "', make sure file exists and uncompressed.");
			}
		}
	}

	/**
	 * The data source is opened first, so a missing file fails before any view is added. The
	 * layout is inserted at index 0 of the main layout, so later children draw over it.
	 * createMediaPlayer returns early while mSurfaceHolder is still null, and the player is then
	 * created from surfaceCreated. mInitDone is set last, so the focus, pause and resume handlers
	 * ignore a half-built state.
	 */
	synchronized private void initUiThread(String filename, float volume) throws Exception {
		Log.i(TAG, "initUiThread begin (filename = '" + filename + "'");
		initDataSource(filename);
		mVolume = volume;
		mHasFocus = mParent.hasWindowFocus();
		mVideoView = new EngineVideoView(this, mParent);
		mVideoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mVideoView.getHolder().addCallback(this);
		mVideoView.setZOrderMediaOverlay(false);

		mVideoLayout = new RelativeLayout(mParent);
		mVideoViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mVideoLayout.addView(mVideoView, mVideoViewLayoutParams);
		mParent.getMainLayout().addView(mVideoLayout, 0);

		createMediaPlayer();
		mParent.updateContentView();
		
		Log.i(TAG, "initUiThread end");
		mInitDone = true;
	}

	/**
	 * Returns without doing anything if there is no surface, the object is paused, or a player
	 * already exists. This lets init, surfaceCreated and onResume all call it without creating
	 * duplicates. Setup exceptions are printed and not rethrown.
	 */
	private void createMediaPlayer() { // should be synchronized outside
		try {
			if (mSurfaceHolder == null || mPaused || mMediaPlayer != null)
				return;
			Log.d(TAG, "createMediaPlayer called");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);
			setMediaPlayerDataSource();
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setVolume(mVolume, mVolume);
			mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					Log.d(TAG, "onBufferingUpdate called percent = " + percent);
				}
			});
			mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width,
						int height) {
					synchronized (EngineJNIVideo.this) {
						// Each listener compares mp with mMediaPlayer, so events from a player
						// that was already released and replaced are ignored.
						if (mMediaPlayer == mp) {
							Log.d(TAG, "onVideoSizeChanged called width = "
									+ width + " height = " + height);
							mVideoWidth = width;
							mVideoHeight = height;
							mVideoSizeAvailable = true;
							// Fixing the surface buffer to the video's natural size leads to a
							// surfaceChanged with that size, and checkStatesLocked needs that
							// match before it starts playback.
							if (mSurfaceHolder != null && mVideoWidth != 0
									&& mVideoHeight != 0) {
								mSurfaceHolder.setFixedSize(mVideoWidth,
										mVideoHeight);
							}
						}
					}
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (EngineJNIVideo.this) {
						if (mMediaPlayer == mp) {
							mFinished = true;
						}
					}
				}
			});
			mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					Log.d(TAG, "onSeekComplete called");
					synchronized (EngineJNIVideo.this) {
						// Ignored while paused, because onPause clears mSeekComplete and releases
						// this player.
						if (mMediaPlayer == mp && !mPaused) {
							mSeekComplete = true;
						}
					}
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.d(TAG, "onPrepared called");
					synchronized (EngineJNIVideo.this) {
						if (mMediaPlayer == mp && !mPaused) {
							mPrepared = true;
							// If a saved position exists, the player seeks there first, and
							// mSeekComplete is set later by onSeekComplete. Start therefore waits
							// until the seek has finished.
							if (mSeekToWhenPrepared != 0) {
								mMediaPlayer.seekTo(mSeekToWhenPrepared);
							} else {
								mSeekComplete = true;
							}
							if (mSurfaceHolder != null && mVideoWidth != 0
									&& mVideoHeight != 0) {
								mSurfaceHolder.setFixedSize(mVideoWidth,
										mVideoHeight);
							}
						}
					}
				}
			});
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void releaseMediaPlayer() { // should be synchronized outside
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	// SurfaceHolder.Callback methods ------------------------------------------
	@Override
	synchronized public void surfaceChanged(SurfaceHolder surfaceholder,
			int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called width = " + width + " height = " + height);
		if (surfaceholder == mSurfaceHolder) {
			mSurfaceWidth = width;
			mSurfaceHeight = height;
		}
	}

	@Override
	synchronized public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
		// The player draws on this surface, so it has to be released together with it. As in
		// onPause, the position is kept and the next player is prepared and started again.
		if (surfaceholder == mSurfaceHolder) {
			mSurfaceHolder = null;
			// The position is read only after the last seek has finished; otherwise the earlier
			// target in mSeekToWhenPrepared is kept.
			if (mMediaPlayer != null && mSeekComplete) {
				mSeekToWhenPrepared = mMediaPlayer.getCurrentPosition();
			}
			releaseMediaPlayer();
			mPrepared = false;
			mSeekComplete = false;
			mStarted = false;
		}
	}

	@Override
	synchronized public void surfaceCreated(SurfaceHolder surfaceholder) {
		mSurfaceHolder = surfaceholder;
		Log.d(TAG, "surfaceCreated called");
		if (mMediaPlayer == null) {
			createMediaPlayer();
		}
	}

	// Jni call handlers --------------------------------------------------
	@UsedByNativeCode
	public void init(final String filename, final float volume) throws Exception {
		// The callback is not run now. It is handed to the GL thread's setRequestGLConfigCallback,
		// so initUiThread runs whenever that callback is invoked. An exception from initUiThread
		// is rethrown as a RuntimeException on the GL thread through runOnGLThread.
		class Callback implements Runnable {
			public String mFilename;
			public float mVolume;

			public Callback(String filename, float volume) {
				mFilename = filename;
				mVolume = volume;
			}

			@Override
			public void run() {
				try {
					EngineJNIVideo.this.initUiThread(mFilename, mVolume);
				} catch (Exception e) {
					mParent.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							throw new RuntimeException(e.getMessage());
						}
					});
				}
			}
		}
		Callback callback = new Callback(filename, volume);
		mParent.mGLThread.setRequestGLConfigCallback(callback);
	}

	/**
	 * Each step checks for null and clears its field afterwards, so a repeated call does nothing
	 * further. The descriptor is closed only after the player that reads it has been released.
	 */
	synchronized private void doneUiThread() {
		if (mVideoLayout != null) {
			mParent.getMainLayout().removeView(mVideoLayout);
			mVideoLayout = null;
		}
		if (mVideoView != null) {
			releaseMediaPlayer();
			mVideoView = null;
		}
		if (mAssetFileDescriptor != null) {
			try {
				mAssetFileDescriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAssetFileDescriptor = null;
		}
		
	}
	
	/**
	 * Losing focus pauses the player and clears mStarted. Because checkStatesLocked also requires
	 * mHasFocus, playback restarts only after focus returns and render runs again.
	 */
	synchronized public void onWindowFocusChanged(boolean hasFocus) {
		mHasFocus = hasFocus;
		if (mInitDone){
			if (hasFocus)
				mVideoView.requestLayout();
			if (mMediaPlayer != null && !hasFocus) {
				mMediaPlayer.pause();
				mStarted = false;
			}
		}
	}
	
	/**
	 * Acts only after onPause. createMediaPlayer succeeds here only if the surface still exists;
	 * otherwise surfaceCreated creates the player later, and it seeks to the saved position once
	 * prepared.
	 */
	synchronized public void onResume() {
		if (mPaused) {
			Log.d(TAG, "onResume");
			mPaused = false;
			if (mInitDone) {
				mVideoView.requestLayout();
				mStarted = false;
				createMediaPlayer();
				Log.d(TAG, "addView mVideoLayout.Width = " + mVideoLayout.getWidth() +
						" Height = " + mVideoLayout.getHeight());
			}
		}
	}
	
	/**
	 * The position is saved only when the last seek has finished, so a pending target is not
	 * replaced by a position read before that seek. mPrepared and mSeekComplete are reset so the
	 * next player goes through prepare and seek again.
	 */
	synchronized public void onPause() {
		if (!mPaused) {
			Log.d(TAG, "onPause");
			mPaused = true;
			if (mInitDone) {
				if (mMediaPlayer != null) {
					if (mSeekComplete) {
						mSeekToWhenPrepared = mMediaPlayer.getCurrentPosition();
					}
					mMediaPlayer.stop();
					releaseMediaPlayer();
				}
				mPrepared = false;
				mSeekComplete = false;
			}
		}
	}
	
	/**
	 * The UI teardown runs through syncRunOnUiThread only if init finished, but deleteVideo is
	 * called in either case.
	 */
	@UsedByNativeCode
	public void done() throws Exception {
		if (mInitDone) {
			class Callback implements EngineUtils.SyncRunnable {
				@Override
				public void run() {
					EngineJNIVideo.this.doneUiThread();
				}
			}
			Callback callback = new Callback();
			EngineUtils.syncRunOnUiThread(mParent, callback, false);
		}
		mParent.deleteVideo(this);
	}
	
	/**
	 * Called only with the monitor held, from the synchronized render. Every condition must hold
	 * at once. For example, a 640x360 video on a surface still reported as 1280x720 waits until
	 * surfaceChanged reports 640x360.
	 */
	private void checkStatesLocked() {
		if (mMediaPlayer != null && mTryStart && !mStarted && mPrepared && mSeekComplete
				&& mVideoDisplayWidth != -1 && mVideoDisplayHeight != -1
				&& mSurfaceHolder != null && mSurfaceWidth == mVideoWidth
				&& mSurfaceHeight == mVideoHeight && mHasFocus) {
			mMediaPlayer.start();
			Log.i(TAG, "mMediaPlayer.start() called");
			mStarted = true;
		}
	}

	/**
	 * Only arms the start; the actual start happens in a later render.
	 */
	@UsedByNativeCode
	synchronized public void update() throws Exception {
		mTryStart = true;	
	}
	
	@UsedByNativeCode
	synchronized public void render(final int videoLeft, final int videoTop,
			final int videoWidth, final int videoHeight) throws Exception {
		// Returns without doing anything while paused, and until onVideoSizeChanged has reported a
		// size.
		if (mPaused || !isSizeAvailable())
			return;
		final boolean isRectChanged = 
				mVideoView.getLeft() != videoLeft
				|| mVideoView.getTop() != videoTop
				|| mVideoView.getWidth() != videoWidth
				|| mVideoView.getHeight() != videoHeight
				|| mVideoDisplayWidth == -1 || mVideoDisplayHeight == -1;
		// A changed rectangle posts setVideoRect and skips the start for this frame.
		// checkStatesLocked runs only on a later frame, once the laid-out view matches the
		// requested rectangle, so playback never begins before the view is in place.
		if (isRectChanged || !mStarted) {
			if (isRectChanged) {
				class Callback implements Runnable {
					public int mRectLeft,mRectTop, mRectWidth, mRectHeight; 
					@Override
					public void run() {
						setVideoRect(mRectLeft, mRectTop, mRectWidth,
								mRectHeight);
					}
				}
				Callback callback = new Callback();
				callback.mRectLeft = videoLeft;
				callback.mRectTop = videoTop;
				callback.mRectWidth = videoWidth;
				callback.mRectHeight = videoHeight;
				mParent.runOnUiThread(callback);	
			} else {
				Log.d(TAG, "updateViewLayout mVideoView left = "  + mVideoView.getLeft() + " top = " + mVideoView.getTop() + 
						" width = " + mVideoView.getWidth() + " height = " + mVideoView.getHeight());
				checkStatesLocked();
			}
		}
	}

	/**
	 * Runs on the UI thread because it changes view layout. In the RelativeLayout, the margins set
	 * the view's position, and the recorded display size unblocks checkStatesLocked.
	 */
	synchronized private void setVideoRect(final int videoLeft,
			final int videoTop, final int videoWidth, final int videoHeight) {
		Log.d(TAG, "setVideoRect() called left = " + videoLeft + " top = "
				+ videoTop + " width = " + videoWidth + " height = "
				+ videoHeight);

		mVideoViewLayoutParams.leftMargin = videoLeft;
		mVideoViewLayoutParams.topMargin = videoTop;
		mVideoViewLayoutParams.width = videoWidth;
		mVideoViewLayoutParams.height = videoHeight;
		mVideoDisplayWidth = videoWidth;
		mVideoDisplayHeight = videoHeight;
		updateVideoLayout();
	}

	public int getVideoDisplayWidth() {
		return mVideoDisplayWidth;
	}
	
	public int getVideoDisplayHeight() {
		return mVideoDisplayHeight;
	}
	 
	public void updateVideoLayout() {
		mVideoLayout.updateViewLayout(mVideoView, mVideoViewLayoutParams);
	}
	
	/**
	 * MediaPlayer reports milliseconds, and multiplying by 0.001 gives seconds, so 12500 becomes
	 * 12.5. It returns 0 until the player is prepared and any pending seek has finished.
	 */
	@UsedByNativeCode
	synchronized public double getCurrentPosition() {
		return (mMediaPlayer != null && mPrepared && mSeekComplete) ?
				mMediaPlayer.getCurrentPosition() * 0.001 : 0;
	}

	/**
	 * Caches the duration the first time the prepared player reports a non-zero value, and the
	 * cache survives when the player is recreated. Before that it returns 0.0.
	 */
	@UsedByNativeCode
	synchronized public double getDuration() {
		if (mDuration == 0 && mMediaPlayer != null && mPrepared) {
			mDuration = mMediaPlayer.getDuration();
		}
		return mDuration * 0.001;
	}

	@UsedByNativeCode
	synchronized public boolean isFinished() {
		return mFinished;
	}

	/**
	 * Can return true from the live player before getDuration has cached the value.
	 */
	@UsedByNativeCode
	synchronized public boolean isDurationAvailable() {
		return mDuration != 0 || (mMediaPlayer != null && mPrepared &&
				mMediaPlayer.getDuration() != 0);
	}

	@UsedByNativeCode
	synchronized public boolean isSizeAvailable() {
		return mVideoSizeAvailable;
	}

	@UsedByNativeCode
	synchronized public int getNaturalWidth() {
		return mVideoWidth;
	}

	@UsedByNativeCode
	synchronized public int getNaturalHeight() {
		return mVideoHeight;
	}
}
