/*
 * Hosts the native engine inside one Android activity and gives native code, through the methods
 * marked @UsedByNativeCode, access to platform services such as email, URLs, dialogs, wake locks,
 * notifications, memory figures and text rendering. onCreate builds a FrameLayout, an optional
 * splash view and helper objects, then init() loads the native libraries through mJNIRun, creates
 * the GL thread and starts it only when EngineJNIFBConnect.onActivityCreated runs its callback.
 * Lifecycle callbacks fan out to registered ActivityResultDelegate objects, the GL thread, videos
 * and the optional SDK wrappers. Engine work is funneled onto the GL thread with runOnGLThread and
 * UI work onto the main thread with runOnUiThread. A static weak reference to the live activity
 * lets the static notification entry points reach it, and onDestroy ends the process with
 * System.exit.
 */
package com.belvavik.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.eventreportservice.EngineFlurry;
import com.belvavik.eventreportservice.EngineIEventReportService;
import com.belvavik.gamereportservice.EngineAmazonGameCircle;
import com.belvavik.gamereportservice.EngineGooglePlayGames;
import com.belvavik.gamereportservice.EngineIGameReportService;
import com.belvavik.purchase.AmazonAppStore.EnginePurchaseServiceAmazonAppStore;
import com.belvavik.purchase.BFGSdk.EnginePurchaseServiceBFGSdk;
import com.belvavik.purchase.GooglePlayV3.EnginePurchaseServiceGooglePlayV3;
import com.belvavik.purchase.NookApps.EnginePurchaseServiceNookApps;
import com.belvavik.purchase.SamsungApps.EnginePurchaseServiceSamsungApps;
import com.belvavik.purchase.VodafoneAppSelect.EnginePurchaseServiceVodafoneAppSelect;

