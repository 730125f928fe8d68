/*
 * Static helpers for the engine's Android activity code: running work on the main thread either
 * fire-and-forget or with the caller waiting, fullscreen and system-bar handling, screen size
 * lookup with per-device height corrections, manifest queries, network checks, and scrambling and
 * hashing for store purchase data. All shared state is static: a cached DisplayMetrics with the
 * orientation it was computed for, the bar height subtracted from it, and the scrambled store
 * public key. setImmersiveModeBarHeight has to run before getDesktopVideoMode fills its cache.
 * initPublicKeys or setGooglePlayPublicKey has to run before getGooglePlayPublicKey.
 */
package com.belvavik.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EngineUtils
{
	private static final String TAG = "EngineUtils";

	/**
	 * Pixels subtracted from the display height on API 19 and later. It is read only when
	 * getDesktopVideoMode recomputes, so changing it does not alter a result that is already
	 * cached.
	 */
	private static int mImmersiveModeBarHeight = 0;

	/**
	 * Key in scrambled order. It stays null until initPublicKeys or setGooglePlayPublicKey sets
	 * it, and initPublicKeys leaves it null when the manifest entry is missing.
	 */
	private static String mGooglePlayEncryptedPublicKey = null;

	/**
	 * Work for runOnUiThreadAndRethrow, allowed to throw any checked exception.
	 */
	public interface RunnableWithThrows
	{
		public void run() throws Exception;
	}

	/**
	 * Same signature as RunnableWithThrows, used by syncRunOnUiThread, whose caller waits for it
	 * to finish.
	 */
	public interface SyncRunnable
	{
		public void run() throws Exception;
	}

	/**
	 * From a background thread the work is only posted and this returns at once, so its exception
	 * never reaches the caller and goes to activity.reportException with the given description
	 * instead. On the main thread it runs inline and its exception propagates to the caller.
	 */
	static public final void runOnUiThreadAndRethrow(final EngineJNIActivity activity, final String descriptionOfException, final RunnableWithThrows runnableWithThrows) throws Exception
	{
		Thread uiThread = Looper.getMainLooper().getThread();
		if (Thread.currentThread() != uiThread)
		{
			class Callback implements Runnable
			{
				@Override
				public void run()
				{
					try
					{
						runnableWithThrows.run();
					}
					catch (Exception e)
					{
						activity.reportException(descriptionOfException, e);
					}
				}
			};

			Callback wrapped = new Callback();
			try
			{
				new Handler(Looper.getMainLooper()).post(wrapped);
			}
			catch (Exception e)
			{
				// If posting fails, the work is dropped and only the stack trace is printed.
				e.printStackTrace();
			}
		}
		else
		{
			runnableWithThrows.run();
		}
	}

	static public final void syncRunOnUiThread(final EngineJNIActivity activity, final SyncRunnable runnable, final boolean blockingMode) throws Exception
	{
		// Posts with no delay and calls activity.onIdle while waiting.
		EngineUtils.syncRunOnUiThread(activity, runnable, 0, true, blockingMode);
	}
	/**
	 * Runs the work on the main thread and blocks the calling thread until it ends, rethrowing its
	 * exception there. When called on the main thread it runs inline, so delayMillis and
	 * callOnIdle have no effect in that case.
	 */
	static public final void syncRunOnUiThread(final EngineJNIActivity activity, final SyncRunnable runnable, final long delayMillis, final boolean callOnIdle, final boolean blockingMode) throws Exception
	{
		Thread uiThread = Looper.getMainLooper().getThread();
		if (Thread.currentThread() != uiThread)
		{
			class Callback implements Runnable
			{
				public Exception mException = null;
				public boolean mFinished = false;

				/**
				 * Synchronized so that mFinished and mException, written here, are visible to the
				 * waiting thread, which reads them under the same monitor. notify ends that
				 * thread's current wait early.
				 */
				@Override
				public synchronized void run()
				{
					try
					{
						runnable.run();
					}
					catch (Exception e)
					{
						mException = e;
					}
					mFinished = true;
					notify();
				}
			};

			Callback wrapped = new Callback();
			try
			{
				if (delayMillis == 0)
				{
					new Handler(Looper.getMainLooper()).post(wrapped);
				}
				else
				{
					new Handler(Looper.getMainLooper()).postDelayed(wrapped, delayMillis);
				}

				Exception exception = null;
				boolean finished = false;

				while (!finished)
				{
					synchronized (wrapped)
					{
						finished = wrapped.mFinished;
						if (!finished)
						{
							// The 10 ms timeout makes the loop poll even when no notify arrives,
							// so onIdle keeps being called while the main thread is busy.
							wrapped.wait(10);
						}
						else
						{
							exception = wrapped.mException;
						}
					}
					// This runs after every check, including the final one that finds the work
					// finished, so with callOnIdle set, onIdle is called at least once.
					if (callOnIdle)
					{
						activity.onIdle(blockingMode);
					}
				}
				if (exception != null)
				{
					throw exception;
				}
			}
			catch (InterruptedException e)
			{
				throw e;
			}
		}
		else
		{
			runnable.run();
		}
	}

	static public final File getExternalDataPath(final Context context)
	{
		// Builds <external storage>/Android/data/<package name>/files as a path only; nothing is
		// created or checked on disk.
		return new File(new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), context.getPackageName()), "files");
	}

	/**
	 * Returns null when the package has no drawable named splash. If decoding fails, the ImageView
	 * is still returned, just without an image.
	 */
	static public ImageView createSplashView(Context context)
	{
		ImageView splashView = null;
		int splashID = context.getResources().getIdentifier("drawable/splash", "drawable", context.getPackageName());
		if (splashID != 0)
		{
			try
			{
				splashView = new ImageView(context);
				splashView.setId(1);
				splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				splashView.setFocusable(false);

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Loads the bitmap at its stored pixel size instead of scaling it to the screen
				// density.
				opt.inScaled = false;

				Bitmap splashBitmap = BitmapFactory.decodeResource(context.getResources(), splashID, opt);
				BitmapDrawable splashBitmapDrawable = new BitmapDrawable(context.getResources(), splashBitmap);

				splashView.setImageDrawable(splashBitmapDrawable);
			}
			catch (Exception e)
			{
				Log.w("EngineUtils::createSplashView()", "Splash was not set...");
				Log.w("EngineUtils::createSplashView()", e.toString());
			}
		}
		else
		{
			Log.w("EngineUtils::createSplashView()", "SplashID is null");
		}
		return splashView;
	}

	/**
	 * API 19 and later hide both bars in sticky immersive mode. API 16 to 18 hide the status bar
	 * and dim the rest. API 14 and 15 apply fullscreen and low profile. Below API 14 nothing is
	 * set.
	 */
	@TargetApi (Build.VERSION_CODES.KITKAT)
	static public void setFullscreenUiVisibility(final View view)
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			//for new api versions.
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				//для апи ниже 19 - будет скрываться только статусбар
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
			else
			{
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
				}
			}
		}
	}

	static public void setImmersiveModeBarHeight(int height)
	{
		mImmersiveModeBarHeight = height;
	}

	/**
	 * Cached result of getDesktopVideoMode, returned as the same instance on every cache hit, so a
	 * caller that edits it changes what later calls return.
	 */
	static private DisplayMetrics mDisplayMetrics = null;
	static private boolean mDisplayMetricsLandscape = false;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	static public DisplayMetrics getDesktopVideoMode(final Activity activity)
	{		
		boolean landscape = (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || 
				activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || 
				activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		boolean portrait = (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || 
				activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || 
				activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// Recomputes when the requested orientation is neither landscape nor portrait, so such
		// requests are never served from cache. It also recomputes when nothing is cached yet, or
		// when the landscape flag differs from the cached one.
		if((!landscape && !portrait) || mDisplayMetrics == null || mDisplayMetricsLandscape != landscape)
		{		
			mDisplayMetrics = new DisplayMetrics();
			mDisplayMetricsLandscape = landscape;

			WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			
			// getRealMetrics covers the full physical screen including system bar areas, while
			// getMetrics leaves out the area taken by system decorations.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				wm.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			}
			else
			{
				wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
			}

			int w = mDisplayMetrics.widthPixels;
			int h = mDisplayMetrics.heightPixels;
			
			if(landscape || portrait)
			{
				// Forces the axes to match the requested orientation. For example, raw 1080x1920
				// on a landscape request becomes 1920x1080, and a portrait request turns it back
				// into 1080x1920.
				if(landscape)
				{
					mDisplayMetrics.widthPixels = Math.max(w, h);
					mDisplayMetrics.heightPixels = Math.min(w, h);
				}
				else
				{
					mDisplayMetrics.widthPixels = Math.min(w, h);
					mDisplayMetrics.heightPixels = Math.max(w, h);
				}
			}

			int barHeight = 0;

			// Fixed height adjustments for two platform releases and one device model, plus a
			// density override for another model that leaves barHeight at 0.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 )
			{
				barHeight = 48;
			}
			else if (Build.MODEL.equals("Kindle Fire"))
			{
				barHeight = 20;
			}
			else if (Build.MODEL.equals("HTC One X"))
			{
				mDisplayMetrics.xdpi = 312;
				mDisplayMetrics.ydpi = 312;
			}
			
			// On API 19 and later, any value from the checks above is replaced by the one from
			// setImmersiveModeBarHeight. For example, 1920x1080 in landscape with 48 set gives
			// 1920x1032.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				barHeight = mImmersiveModeBarHeight;

			mDisplayMetrics.heightPixels = mDisplayMetrics.heightPixels - barHeight;

			Log.i(TAG, "Display metrics : width = " + mDisplayMetrics.widthPixels + ", height = " + mDisplayMetrics.heightPixels	+ ", landscape = " + landscape + ", barHeight = " +	barHeight);
		
			return mDisplayMetrics;
		}
		else
		{
			return mDisplayMetrics;
		}
	}

	static public void setGooglePlayPublicKey(String key)
	{
		mGooglePlayEncryptedPublicKey = key;
	}

	/**
	 * Restores the key by applying 1024 swaps in place, each between two positions computed modulo
	 * the key length. The stored key must be non-null and non-empty, or the length call or the
	 * modulo throws.
	 */
	static public String getGooglePlayPublicKey()
	{
		int keyLength = mGooglePlayEncryptedPublicKey.length();
		StringBuilder key = new StringBuilder(mGooglePlayEncryptedPublicKey);
		for(int i = 0; i < 1024; i++)
		{
			int i0 = (i * 37 + 1829) % keyLength;
			int i1 = (i * 31 + 1911) % keyLength;
			char c0 = key.charAt(i0);
			char c1 = key.charAt(i1);
			key.setCharAt(i1, c0);
			key.setCharAt(i0, c1);
		}
		return key.toString();
	}

	/**
	 * Applies the same 1024 swaps in reverse order. Each swap is its own inverse, so
	 * getGooglePlayPublicKey on the result gives back the input. For example, with length 3, i = 0
	 * swaps positions 2 and 0 in both methods, and running the sequence backwards cancels it.
	 */
	static public String encryptGooglePlayPublicKey(String key)
	{
		int keyLength = key.length();
		StringBuilder encryptedKey = new StringBuilder(key);
		for(int i = 1023; i >= 0; i--)
		{
			int i0 = (i * 37 + 1829) % keyLength;
			int i1 = (i * 31 + 1911) % keyLength;
			char c0 = encryptedKey.charAt(i0);
			char c1 = encryptedKey.charAt(i1);
			encryptedKey.setCharAt(i1, c0);
			encryptedKey.setCharAt(i0, c1);
		}
		return encryptedKey.toString();
	}

	/**
	 * Uppercase hex of the SHA-256 of the product id with a fixed suffix appended. It is always 64
	 * characters, and the same product id always gives the same payload.
	 */
	static public String getPurchasePayload(String productId)
	{
		return bin2hex(getHash(productId + "PURCHASE_PAYLOAD_SALT_PLACEHOLDER"));
	}

	/**
	 * Hashes the string's bytes in the platform default charset, producing 32 bytes.
	 */
	static public byte[] getHash(String str)
	{
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e1)
		{
			e1.printStackTrace();
		}
		digest.reset();
		return digest.digest(str.getBytes());
	}

	/**
	 * Zero-pads to two hex digits per byte so leading zero bytes survive the BigInteger
	 * conversion. For example, {0x00, 0x0F} is 15, and formatting it with %04X gives 000F.
	 */
	static String bin2hex(byte[] data)
	{
		return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
	}

	/**
	 * Any metadata type comes back through toString, so an integer entry returns its decimal text.
	 * A missing entry, absent metadata or an unknown package all give null.
	 */
	static public String getApplicationMetaDataStringOrNullIfNotFound(Context context, String id)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				Object val = ai.metaData.get(id);
				if (val != null)
					return  val.toString();
			}
		}
		catch (NameNotFoundException e)
		{
		}

		return null;
	}


	/**
	 * Same lookup, but any miss throws an Exception that names the id.
	 */
	static public String getApplicationMetaDataString(Context context, String id) throws Exception
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
			{
				Object val = ai.metaData.get(id);
				if (val != null)
					return  val.toString();
			}
		}
		catch (NameNotFoundException e)
		{
		}

		throw new Exception("Can't find application meta data string by id = '" + id + "'");
	}

	/**
	 * Compares against the fully qualified class names the package manager reports for declared
	 * activities. If no activities are declared, the result is false.
	 */
	static public boolean isApplicationActivityExist(Context context, String id)
	{
		PackageInfo packageInfo;
		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		}
		catch (NameNotFoundException e)
		{
			return false;
		}

		ActivityInfo[] activityInfos = packageInfo.activities;
		if (activityInfos == null)
			return false;

		for (ActivityInfo activityInfo : activityInfos)
		{
			if (activityInfo.name.equals(id))
				return true;
		}
		return false;
	}

	/**
	 * Same check, over declared broadcast receivers.
	 */
	static public boolean isApplicationReceiverExist(Context context, String id)
	{
		PackageInfo packageInfo;
		try
		{
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
		}
		catch (NameNotFoundException e)
		{
			return false;
		}

		ActivityInfo[] receiverInfos = packageInfo.receivers;
		if (receiverInfos == null)
			return false;

		for (ActivityInfo receiverInfo : receiverInfos)
		{
			if (receiverInfo.name.equals(id))
				return true;
		}
		return false;
	}

	/**
	 * Checks for one fixed activity class name from an external library package.
	 */
	static public boolean isBFGSdkActivityExist(Context context)
	{
		return isApplicationActivityExist(context, "com.bigfishgames.bfglib.bfgBrandingViewController");
	}

	/**
	 * Leaves the key null when the manifest has no such metadata entry.
	 */
	static public void initPublicKeys(Activity activity)
	{
		mGooglePlayEncryptedPublicKey = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(activity, "GOOGLE_PLAY_ENCRYPTED_PUBKEY");
	}

	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	static public boolean isInternetConnection(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && info.isConnected() && info.isAvailable());
	}

	/**
	 * Returns at once. When offline, the dialog is only queued on the main thread and the caller
	 * does not wait for it. The OK button does nothing beyond the dialog's own dismissal.
	 */
	static public boolean checkInternetConnection(final Activity activity)
	{
		if (!EngineUtils.isInternetConnection(activity.getApplicationContext()))
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setTitle("Info");
					alertDialog.setMessage("You appear to be offline. You need an internet connection.");
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					});

					alertDialog.create().show();
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Window features must be requested before the activity's content is set, so this belongs
	 * early in activity creation.
	 */
	@SuppressLint("NewApi")
	static public void setActivityFullscreenOptions(Activity activity)
	{
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// On API 11 to 13 the listener is installed, but setFullscreenUiVisibility sets nothing
		// there.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			final View windowView = activity.getWindow().getDecorView();

			// Re-apply fullscreen flags whenever the system bars reappear
			windowView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					setFullscreenUiVisibility(windowView);
				}
			});
		}
	}
}