import info.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EngineJNIActivity extends Activity {
	/**
	 * Minimum time in milliseconds that the splash view stays up, measured by waitForSplashDelay
	 * from mSplashStartTime on the elapsedRealtime clock.
	 */
	public static final int SPLASH_DELAY_TIME = 4000;
	private static final String TAG = "EngineJNIActivity";
	public static boolean APPLICATION_FIRST_RUN = false;

	/**
	 * Bound to the looper of the thread that constructs the activity; the settings observer
	 * delivers its onChange calls through it.
	 */
	protected final Handler mHandler = new Handler();

	private EngineKDNativeContext mKDNativeContext;
	private EngineBFGSdk mBFGSdk;

	private EnginePushwoosh mPushwoosh;
	private EnginePushNotifications mPushNotifications;

	/**
	 * Built during field initialisation, before onCreate runs; it backs the three local
	 * notification methods near the end of the class.
	 */
	private EngineLocalNotifications mLocalNotifications = new EngineLocalNotifications(this);

	private ImageView mSplashView;
	private long mSplashStartTime;
	/**
	 * Set by checkForHTCKeyboardWorkaroundNeeded when focus is gained and cleared by
	 * mKeyboardResultShowReceiver after it runs its hide/show cycle once.
	 */
	private boolean mHTCKeyboardWorkaround;
	private ResultReceiver mKeyboardResultShowReceiver;

	public EngineJNIGLThread mGLThread;
	public EngineGLJNIView mGLView;
	/**
	 * Every call into the engine goes through this object: idle, input enabling, orientation,
	 * notifications and the close message.
	 */
	public EngineJavaCInterface mJNIRun = new EngineJNILibInterface();

	/**
	 * Videos created by createVideo; their pause, resume and focus events are forwarded from the
	 * activity until deleteVideo removes them.
	 */
	List<EngineJNIVideo> mVideos = new ArrayList<EngineJNIVideo>();
	private FrameLayout mMainLayout = null;
	/**
	 * Starts true, so onNotificationReceived reports the activity as paused until the first
	 * onResume clears it.
	 */
	private boolean mPaused = true;

	private PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock mWakeLockScreenOn;
	/**
	 * True between onStart and onStop; onForceExit reads it to decide whether delegates still need
	 * an onActivityStop.
	 */
	private boolean mStarted = false;
	private AlarmManager mAlarmManager;
	public AlarmManager getAlarmManager() {
		return mAlarmManager;
	}

	/**
	 * Only ever sets the flag to true, never back to false. Because && binds tighter than ||,
	 * "supersonic" matches at any SDK level, while "shooteru" matches only below GINGERBREAD_MR1
	 * and "inc" only from GINGERBREAD_MR1 up.
	 */
	private void checkForHTCKeyboardWorkaroundNeeded() {
		if ( Build.BOARD.equals("mecha") ||
				Build.BOARD.equals("marvel") ||
				Build.BOARD.equals("marvelc") ) {
			mHTCKeyboardWorkaround = true;
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("shooteru") ||
				Build.BOARD.equals("supersonic") )
			mHTCKeyboardWorkaround = true;
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.BOARD.equals("inc") )
			mHTCKeyboardWorkaround = true;
	}

	public EngineJNIGLThread getGLThread() {
		return mGLThread;
	}

	public boolean isPaused() {
		return mPaused;
	}

	public boolean isStarted() {
		return mStarted;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.w(TAG, "activity onConfigurationChanged");
		// The engine hears of the orientation change on the GL thread; this relies on mGLThread
		// having been created by init().
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				mJNIRun.onOrientationChanged();
			}
		});
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void startManagingCursor(Cursor c) {
		// Cursor management is passed to the framework only below HONEYCOMB; on later versions
		// both calls do nothing.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.startManagingCursor(c);
		}
	}

	@Override
	public void stopManagingCursor(Cursor c) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			super.stopManagingCursor(c);
		}
	}


	// ------------------------------------------------------------
	// Some Methods for C++ Code
	// ------------------------------------------------------------
	@UsedByNativeCode
	public String getInternalDataPath() {
		// The returned path always ends in "/"; if getFilesDir throws, an equivalent path is
		// assembled by hand under the system data directory.
		try {
			return getFilesDir().getAbsolutePath() + "/";
		} catch(Throwable e) {}
		return Environment.getDataDirectory().getAbsolutePath() + "/data/" + getPackageName() + "/files/";
	}

	@UsedByNativeCode
	public String getApplicationManifestString(String key) {
		return EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, key);
	}

	@UsedByNativeCode
	public int getLaunchedFromNotificationType() {
		// NOTIFICATION_TYPE_NULL is returned when the launch intent carries no notification type.
		return getIntent().getIntExtra("notificationType", EngineLocalNotifications.NOTIFICATION_TYPE_NULL);
	}

	@UsedByNativeCode
	public String getLaunchedFromNotificationUserData() {
		// Null when the launch intent carries no user data extra.
		return getIntent().getStringExtra("notificationUserData");
	}

	public EngineBFGSdk getBFGSdk() {
		return mBFGSdk;
	}

	public String getObbPath() {
		// Null unless the launching intent supplied an OBB path; onCreate finishes the activity
		// when the path is set but unreadable.
		return getIntent().getStringExtra("KD_OBB_PATH");
	}

	public String getApkPath() {
		return getApplicationInfo().sourceDir;
	}

	public void enableEngineInput() {
		mJNIRun.setInputEnabled(true);
	}

	public void disableEngineInput() {
		mJNIRun.setInputEnabled(false);
	}

	private void createWakeLock() {
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// mWakeLock, toggled by setWakeLock, keeps ON_AFTER_RELEASE; mWakeLockScreenOn is only
		// ever acquired with a timeout. Both are made non-reference-counted, so a single release
		// undoes any number of acquires.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		mWakeLockScreenOn = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		mWakeLock.setReferenceCounted(false);
		mWakeLockScreenOn.setReferenceCounted(false);
	}

	private void destroyWakeLock() {
		// Each lock is released only while held, then dropped so later calls see null.
		if ( mWakeLock != null && mWakeLock.isHeld() ) {
			mWakeLock.release();
		}
		mWakeLock = null;
		if ( mWakeLockScreenOn != null && mWakeLockScreenOn.isHeld() ) {
			mWakeLockScreenOn.release();
		}
		mWakeLockScreenOn = null;
	}

	/**
	 * Mirrors the system auto-rotate setting onto the requested orientation: with auto-rotate on,
	 * fixed LANDSCAPE or PORTRAIT become their SENSOR_ variants (either direction on the same
	 * axis); with it off they go back. Any other requested orientation is left alone.
	 */
	private final ContentObserver mSystemSettingsObserver = new ContentObserver(mHandler) {

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// We want to use only "accelerometer_rotation"
			if ( Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0 ) {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// The one-argument form forwards with a null URI, which the two-argument form ignores
			// anyway.
			onChange(selfChange, null);
		}

	};

	/**
	 * Reused buffers: mPids serves getProcessMemoryUsage and mMemoryInfo serves getFreeMemory, so
	 * those calls allocate no new request objects.
	 */
	private int[] mPids = new int[1];
	private ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();

	@UsedByNativeCode
	public void sendEmailUsingSystemUI(String windowTitle, String to, String message, boolean html, ArrayList<String> filesToAttach) throws IOException {
		Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		email.setType("message/rfc822");

		final String[] recipients = {to};
		// This second setType replaces the earlier one, so the final type depends only on html.
		email.setType( html ? "text/html" : "plain/text" );
		email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, windowTitle);
		email.putExtra(android.content.Intent.EXTRA_TEXT,		message);

		if ( !filesToAttach.isEmpty() ) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for ( final String filename : filesToAttach ) {
				//attach a file to the email
				File destFile = new File(getExternalCacheDir(), new File(filename).getName());
				try (InputStream in = new FileInputStream(filename);
						OutputStream out = new FileOutputStream(destFile)) {
					byte[] buf = new byte[8192];
					int len;
					// The loop copies 8192-byte blocks until read returns -1 at end of file.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				if (destFile.exists() && destFile.canRead()) {
					uris.add(Uri.parse("file://" + destFile));
				} else {
					Toast.makeText(EngineJNIActivity.this, "Problem creating attachment", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		try {
			// A chooser lists the matching clients; with none installed a toast is shown instead
			// of an exception escaping.
			startActivity(Intent.createChooser(email, "Choose an email client from..."));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(EngineJNIActivity.this, "No email client installed.", Toast.LENGTH_LONG).show();
		}
	}

	public void removeSplashView() {
		// Repeated calls are harmless: after the first, mSplashView is null and the block is
		// skipped.
		if ( mSplashView != null ) {
			ViewParent parent = mSplashView.getParent();
			if ( parent != null ) {
				((ViewGroup)parent).removeView(mSplashView);
			}
			mSplashView.setImageDrawable(null);
			mSplashView = null;
		}
	}

	public void reportException(String description, Throwable e) {
		// OK finishes the activity; cancelling the dialog only dismisses it and the activity keeps
		// running.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Java Exception");
		alert.setMessage(description + "\n" + e.toString());
		alert.setCancelable(true);
		Log.e(TAG, "Java Exception : " + description + " : " + e.getMessage(), e);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EngineJNIActivity.this.finish();
			}
		});
		alert.create().show();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Pushwoosh exists only when onCreate found both of its meta-data keys.
		if (mPushwoosh != null) {
			mPushwoosh.onNewIntent(intent);
		}
	}

	@SuppressLint("NewApi")
	@Override protected void onCreate(Bundle icicle) {
		a.InfoBox(this);
		super.onCreate(icicle);
		// Set first so the static notification handlers can reach this activity as soon as
		// possible.
		mCurrentActivity = new WeakReference<EngineJNIActivity>(this);

		EngineUtils.initPublicKeys(EngineJNIActivity.this);

		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mSystemSettingsObserver);
		// Applies the current auto-rotate setting at once instead of waiting for the first change.
		mSystemSettingsObserver.onChange(true);

		EngineUtils.setActivityFullscreenOptions(this);

		mAlarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// Create Pushwoosh
		if ( EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "PW_APPID") != null && EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "PW_PROJECT_ID") != null ) {
			try {
				Log.i(TAG, "Creating Pushwoosh");
				mPushwoosh = new EnginePushwoosh(this);
			} catch (Throwable e) {
				reportException("EnginePushwoosh() Pushwoosh create failed ", e);
			}
		}
		mPushNotifications = new EnginePushNotifications(this);

		boolean bfgSdkActivityExist = EngineUtils.isBFGSdkActivityExist(this);

		// When init() returns false, an exception is created only so reportException has something
		// to show; mBFGSdk is kept either way.
		if ( bfgSdkActivityExist ) {
			Log.i(TAG, "EngineBFGSdk onCreate");
			mBFGSdk = new EngineBFGSdk(this, icicle);
			boolean success = mBFGSdk.init();
			if ( success ) {
				Log.i(TAG, "EngineBFGSdk create success");
			} else {
				try {
					throw new Exception("BFGSdk init was did with exception");
				} catch (Throwable e) {
					reportException("::onCreate() exception, Please check Bfgsdk libs in your assets: ", e);
				}
			}
		}
		mMainLayout = new FrameLayout(this);
		setContentView(mMainLayout);
		// Runs on the main thread. On the first RESULT_SHOWN while the flag is set, the keyboard
		// is hidden and shown again once and the flag is cleared, so later shows skip this.
		mKeyboardResultShowReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
				super.onReceiveResult(resultCode, resultData);
				if (resultCode == InputMethodManager.RESULT_SHOWN && mHTCKeyboardWorkaround) {
					Log.d(TAG, "HTC keyboard workaround");
					mHTCKeyboardWorkaround = false;
					changeScreenKeyboardStateUiThread(false);
					changeScreenKeyboardStateUiThread(true);
					Log.d(TAG, "HTC keyboard workaround end");
				}
			};
		};

		final String obbPath = getObbPath();
		// An unreadable OBB path ends the activity before init(), so no libraries are loaded and
		// no GL thread is created.
		if (obbPath != null && !new File(obbPath).canRead()) {
			finish();
		} else {
			// The splash view is used only without mBFGSdk, and its start time is recorded only
			// when a splash view was actually added.
			if ( mBFGSdk == null ) {
				mSplashView = EngineUtils.createSplashView(EngineJNIActivity.this);
			}
			if ( mSplashView != null ) {
				addContentView(mSplashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				mSplashStartTime = SystemClock.elapsedRealtime();
			}

			try {
				init();
			} catch (Throwable e) {
				// Any failure in init() drops mBFGSdk before the error dialog is shown.
				if (mBFGSdk != null) mBFGSdk = null;
				reportException("Activity init: ", e);
			}
		}
	}

	/**
	 * Blocks until SPLASH_DELAY_TIME has passed since the splash was added, calling onIdle(false)
	 * each round. With a splash added 1500 ms ago, the remaining 2500 ms take at most about 250
	 * rounds of the 10 ms sleep, fewer once engine idle time is counted.
	 */
	public void waitForSplashDelay() {
		if ( mSplashView != null ) {
			Log.d(TAG, "waitForSplashDelay");
			while ( SystemClock.elapsedRealtime() - mSplashStartTime < SPLASH_DELAY_TIME ) {
				onIdle(false);				
			}
			Log.d(TAG, "waitForSplashDelay end");
		}
	}

	public void updateContentView() {
		// setContentView replaces the whole window content with mMainLayout, so views added with
		// addContentView, such as the splash, are removed from the window.
		setContentView(mMainLayout);
	}

	/**
	 * Without a call to super, the back key does nothing here.
	 */
	@Override
	public void onBackPressed() {
		// The back button is ignored.
	}

	/**
	 * Runs inline when the caller is already the GL thread, otherwise queues the task; mGLThread
	 * must already exist.
	 */
	public void runOnGLThread(final Runnable r) {
		if (mGLThread == Thread.currentThread()) {
			r.run();
		} else {
			mGLThread.queueEvent(r);
		}
	}

	/**
	 * The 10 ms sleep paces polling loops such as waitForSplashDelay and showModalMessageBox; an
	 * interrupt only cuts the sleep short.
	 */
	public void onIdle(boolean blockingMode) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		mJNIRun.idle(blockingMode);
	}

	/**
	 * Order matters: the native context and libraries come first, the GL ES version is handed over
	 * before the GL thread is constructed, and the thread is started only from the
	 * EngineJNIFBConnect callback, not here.
	 */
	private void init() {
		mKDNativeContext =  new EngineKDNativeContext(this);

		mJNIRun.loadLibraries();

		EngineJNIGLThread.setOpenGLESVersion(getOpenGLESVersion());
		mGLThread = new EngineJNIGLThread(this);

		createWakeLock();

		EngineJNIFBConnect.onActivityCreated(this, new Runnable() {
			@Override
			public void run() {
				mGLThread.start();
			}
		});
	}

	@UsedByNativeCode
	public EngineJNIPurchaseService createPurchaseService(long delegateHandle, int storeType, HashMap<String, String> params) throws Exception {
		EngineIPurchaseService serviceImpl;
		switch ( storeType ) {
		case 5:
			serviceImpl = new EnginePurchaseServiceGooglePlayV3(this, delegateHandle); break;
		case 6:
			serviceImpl = new EnginePurchaseServiceAmazonAppStore(this, delegateHandle, params); break;
		case 7:
			serviceImpl = new EnginePurchaseServiceSamsungApps(this, delegateHandle, params); break;
		case 8:
			serviceImpl = new EnginePurchaseServiceVodafoneAppSelect(this, delegateHandle, params); break;
		case 9:
			serviceImpl = new EnginePurchaseServiceNookApps(this, delegateHandle, params); break;
		case 10:
			serviceImpl = new EnginePurchaseServiceBFGSdk(this, delegateHandle, params); break;
		default:
			throw new Exception("Can't create Android store by type = " + storeType);
		}
		return new EngineJNIPurchaseService(this, serviceImpl, storeType);
	}

	@UsedByNativeCode
	public EngineIGameReportService createGameReportService(long handle) throws Exception {
		// Whether the games APP_ID meta-data key is present decides which implementation is
		// returned.
		String gmsId = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(this, "com.google.android.gms.games.APP_ID");
		return gmsId == null ? new EngineAmazonGameCircle(this, handle) : new EngineGooglePlayGames(this, handle);
	}

	@UsedByNativeCode
	public EngineIEventReportService createEventReportService(long handle, String id) throws Exception {
		// handle is unused; only id is passed on.
		return new EngineFlurry(this, id);
	}

	@UsedByNativeCode
	public void sendPushwooshTags(final HashMap<String, String> tags) {
		// Checked before posting and again on the UI thread; the values are copied into an
		// Object-valued map because sendTags takes one.
		if ( mPushwoosh != null ) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( mPushwoosh != null ) {
						HashMap<String, Object> pushTags  = new HashMap<String, Object>();
						for ( String key : tags.keySet() ) {
							pushTags.put(key, tags.get(key));
						}
						mPushwoosh.sendTags(pushTags);
					}
				}
			});
		}
	}

	@UsedByNativeCode
	public int getSdkInt() {
		return Build.VERSION.SDK_INT;
	}

	@UsedByNativeCode
	public String getVersionName() {
		// Stays null when the package lookup fails; getVersionCode returns -1 in the same case.
		String versionName = null;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@UsedByNativeCode
	public int getVersionCode() {
		int versionCode = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	@Override
	@UsedByNativeCode
	public String getPackageName() {
		// Always answers with the application context's package name.
		return getApplicationContext().getPackageName();
	}

	@UsedByNativeCode
	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower 16,
	 * so a device supporting 2.0 reports 0x20000.
	 */
	private int getOpenGLESVersion(){
		ActivityManager am = (ActivityManager) (getSystemService(Context.ACTIVITY_SERVICE));
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info.reqGlEsVersion;
	}

	@UsedByNativeCode
	public long getProcessMemoryUsage() {
		final ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		mPids[0] = android.os.Process.myPid();
		Debug.MemoryInfo[] infos = activityManager.getProcessMemoryInfo(mPids);
		return (long)infos[0].getTotalPss() * 1024L;
	}

	@UsedByNativeCode
	public long getFreeMemory() {
		final ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mMemoryInfo);
		// availMem is in bytes, for the whole device rather than this process.
		return mMemoryInfo.availMem;
	}

	@UsedByNativeCode
	public boolean isInternetConnection() {
		return EngineUtils.isInternetConnection(getApplicationContext());
	}

	@UsedByNativeCode
	public void openUrl(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty URL is dropped on the UI thread without any message.
				if (url == null || url.length() == 0) {
					return;
				}

				Intent browserIntent = null;
				Uri uri = Uri.parse(url);

				// A "nookapps" URL with an "ean" query parameter becomes a shop intent whose
				// action ends in the URL host, with ean passed as product_details_ean. For
				// example, host "details" and ean "123" give an action ending ".details" and extra
				// "123". Every other URL, including a nookapps URL without ean, is opened with
				// ACTION_VIEW.
				if ("nookapps".equals(uri.getScheme())) {
					final String ean = uri.getQueryParameter("ean");

					if (ean != null) {
						browserIntent = new Intent();
						browserIntent.setAction("com.bn.sdk.shop." + uri.getHost());
						browserIntent.setData(null);
						browserIntent.putExtra("product_details_ean", ean);
					}
				}

				if (browserIntent == null) {
					browserIntent = new Intent(Intent.ACTION_VIEW, uri);
				}

				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity opens " + url);
				}
			}
		});
	}

	@UsedByNativeCode
	public DisplayMetrics getDisplayMetrics() {
		return EngineUtils.getDesktopVideoMode(this);
	}

	public FrameLayout getMainLayout() {
		return mMainLayout;
	}


	@UsedByNativeCode
	public void checkXPromo() throws Exception {
		// Throws when the native context reports itself invalid; it returns nothing otherwise.
		if (!mKDNativeContext.isValid()) {
			throw new Exception("XPromo can't be initialized because xpromo_android.jar is missed");
		}
	}

	@UsedByNativeCode
	public void registerForPushNotifications() {
		// Registration always runs on the UI thread, whatever thread native code calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushNotifications.register();
			}
		});
	}

	@UsedByNativeCode
	public EngineJNIFBConnect createFBConnect() {
		return new EngineJNIFBConnect(this);
	}

	@UsedByNativeCode
	public EngineJNIHTTP createHTTP(long handle) {
		return new EngineJNIHTTP(this, handle);
	}

	@UsedByNativeCode
	public EngineJNIBFGSdk createBFGSdk() throws Exception {
		// Fails fast when the manifest lacks the SDK activities, the same check onCreate uses.
		if (!EngineUtils.isBFGSdkActivityExist(this)) {
			throw new Exception("BFG activities not found in AndroidManifest.xml");
		}
		return new EngineJNIBFGSdk(this);
	}

	@UsedByNativeCode
	public EngineJNIVideo createVideo() {
		// Registered so it receives lifecycle events; callers should pass it to deleteVideo when
		// done with it.
		EngineJNIVideo video = new EngineJNIVideo(this);
		mVideos.add(video);
		return video;
	}

	public void deleteVideo(EngineJNIVideo video) {
		mVideos.remove(video);
	}

	@Override
	protected void onPause() {
		// Pause is forwarded after super, in this order: delegates, Pushwoosh, BFG SDK, GL thread,
		// then videos.
		super.onPause();
		Log.w(TAG, "activity onPause");
		mPaused = true;
		for (ActivityResultDelegate delegate : mActivityResultDelegates) {
			delegate.onPause();
		}
		if (mPushwoosh != null) mPushwoosh.onPause();
		if (mBFGSdk != null) mBFGSdk.onPause();
		if (mGLThread != null) mGLThread.onPause();
		for (EngineJNIVideo video : mVideos) {
			video.onPause();
		}
	}

	@Override
	protected void onStop() {
		// Only delegates and the BFG SDK hear about onStop.
		super.onStop();
		mStarted = false;
		for (ActivityResultDelegate delegate : mActivityResultDelegates) {
			delegate.onActivityStop();
		}
		if (mBFGSdk != null) mBFGSdk.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "hasFocus = " + hasFocus);
		if ( hasFocus ) {
			// The keyboard flag is rechecked on every focus gain, which may set it again after the
			// receiver has cleared it.
			checkForHTCKeyboardWorkaroundNeeded();
		}
		super.onWindowFocusChanged(hasFocus);
		if (mGLThread != null) {
			// The GL thread's focus state is what showModalMessageBox waits on before it returns.
			mGLThread.setFocus(hasFocus);
		}
		for (EngineJNIVideo video : mVideos) {
			video.onWindowFocusChanged(hasFocus);
		}
		if ( hasFocus ) {
			View windowView = getWindow().getDecorView();
			// Fullscreen UI flags are reapplied each time focus comes back.
			EngineUtils.setFullscreenUiVisibility(windowView);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;
		for (ActivityResultDelegate delegate : mActivityResultDelegates) {
			delegate.onActivityStart();
		}
		if (mBFGSdk != null) {
			// mJActivityStarted is set before onStart is called on the wrapper.
			mBFGSdk.mJActivityStarted = true;
			mBFGSdk.onStart();
		}
	}

	@Override
	protected void onResume() {
		Log.w(TAG, "activity onResume");
		// Cleared before super.onResume and before any forwarding, so notification handlers see
		// the activity as running from here on.
		mPaused = false;
		super.onResume();
		for (ActivityResultDelegate delegate : mActivityResultDelegates) {
			delegate.onResume();
		}
		if (mPushwoosh != null) mPushwoosh.onResume();
		if (mBFGSdk != null) mBFGSdk.onResume();
		if (mGLThread != null) mGLThread.onResume();
		for (EngineJNIVideo video : mVideos) {
			video.onResume();
		}
	}

	/**
	 * Marks the exit as user-initiated so that onDestroy takes the full teardown path.
	 */
	public void onApplicationExitedByUsed() {
		mExitedByUser = true;
		finish();
	}

	private boolean mExitedByUser;

	@Override
	protected void onDestroy() {
		// The weak reference is cleared first so the static notification handlers stop queueing
		// work for this activity.
		mCurrentActivity = null;
		mJNIRun.setCloseMessage();

		if (mBFGSdk != null) {
			mBFGSdk.onDestroy();
		}
		// Without a user-initiated exit, the process ends right after super.onDestroy, so the GL
		// thread is not joined and the wake locks and native context are not released below.
		if ( !mExitedByUser ) {
			Log.w(TAG, "done onDestroy(), exitedByUser = false");
			super.onDestroy();
			System.exit(0);
		}

		Log.w(TAG, "onDestroy()");

		if (mGLThread != null) {
			// setExisting is called before join so the thread can leave its loop; join then waits
			// for it, and any exception is only logged.
			mGLThread.setExisting();
			try {
				Log.w(TAG, "before join()");
				mGLThread.join();
				Log.w(TAG, "after join()");
			} catch(Exception e) {
				Log.w(TAG, "Problem stopping thread: " + e);
			}
			mGLThread = null;
			Log.w(TAG, "Finished waiting for GL thread");
		}

		destroyWakeLock();

		if (mKDNativeContext != null) {
			mKDNativeContext.done();
		}


		super.onDestroy();
		System.runFinalizersOnExit(true);
		Log.w(TAG, "done onDestroy()");
		System.exit(0);
	}

	/**
	 * Must run on the UI thread with mGLView set. An implicit show is tried first and a forced
	 * show only if showSoftInput returns false; hiding uses the GL view's window token.
	 */
	private void changeScreenKeyboardStateUiThread(boolean show) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if ( imm != null ) {
			if ( show ) {
				boolean shown = imm.showSoftInput(mGLView, InputMethodManager.SHOW_IMPLICIT, mKeyboardResultShowReceiver);
				if( !shown ) {
					imm.showSoftInput(mGLView, InputMethodManager.SHOW_FORCED, mKeyboardResultShowReceiver);
				}
			} else {
				imm.hideSoftInputFromWindow(mGLView.getWindowToken(), 0);
			}
		}
	}

	@UsedByNativeCode
	public void changeScreenKeyboardState(boolean show) {
		// The local class carries the requested state onto the UI thread.
		class Callback implements Runnable {
			public boolean mShow;
			@Override
			public void run() {
				changeScreenKeyboardStateUiThread(mShow);
			}
		};
		Callback cb = new Callback();
		cb.mShow = show;
		runOnUiThread(cb);
	}

	@UsedByNativeCode
	public void setWakeLock(boolean on) {
		if ( on ) {
			mWakeLock.acquire();
		} else {
			mWakeLock.release();
		}
	}

	public void setKeepScreenOnWakeLock() {
		// A timed acquire: the lock releases itself after 120000 ms, two minutes.
		mWakeLockScreenOn.acquire(120000);
	}

	@UsedByNativeCode
	public boolean installWallpaper(String wallpaperId, int[] colors, int width, int height) {
		// Create a Bitmap with the pixel data of the wallpaper
		Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		// Save the bitmap in the Android Gallery and get the URL associated with the Image
		String url = EnginePhotoGalleryUtils.insertImage(getContentResolver(), bitmap, wallpaperId, null);
		// Problems ocurred while saving the image: return false (failed to set wallpaper)
		if (url == null)
			return false;

		return true;
	}

	@UsedByNativeCode
	public String getSystemLocaleId() {
		// An empty country gives a value such as "en-".
		String lang = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		// e.g. "es-ES"
		return lang + "-" + country;
	}

	@UsedByNativeCode
	public String getDeviceModel() {
		return Build.MODEL;
	}

	@UsedByNativeCode
	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	@UsedByNativeCode
	public int showModalMessageBox(final String title, final String message, final String button1, final String button2, final String button3) throws Exception {
		final class MsgBoxCallback implements EngineUtils.SyncRunnable {
			public static final int STATE_CANCELLED = -1;
			public static final int STATE_WAITING_FOR_BUTTON = -2;
			/**
			 * volatile because the UI thread writes it while the waiting thread polls it.
			 */
			public volatile int mResultButtonIndex = STATE_WAITING_FOR_BUTTON;
			public void run() throws Exception {
				AlertDialog alert = new AlertDialog.Builder(EngineJNIActivity.this).create();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(false);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
						case Dialog.BUTTON_POSITIVE:	mResultButtonIndex = 0; break;
						case Dialog.BUTTON_NEGATIVE:	mResultButtonIndex = 1; break;
						case Dialog.BUTTON_NEUTRAL:		mResultButtonIndex = 2; break;
						}
					}
				};
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// A button press sets the index before the dialog is dismissed, so only a
						// cancel leaves the waiting state here and is recorded as -1.
						if ( mResultButtonIndex == STATE_WAITING_FOR_BUTTON ) {
							mResultButtonIndex = STATE_CANCELLED;
						}
					}
				});

				alert.setButton(Dialog.BUTTON_POSITIVE, button1, buttonListener);
				if ( button2 != null && button2.length() != 0 ) {
					alert.setButton(Dialog.BUTTON_NEGATIVE, button2, buttonListener);
				}
				if ( button3 != null && button3.length() != 0 ) {
					alert.setButton(Dialog.BUTTON_NEUTRAL, button3, buttonListener);
				}

				alert.show();
			}
			public boolean isWaitingForButton() {
				return mResultButtonIndex == STATE_WAITING_FOR_BUTTON;
			}
		}

		final MsgBoxCallback cb = new MsgBoxCallback();

		try {
			disableEngineInput();
			EngineUtils.syncRunOnUiThread(this, cb, true);
			// Waiting for GL focus as well keeps the engine from going on while the dialog window
			// still holds focus.
			while ( cb.isWaitingForButton() || !mGLThread.hasFocus() ) {
				onIdle(true);
			}
		} finally {
			enableEngineInput();
		}
		return cb.mResultButtonIndex;
	}

	/**
	 * Shared between native code and the UI thread. A non-zero mHandler means native code still
	 * wants a button callback, and mAlert holds the dialog while it is showing.
	 */
	public static class NativeMessageBox {
		public volatile long mHandler;
		public volatile AlertDialog mAlert;
	}

	@UsedByNativeCode
	public Object showModalMessageBoxAsync(final long handle, final String title, final String message, final java.util.ArrayList<String> buttons) throws Exception {
		class MsgBoxCallback implements Runnable {
			public NativeMessageBox mNativeMessageBox = new NativeMessageBox();
			public int mResultButtonIndex = -1;
			public void run() {
				AlertDialog alert = new AlertDialog.Builder(EngineJNIActivity.this).create();

				alert.setTitle(title);
				alert.setMessage(message);
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(false);

				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
						case Dialog.BUTTON_POSITIVE:	mResultButtonIndex = 0; break;
						case Dialog.BUTTON_NEGATIVE:	mResultButtonIndex = 1; break;
						case Dialog.BUTTON_NEUTRAL:		mResultButtonIndex = 2; break;
						}
					}
				};
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mNativeMessageBox.mAlert = null;
						// The handle is checked on the UI thread and again on the GL thread, since
						// showModalMessageBoxAsyncStop may zero it in between.
						if ( mNativeMessageBox.mHandler != 0 ) {
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									if ( mNativeMessageBox.mHandler != 0 ) {
										onMessageBoxButtonClicked(mNativeMessageBox.mHandler, mResultButtonIndex);
									}
								}
							});
						}
					}
				});
				alert.setButton(Dialog.BUTTON_POSITIVE, buttons.get(0), buttonListener);
				if ( buttons.size() > 1 ) {
					alert.setButton(Dialog.BUTTON_NEGATIVE, buttons.get(1), buttonListener);
				}
				if ( buttons.size() > 2 ) {
					alert.setButton(Dialog.BUTTON_NEUTRAL, buttons.get(2), buttonListener);
				}

				alert.show();
				// Stored after show; this and the stop runnable both run on the UI thread, so
				// their order is well defined.
				mNativeMessageBox.mAlert = alert;
			}
		}

		final MsgBoxCallback cb = new MsgBoxCallback();
		cb.mNativeMessageBox.mHandler = handle;
		runOnUiThread(cb);

		return cb.mNativeMessageBox;
	}

	@UsedByNativeCode
	public void showModalMessageBoxAsyncStop(Object nativeMessageBox) throws Exception {
		// The handle is zeroed before dismissing, so the dismiss listener sees 0 and no native
		// callback follows.
		final NativeMessageBox msgBox = (NativeMessageBox)nativeMessageBox;
		msgBox.mHandler = 0;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( msgBox.mAlert != null ) {
					msgBox.mAlert.dismiss();
					msgBox.mAlert = null;
				}
			}
		});
	}

	// ------------------------------------------------------------
	// BFG SDK
	// ------------------------------------------------------------

	public void clearBFGSDK() {
		mBFGSdk = null;
	}


	// ------------------------------------------------------------
	// Activity Result
	// ------------------------------------------------------------

	public static interface ActivityResultDelegate {
		void onResume();
		void onPause();
		void onActivityStart();
		void onActivityStop();
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * A plain list, iterated in the lifecycle callbacks and in onActivityResult; registering or
	 * unregistering during those loops would disturb the iteration.
	 */
	private List<ActivityResultDelegate> mActivityResultDelegates = new ArrayList<ActivityResultDelegate>();

	public void registerActivityResultDelegate(ActivityResultDelegate delegate) {
		mActivityResultDelegates.add(delegate);
	}

	public void unregisterActivityResultDelegate(ActivityResultDelegate delegate) {
		mActivityResultDelegates.remove(delegate);
	}

	/** Called when an activity you launched exits
	 * @param requestCode
	 * @param resultCode
	 * @param data - The intent of the data returning */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// The first delegate that returns true stops the dispatch; super.onActivityResult runs
		// regardless.
		for (ActivityResultDelegate delegate : mActivityResultDelegates) {
			if (delegate.onActivityResult(requestCode, resultCode, data) == true) {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@UsedByNativeCode
	public long createLocalNotification(String msg, int startInSeconds, String snd, String userData) {
		return mLocalNotifications.createNotification(msg, startInSeconds, snd, userData);
	}

	@UsedByNativeCode
	public void cancelAllLocalNotifications() {
		mLocalNotifications.cancelAllNotifications();
	}

	@UsedByNativeCode
	public void cancelLocalNotification(int id) {
		mLocalNotifications.cancelNotification(id);
	}

	/**
	 * Returns true when no activity is live or the activity is paused; otherwise it queues
	 * delivery to the engine on the GL thread and returns false.
	 */
	public static boolean onNotificationReceived(final int type, final String userData) {
		boolean paused = true;
		if ( mCurrentActivity != null && mCurrentActivity.get() != null ) {
			paused = mCurrentActivity.get().mPaused;
			if ( !paused ) {
				final EngineJNIActivity activity = mCurrentActivity.get();
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// The activity is taken when the event is queued, since onDestroy nulls
						// the weak reference before a queued event may run.
						activity.mJNIRun.onNotificationReceived(type, userData);
					}
				});
			}
		}
		return paused;
	}

	/**
	 * Unlike onNotificationReceived, delivery is queued whether or not the activity is paused, and
	 * it reaches the engine through the same onNotificationReceived call.
	 */
	public static void onNotificationClicked(final int type, final String userData) {
		if ( mCurrentActivity != null && mCurrentActivity.get() != null ) {
			final EngineJNIActivity activity = mCurrentActivity.get();
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					activity.mJNIRun.onNotificationReceived(type, userData);
				}
			});
		}
	}

	/**
	 * Weak, so this static field does not keep a destroyed activity alive; set in onCreate and
	 * cleared in onDestroy.
	 */
	private static WeakReference<EngineJNIActivity> mCurrentActivity;

	/**
	 * Called only on the GL thread, and only while the box's handle is non-zero.
	 */
	static native void onMessageBoxButtonClicked(long handle, int buttonIndex);

	@UsedByNativeCode
	public ByteBuffer createTextLabel(String text, String font, float fontSize, boolean fontBold, boolean fontItalic, int bitmapWidth, int bitmapHeight, int flags) {
		int style = Typeface.NORMAL;
		if ( fontBold ) {
			style = fontItalic ? Typeface.BOLD_ITALIC : Typeface.BOLD;
		} else {
			style = fontItalic ? Typeface.ITALIC : Typeface.NORMAL;
		}

		TextPaint paint = new TextPaint();
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create(font, style));

		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(0xff, 0xff, 0xff, 0xff);

		// flags: 0x1 = center, 0x2 = right, 0x10 = bottom, 0x20 = vertical center
		Layout.Alignment hAlignment = Layout.Alignment.ALIGN_NORMAL;
		// Centre takes precedence over right when both 0x1 and 0x2 are set.
		if( (flags & 0x1) != 0) {
			hAlignment = Layout.Alignment.ALIGN_CENTER;
		} else if( (flags & 0x2) != 0) {
			hAlignment = Layout.Alignment.ALIGN_OPPOSITE;
		}

		int wrapWidth = bitmapWidth;
		// Lines wrap at the bitmap width, with a spacing multiplier of 1 and no extra spacing.
		StaticLayout staticLayout = new StaticLayout(text, paint, wrapWidth, hAlignment, 1, 0, false);

		int offsetX = 0;
		int offsetY = 0;

		if( (flags & 0x10) != 0 || (flags & 0x20) != 0)
		{
			// The top of the line after the last one gives the total laid-out text height.
			int layoutHeight = staticLayout.getLineTop(staticLayout.getLineCount());
			if( (flags & 0x10) != 0) {
				offsetY = bitmapHeight - layoutHeight;
			} else{
				offsetY = (bitmapHeight - layoutHeight) / 2;
			}
		}

		canvas.translate(offsetX, offsetY);
		staticLayout.draw(canvas);


		ByteBuffer buf = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4); // 4 bytes per pixel
		// The bytes follow the device's native order so native code can read them directly.
		buf.order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(buf);
		return buf;
	}

	/**
	 * Delivers pause and stop only for the states currently entered, so delegates are not paused
	 * or stopped twice; the BFG SDK wrapper is paused and then shut down.
	 */
	public void onForceExit( ) {
		if ( getBFGSdk() != null ) {
			getBFGSdk().onPause();
			getBFGSdk().done(getBFGSdk(), true);
		}

		if ( !mPaused ) {
			for (ActivityResultDelegate delegate : mActivityResultDelegates) {
				delegate.onPause();
			}
		}

		if ( mStarted ) {
			for (ActivityResultDelegate delegate : mActivityResultDelegates) {
				delegate.onActivityStop();
			}
		}

	}

}
