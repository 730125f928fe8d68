/*
 * Gates the start of EngineJNIActivity on the expansion files named in the APK asset obb.manifest
 * being present and intact. onCreate parses the manifest once into the static mAssets list, and
 * when no manifest exists it launches EngineJNIActivity straight away. Otherwise it shows a splash
 * view with a progress overlay and checks that each listed file exists at its expected size.
 * Missing files are fetched through the expansion downloader service, whose state and progress
 * callbacks drive the overlay and dialogs. Files that are present, or that have just been
 * downloaded, get a CRC check of every zip entry on a background task, and a shared preference
 * keyed by versionCode records whether that check is still needed. A failed check deletes the
 * files, realigns the downloads database with any partial files and restarts the download after
 * three seconds.
 */
package com.belvavik.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Implements IDownloaderClient so the downloader library can deliver service connection, state and
 * progress callbacks. It does so through the stub created in initializeDownloadUI, which onResume
 * connects and onStop disconnects.
 */
public class EngineDownloaderActivity extends Activity 
    implements IDownloaderClient
{
    /**
     * Preferences file that holds the per-version "validation required" flag read and written by
     * isValidationRequired and setValidationRequired.
     */
    private static final String PREFS_NAME = "EngineDownloaderActivity";
    private static final String LOG_TAG = "EngineDownloaderActivity";

    /**
     * These mirror the platform value for sensor landscape orientation and the Gingerbread API
     * level, 9, so onCreate can compare against them.
     */
    public final static int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
    public final static int ANDROID_BUILD_GINGERBREAD = 9;

    /**
     * Weight of the newest speed sample in the moving average used while validating. For example,
     * an average of 100 bytes/ms and a new sample of 200 give 0.005*200 + 0.995*100 = 100.5.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * The overlay widgets are built in code inside mAbsoluteLayout. They exist only after
     * initializeDownloadUI has run.
     */
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private AbsoluteLayout mAbsoluteLayout;

    /**
     * Both dialogs are created once in initializeDownloadUI. onDownloadStateChanged only shows or
     * dismisses them.
     */
    private AlertDialog mCellMessage;
    private AlertDialog mFatalMessage;

    private ImageView mSplashView;

    /**
     * Handed to the download service in startDownload, so it can reopen this activity.
     */
    private PendingIntent mPendingIntent;

    /**
     * The stub receives messages from the service. mRemoteService stays null until
     * onServiceConnected builds the proxy.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;

    /**
     * Last download state acted on; onDownloadStateChanged ignores a repeat of it.
     */
    private int mState;
    /**
     * Set when startDownload needs the download to continue but the service is not connected yet;
     * onServiceConnected consumes and clears it.
     */
    private boolean mRequestContinueDownloadOnServiceCreation;
    /**
     * Set by onDestroy and polled by the validation loop after each chunk it reads.
     */
    private boolean mCancelValidation;

    /**
     * One manifest line: the file path relative to the save directory, its expected byte size, and
     * a texture format bit value (0 when the line gives none). equals and hashCode both use all
     * three fields, so they stay consistent.
     */
    public static class AssetDescriptor
    {
	    public File file;
	    public long size;
	    public int textureFormat;

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit size into an int by XOR-ing its upper and lower 32 bits.
            result = prime * result + (int) (size ^ (size >>> 32));
            result = prime * result + textureFormat;
            result = prime * result + ((file == null) ? 0 : file.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AssetDescriptor other = (AssetDescriptor) obj;
            if (size != other.size)
                return false;
            if (textureFormat != other.textureFormat)
                return false;
            if (file == null)
            {
                if (other.file != null)
                    return false;
            }
            else if (!file.equals(other.file))
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            return "AssetDescriptor [file=" + file + ", size=" + size + ", textureFormat=" + EngineGPUInfo.textureFormatToString(textureFormat) + "]";
        }
    }
    /**
     * Static cache shared by every instance and by the static accessors. Only readObbAssets
     * assigns it, and only while it is null, so the manifest is parsed at most once per process,
     * and an empty list from a failed parse is kept.
     */
    private static List<AssetDescriptor> mAssets;

    /**
     * Creates the overlay on first use and adds it over whatever content is already set, so it
     * sits above the splash view. Every later caller gets the same instance.
     */
    private AbsoluteLayout getAbsoluteLayout()
    {
	    if(null==mAbsoluteLayout)
	    {
		    mAbsoluteLayout = new AbsoluteLayout(this);
		    addContentView(mAbsoluteLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.LEFT | Gravity.TOP | Gravity.FILL));
	    }
	    return mAbsoluteLayout;
    }

    private void    initializeDownloadUI()
    {
	    // The stub is created here and connected in onResume, which runs after onCreate.
	    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, EngineDownloaderService.class);
        AbsoluteLayout layout = getAbsoluteLayout();

	    layout.setBackgroundColor(0xa0000000); // black at alpha 160 of 255

	    DisplayMetrics dm = EngineUtils.getDesktopVideoMode(this);

	    mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

	    // The bar is half the screen wide and centred horizontally. Integer division runs left to
	    // right: for 1920x1080 at 480 dpi, the height is 1920/80 = 24, then *480/240 = 48; x is
	    // 480; y is 1080*4/5 + 480*30/240 = 864 + 60 = 924.
	    mProgressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(dm.widthPixels / 2, dm.widthPixels / 80 * dm.densityDpi / 240, dm.widthPixels / 4, dm.heightPixels * 4 / 5 + dm.densityDpi * 30 / 240) );

	    // Placeholder maximum only; onDownloadProgress replaces it with the scaled total.
	    mProgressBar.setMax(1000);

	    layout.addView(mProgressBar);

	    mProgressText = new TextView(this);
	    // The text box is two thirds of the width, starting at width/6. At 480 dpi on a
	    // 1080-pixel-high screen, y = 864 - 150 = 714 and the height is 200, so its bottom at 914
	    // sits just above the bar at 924, with the text aligned to that bottom.
	    mProgressText.setLayoutParams(new AbsoluteLayout.LayoutParams(dm.widthPixels * 2 / 3, dm.densityDpi * 100 / 240, dm.widthPixels / 6, dm.heightPixels * 4 / 5 - dm.densityDpi * 75 / 240));
	    mProgressText.setTextColor(Color.WHITE);
	    mProgressText.setShadowLayer(2.0f, 0.0f, 0.0f,  Color.BLACK);
	    mProgressText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

	    layout.addView(mProgressText);

	    // Prepare messages
	    mCellMessage = (new AlertDialog.Builder(this)).create();
	    // Cancelling either dialog, for example with the back key, finishes the activity.
	    mCellMessage.setCanceledOnTouchOutside(false);
	    mCellMessage.setMessage(getString(R.string.text_paused_cellular));
	    mCellMessage.setOnCancelListener(new OnCancelListener()
	    {
		    @Override
		    public void onCancel(DialogInterface dialog) 
		    {
			    finish();
		    }
	    });

	    // Allows cellular use and asks the service to continue. It relies on mRemoteService having
	    // been set by onServiceConnected.
	    mCellMessage.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_resume_cellular), new DialogInterface.OnClickListener()
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			    //Query the download Service to resume download over cellular
			    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			    mRemoteService.requestContinueDownload();
			    dialog.dismiss();
		    }
	    });

	    mCellMessage.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_wifi_settings), new DialogInterface.OnClickListener()
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		    }
	    });

	    // This dialog has no fixed text; onDownloadStateChanged sets the state text each time it
	    // shows it.
	    mFatalMessage = (new AlertDialog.Builder(this)).create();
	    mFatalMessage.setCanceledOnTouchOutside(false);
	    mFatalMessage.setOnCancelListener(new OnCancelListener()
	    {
		    @Override
		    public void onCancel(DialogInterface dialog) 
		    {
			    finish();
		    }
	    });

	    mFatalMessage.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener()
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			    finish();
		    }
	    });
    }

    /**
     * Returns true only when the manifest lists at least one asset and each listed file is found
     * at its expected size. It stops at the first missing file. An empty list returns false, which
     * makes onCreate attempt a download.
     */
    boolean expansionFilesDelivered()
    {
        List<AssetDescriptor> l = getObbAssets(getAssets());
        if (l.size() != 0)
        {
            for (AssetDescriptor xf : l)
            {
                String fileName = Helpers.generateSaveFileName(this,
                        xf.file.toString());
                if (!Helpers.doesFileExist(this, xf.file.toString(), xf.size,
                        false))
                {
                    Log.i(LOG_TAG, "OBB file \'" + fileName + "\' doesn't exist");
                    return false;
                }
                else
                {
                    Log.i(LOG_TAG, "OBB file \'" + fileName + "\' does exist");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets mGotData to false on each stored download record and writes every record back. A null
     * result from the database is skipped.
     */
    private void clearGotDataInDb()
    {
        DownloadsDB db = DownloadsDB.getDB(this);
        DownloadInfo[] diList = db.getDownloads();
        if (diList != null)
        {
            for (DownloadInfo di:diList)
            {
                di.mGotData = false;
                db.updateDownload(di);
            }
        }

    }

    /**
     * For each asset, reads the length of "<name>.tmp" in the save directory (File.length gives 0
     * when it is absent) and stores it as mCurrentBytes on the matching record. Assets without a
     * record are skipped. Example: total 1000 and a 400-byte tmp file give current 400 and status
     * 0. A total of -1 leaves the status untouched.
     */
    private void syncAssetsWithDb()
    {
        DownloadsDB db = DownloadsDB.getDB(this);
        List<AssetDescriptor> l = getObbAssets(getAssets());

        for(AssetDescriptor x : l)
        {
            File fileForNewFile = new File(
                    new File(Helpers.getSaveFilePath(this)), x.file.toString());

            // the partially downloaded file
            File otherFileForNewFile = new File(fileForNewFile.toString()
                    + ".tmp");
            long length = otherFileForNewFile.length();

            DownloadInfo dbinfo = db.getDownloadInfoByFileName(x.file.toString());

            if(dbinfo != null)
            {
                // update existing database entry
                dbinfo.mCurrentBytes = length;
                if (dbinfo.mCurrentBytes != dbinfo.mTotalBytes && dbinfo.mTotalBytes != -1)
                    dbinfo.mStatus = 0;

                db.updateDownload(dbinfo);
            }
        }
    }

    /**
     * Deletes only the finished files, not their .tmp partials. syncAssetsWithDb, which runs right
     * after this on validation failure, then still sees the partial lengths.
     */
    private void deleteAssets()
    {
        DownloadsDB.getDB(this);
        List<AssetDescriptor> l = getObbAssets(getAssets());

        for(AssetDescriptor x : l)
        {
            File fileForNewFile = new File(
                    new File(Helpers.getSaveFilePath(this)), x.file.toString());

            if(fileForNewFile.exists())
                fileForNewFile.delete();
        }
    }

    /**
     * The key is "Downloader.<versionCode>.assetsAreValid". The stored value is the "validation
     * required" flag, and it defaults to true, so each new versionCode validates once. A failed
     * package lookup also answers true.
     */
    private boolean isValidationRequired()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        PackageInfo pi = null;

        try
        {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (NameNotFoundException e)
        {
            return true;
        }

        return settings.getBoolean("Downloader." + pi.versionCode + ".assetsAreValid",true);
    }

    /**
     * Writes the same versionCode-keyed flag synchronously with commit. If the package lookup
     * fails, nothing is written.
     */
    private void setValidationRequired(boolean required)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        PackageInfo pi = null;
        try
        {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            editor.putBoolean("Downloader." + pi.versionCode + ".assetsAreValid",required);
            editor.commit();
        }
        catch (NameNotFoundException e)
        {
        }
    }

    /**
     * True from onPreExecute until onPostExecute; onBackPressed reads it to finish without asking.
     */
    private boolean mValidating;

    /**
     * A new task is built on each call, but it runs only when the stored flag asks for validation;
     * otherwise the app is launched directly.
     */
    private void validateAssets()
    {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                // Runs on the UI thread before the background work, so the overlay is visible even
                // when no download state has shown it.
                mValidating = true;
                // this is a good time to set the UI straight
                getAbsoluteLayout().setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setText(R.string.text_verifying_download);
                mProgressBar.setProgress(0);

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params)
            {
                // Runs off the UI thread and reuses the list cached by onCreate.
                List<AssetDescriptor> l = getObbAssets(getAssets());

                for(AssetDescriptor x : l)
                {
                    String fileName = x.file.toString();

                    // A file that is missing or the wrong size ends validation with false at once,
                    // which leads to the delete-and-redownload path.
                    if (Helpers.doesFileExist(EngineDownloaderActivity.this, fileName, x.size, false))
                    {
                        fileName = Helpers.generateSaveFileName(EngineDownloaderActivity.this,
                                fileName);
                    }
                    else
                    {
                        return false;
                    }

                    // A 256 KiB buffer, reused for every entry of the current file.
                    byte[] buf = new byte[256 * 1024];

                    try
                    {
                        ZipResourceFile df = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = df
                                .getAllEntries();

                        // First calculate the total compressed and uncompressed lengths
                        long totalCompressedLength = 0;

                        // The uncompressed total is summed before any reading so progress has a
                        // fixed denominator.
                        long totalUncompressedLength = 0;
                        for (ZipResourceFile.ZipEntryRO entry: entries)
                        {
                            totalCompressedLength += entry.mCompressedLength;
                            totalUncompressedLength += entry.mUncompressedLength;
                        }

                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalUncompressedLength;
                        long timeRemaining;

                        // Then calculate a CRC for every file in the
                        // Zip file, comparing it to what is stored in
                        // the Zip directory. Note that for compressed
                        // Zip files we must go through the uncompression
                        // process as well.
                        for (ZipResourceFile.ZipEntryRO entry: entries)
                        {
                            // Only do CRC if one was provided in the archive. Otherwise assume it is ok.
                            if(-1 != entry.mCRC32)
                            {
                                // Exactly the declared uncompressed length is read. readFully
                                // throws if the stream ends early, and the outer catch turns that
                                // into false.
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try
                                {
                                    dis = new DataInputStream(df.getInputStream(entry.mFileName));

                                    long startTime = SystemClock.uptimeMillis();
                                    while (length > 0)
                                    {
                                        // Chunk size is the smaller of the remaining length and
                                        // the buffer. A 600 KiB entry is read as 256, 256 and 88
                                        // KiB.
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;

                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;
                                        // A chunk that finishes within the same millisecond yields
                                        // no speed sample and publishes no progress.
                                        if (timePassed > 0)
                                        {
                                            float currentSpeedSample = (float) seek / (float) timePassed; // bytes per ms

                                            if (0.0f != averageVerifySpeed)
                                            {
                                                // Exponential moving average; the first nonzero
                                                // sample seeds it directly through the else branch.
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            }
                                            else
                                            {
                                                averageVerifySpeed = currentSpeedSample;
                                            }

                                            totalBytesRemaining -= seek;

                                            // Bytes divided by bytes-per-millisecond gives
                                            // milliseconds. Example: 50,000,000 bytes at 25,000
                                            // bytes/ms gives 2000 ms.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);

                                            this.publishProgress(new DownloadProgressInfo(
                                                    totalUncompressedLength,
                                                    totalUncompressedLength - totalBytesRemaining,
                                                    timeRemaining,
                                                    averageVerifySpeed));
                                        }

                                        // Resetting the start time makes each sample time a single
                                        // chunk, not the whole entry.
                                        startTime = currentTime;

                                        // A cancelled task skips onPostExecute, so the flag
                                        // stays set and the next start validates again.
                                        if (mCancelValidation)
                                        {
                                            cancel(false);
                                            return false;
                                        }
                                    }

                                    // A single mismatching entry fails validation of all assets.
                                    if (crc.getValue() != entry.mCRC32)
                                    {
                                        Log.e(LOG_TAG, "CRC does not match for entry: "
                                                + entry.mFileName);
                                        Log.e(LOG_TAG, "In file: " + entry.getZipFileName());
                                        return false;
                                    }
                                }
                                finally
                                {
                                    // Closing in finally also covers the early returns for
                                    // cancellation and CRC mismatch.
                                    if (dis != null)
                                        dis.close();
                                }
                            }
                            else
                            {
                                // Entries without a CRC are not read, but their bytes still come
                                // off the remaining total.
                                totalBytesRemaining -= entry.mUncompressedLength;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any exception, such as an unreadable zip or a short read, counts as
                        // failed validation.
                        e.printStackTrace();
                        return false;
                    }
                }

                // Reached only after every listed asset has passed.
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values)
            {
                // Reuses the download progress display for validation progress.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                mValidating = false;
                // On success the flag is cleared, so later starts skip the CRC pass, and the app
                // is launched. On failure, bad files are removed, the database is realigned and
                // the download restarts.
                if (result)
                {
                    setValidationRequired(false);
                    launchApp();
                } else {
                    deleteAssets();
                    syncAssetsWithDb();
                    clearGotDataInDb();
                    getAbsoluteLayout().setVisibility(View.VISIBLE);
                    mProgressText.setVisibility(View.VISIBLE);
                    mProgressText.setText(R.string.text_verification_failed_redownloading);
                    // The Handler is created in onPostExecute, which runs on the UI thread, so the
                    // delayed restart also runs there, 3000 ms later.
                    Handler h = new Handler();

                    h.postDelayed(new Runnable(){@Override public void run(){mProgressBar.setProgress(0); startDownload();}}, 3000 );
                }
                super.onPostExecute(result);
            }
        };

        if(isValidationRequired())
            validationTask.execute(new Object());
        else
            launchApp();
    }

    /**
     * Only the presence of obb.manifest in the APK assets decides this. Opening it throws
     * IOException when it is absent, and the stream is opened only to be closed.
     */
    private boolean isDownloaderRequired()
    {
        try
        {
            AssetManager am = getAssets();
            InputStream is = am.open("obb.manifest");
            if (is != null)
                is.close();
            return true;
        }
        catch (IOException ioe)
        {
            return false;
        }
    }

    /**
     * Passes the external data path and an OBB path to EngineJNIActivity. With several chosen
     * assets each putExtra overwrites the last, so the final asset's path is the one sent.
     */
    private void launchApp()
    {
        Intent intent = new Intent(this, EngineJNIActivity.class);
        intent.putExtra("KD_LAUNCH_DATAPATH", EngineUtils.getExternalDataPath(this));

        List<AssetDescriptor> l = getObbAssets(getAssets());

        for(AssetDescriptor x : l)
        {
        	intent.putExtra("KD_OBB_PATH", new File(new File(Helpers.getSaveFilePath(this)), x.file.toString()).getAbsolutePath());
        }


        EngineLocalNotifications.copyExtras(getIntent(), intent);
        startActivity(intent);

        // Finishing and then calling overridePendingTransition(0, 0) switches to the next activity
        // without a transition animation.
        finish();

        overridePendingTransition(0, 0);
    }

    /**
     * Try-with-resources closes the reader. Any failure, such as a missing manifest or a malformed
     * line, leaves an empty list that is cached and not retried.
     */
    public static void readObbAssets(AssetManager am)
    {
        if(mAssets == null)
        {
            try (Reader r = new InputStreamReader(am.open("obb.manifest")))
            {
                mAssets = readAssetDescriptors(r);
            }
            catch (Exception e)
            {
                System.err.println(e);
                mAssets = new ArrayList<AssetDescriptor>();
            }
        }
    }

    /**
     * With a null AssetManager and nothing loaded yet, this returns null rather than an empty
     * list, so the no-argument overload returns null until some caller has loaded the manifest.
     */
    public static List<AssetDescriptor> getObbAssets(AssetManager am)
    {
        if(mAssets == null && am != null)
        {
            readObbAssets(am);
        }

        return mAssets;
    }

    public static List<AssetDescriptor> getObbAssets()
    {
        return getObbAssets(null);
    }

    /**
     * Rebuilds an intent for this class with the incoming action and categories. NEW_TASK with
     * CLEAR_TOP reuses an existing instance, and FLAG_UPDATE_CURRENT refreshes any pending intent
     * already made with request code 0.
     */
    private void createPendingIntent()
    {
        Intent innerIntent = getIntent();
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setAction(innerIntent.getAction());
        if (innerIntent.getCategories() != null)
        {
            for (String category : innerIntent.getCategories())
                launchIntent.addCategory(category);
        }

        mPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A nonzero result means a download is needed. A connected service is asked to continue at
     * once; otherwise the request waits for onServiceConnected. A false return, when nothing is
     * needed or the package lookup fails, makes callers validate instead.
     */
    private boolean startDownload()
    {
        try
        {
            // Returns non-zero if a download is required
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, mPendingIntent, EngineDownloaderService.class);
            if(0 != startResult)
            {
                if (mRemoteService != null)
                {
                    mRemoteService.requestContinueDownload();
                }
                else
                {
                    mRequestContinueDownloadOnServiceCreation = true;
                }
                return true;
            }
        }
        catch (NameNotFoundException e)
        {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }

        return false;
    }

    /** Called when the activity is first created. */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Give the download helper its application context
        Helpers.Environment.setContext(getApplicationContext());

        // Loaded before super.onCreate so the static list is ready for every later step, including
        // validation off the UI thread.
        readObbAssets(getAssets());

        super.onCreate(savedInstanceState);
        
        EngineUtils.initPublicKeys(this);

        // Without a manifest the app launches immediately, skipping all window and downloader
        // setup.
        if(!isDownloaderRequired())
        {
            launchApp();
        }
        else
        {

        	// Prepare the window
            if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) 
            {
            	// Sensor landscape is requested only on API 9 and later.
            	setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
		
	        // Window features must be requested before any content is set, so this comes before
	        // setContentView here and addContentView in initializeDownloadUI.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFormat(PixelFormat.RGBA_8888);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
	        mSplashView = EngineUtils.createSplashView(this);
            if(null!=mSplashView)
            {
                setContentView(mSplashView);
            }
            else
            {
                Log.w("EngineDownloaderActivity::onCreate()", "mSplashView is null");
            }

            // Built after the splash view is set, so the overlay is added on top of it.
            initializeDownloadUI();

            createPendingIntent();

            clearGotDataInDb();

            // Check if the Expansion Files are available and download them if not
            if(!expansionFilesDelivered())
            {
                // Files are missing, so the CRC pass is demanded for when the download finishes.
                // Errors while syncing are only logged, so the download still starts.
                setValidationRequired(true);

                try
                {
                    syncAssetsWithDb();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // When the service reports nothing to fetch, validation runs instead.
                if(!startDownload())
                    validateAssets();
            }
            else
            {
                // Files are present; validateAssets either runs the CRC pass or launches directly,
                // depending on the stored flag.
                validateAssets();
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The stub is null when onCreate launched the app without building the download UI.
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        if (null != mDownloaderClientStub)
        {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning false stops the search UI from opening over this screen.
        return false;
    }

    @Override
    public void onServiceConnected(Messenger m)
    {
        // Registers this client's messenger so the service can send callbacks, then sends any
        // continue request that startDownload had deferred.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        if (mRequestContinueDownloadOnServiceCreation)
        {
            mRemoteService.requestContinueDownload();
            mRequestContinueDownloadOnServiceCreation = false;
        }
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        if (mState != newState)
        {
            mState = newState;
            // The state text is set before the switch, so even STATE_COMPLETED shows it until
            // validation replaces it.
            mProgressText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

            boolean showDashboard = true;
            boolean showCellMessage = false;
            boolean indeterminate = true;
            String stateText = getString(Helpers.getDownloaderStringResourceIDFromState(newState));

            Log.i(LOG_TAG, stateText);

            boolean showFatal = false;

            // Fatal states hide the overlay and show the OK dialog, whose button finishes the
            // activity. Cellular-permission states hide it and show the cellular dialog. Other
            // paused states keep it with a determinate bar, and unknown states show it
            // indeterminate.
            switch (newState)
            {
                case STATE_IDLE:
                case STATE_FETCHING_URL:
                case STATE_CONNECTING:
                    showDashboard = true;
                    indeterminate = true;

                    break;

                case STATE_DOWNLOADING:
                    showDashboard = true;
                    indeterminate = false;

                    break;

                case STATE_PAUSED_NETWORK_SETUP_FAILURE:
                case STATE_PAUSED_SDCARD_UNAVAILABLE:
                case STATE_FAILED_FETCHING_URL:
                case STATE_FAILED_SDCARD_FULL:
                    showFatal = true;
                    showDashboard = false;
                    indeterminate = false;
                    break;

                case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                    showDashboard = false;
                    indeterminate = false;
                    showCellMessage = true;
                    break;

                case STATE_PAUSED_BY_REQUEST:
                    indeterminate = false;
                    break;

                case STATE_PAUSED_WIFI_DISABLED:
                case STATE_PAUSED_ROAMING:
                    indeterminate = false;
                    break;

                // Completion forces a CRC pass and returns early, leaving the overlay, dialogs and
                // bar mode as they were.
                case STATE_COMPLETED:
                    setValidationRequired(true);
                    validateAssets();

                    return;
                default:
                    indeterminate = true;
                    showDashboard = true;
            }

            int newDashboardVisibility = showDashboard ? View.VISIBLE: View.GONE;
            if (getAbsoluteLayout().getVisibility() != newDashboardVisibility)
            {
            	getAbsoluteLayout().setVisibility(newDashboardVisibility);
            }

            // Each dialog is shown or dismissed only when its current state differs. Exceptions
            // from show or dismiss are logged, not rethrown.
            if(mCellMessage.isShowing() != showCellMessage)
            {
                try
                {
                    if (showCellMessage)
                        mCellMessage.show();
                    else
                        mCellMessage.dismiss();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            if(mFatalMessage.isShowing() != showFatal)
            {
                try
                {
                    if (showFatal)
                    {
                        mFatalMessage.setMessage(stateText);
                        mFatalMessage.show();
                    }
                    else
                    {
                        mFatalMessage.dismiss();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            mProgressBar.setIndeterminate(indeterminate);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        // Shifting right by 8 divides by 256, so byte counts up to about 549 GB still fit in an
        // int. Example: a total of 3,000,000,000 gives a max of 11,718,750, and progress of
        // 1,500,000,000 gives 5,859,375, half full.
        mProgressBar.setMax((int)(progress.mOverallTotal >> 8));
        mProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
    }

    @Override
    protected void onDestroy()
    {
        // The flag is raised before teardown, so a running validation stops after its current
        // chunk.
        mCancelValidation = true;

        super.onDestroy();

        if (mSplashView != null)
        {
            mSplashView.setImageDrawable(null);
            mSplashView = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // During validation, back finishes at once. Otherwise a dialog offers yes (finish), no
        // (finish and ask the service to pause) and cancel (stay). The button handlers recheck
        // mValidating because validation can begin while the dialog is open.
        if(mValidating)
        {
            finish(); //immediate terminate if we are in the validation state
        }
        else
        {
            AlertDialog alertDialog = (new AlertDialog.Builder(this)).create();
            alertDialog.setMessage(getString(R.string.text_close));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_button_yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (!mValidating)
                        {
                            // Terminate the activity if you were not in the validation state
                            finish();
                        }
                    }
                });

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.text_button_no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (!mValidating)
                        {
                            finish();
                            // Pause the download when leaving this way
                            if (mRemoteService != null)
                                mRemoteService.requestPauseDownload();
                        }
                    }
                });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_button_cancel),
                new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

            alertDialog.show();
        }
    }

    /**
     * Each line is split on runs of spaces or tabs into path, size and an optional format. A line
     * without a size field, or with a non-numeric size, throws, and readObbAssets then caches an
     * empty list. The result is every asset carrying the lowest-valued supported format, or a
     * fallback entry.
     */
    static List<AssetDescriptor> readAssetDescriptors(Reader r)
            throws Exception
    {
        List<AssetDescriptor> result = new ArrayList<AssetDescriptor>();

        BufferedReader br = new BufferedReader(r);
        String s;
        String ss[];



        // parse the manifest: one asset per line with path, size and optional texture format
        List<AssetDescriptor> allAssets = new ArrayList<AssetDescriptor>();
        while ((s = br.readLine()) != null)
        {
        	ss = s.split("[ \t]+");

        	String path = ss[0];

        	AssetDescriptor assetStruct = new AssetDescriptor();
        	assetStruct.size = Long.parseLong(ss[1]);
        	assetStruct.file = new File(path);

        	if(ss.length <= 2 || (null == ss[2] || ss[2].length() == 0))
        	{
        	    assetStruct.textureFormat = 0;
        	}
        	else
        	{
        	    assetStruct.textureFormat = EngineGPUInfo.textureFormatFromString(ss[2]);
        	}
        	
        	Log.i(LOG_TAG, "Found asset: " + assetStruct.toString());

        	allAssets.add(assetStruct);
        }

        int minSupportedTextureFormat = 0;

        // A bitmask of the formats this device supports, tested against each asset's format value.
        int supportedTextureFormats = EngineGPUInfo.getTextureFormats();

        for(AssetDescriptor a : allAssets)
        {
        	if(0 == a.textureFormat)
        	    continue;

        	if((a.textureFormat & supportedTextureFormats) == 0)
        	    continue;

        	// Example: a supported mask of 0b0110 and assets with formats 2, 4 and 8. Format 8
        	// fails the AND test and the minimum of 2 and 4 is 2, so every asset with format 2 is
        	// returned.
        	if(0 == minSupportedTextureFormat || minSupportedTextureFormat > a.textureFormat)
        	{
        		minSupportedTextureFormat = a.textureFormat;
        	}
        }
        
        Log.i(LOG_TAG, "Supported formats : " + EngineGPUInfo.textureFormatsToString(supportedTextureFormats));
        Log.i(LOG_TAG, "Min supported texture format : " + EngineGPUInfo.textureFormatsToString(minSupportedTextureFormat));

        // Assets without a format (0) are never chosen here, only through the fallback below.
        if(0 != minSupportedTextureFormat)
        {
        	for(AssetDescriptor a : allAssets)
        	{
        		if(a.textureFormat == minSupportedTextureFormat)
        		{
        			result.add(a);
        		}
        	}
        }

        // Fallback when nothing matched: the single entry with the highest format value. The
        // comparison is strict, so the first one wins a tie. A format of 0 still beats the -1
        // start, so maxFormatDescriptor is set whenever allAssets is not empty.
        if(0 == result.size() && allAssets.size() > 0)
        {        
        	
        	AssetDescriptor maxFormatDescriptor = null;
        	int maxTextureFormat = -1;

        	// Example: formats 0 and 8 with 8 unsupported leave the result empty, so the fallback
        	// picks the format-8 asset, the highest value, even though the device does not support
        	// it.
        	for(AssetDescriptor a : allAssets)
        	{
        		if(a.textureFormat > maxTextureFormat)
        		{
        			maxFormatDescriptor = a;
        			maxTextureFormat = a.textureFormat;
        		}
        	}
        	
        	Log.i(LOG_TAG, "No assets chosen, using default: " + maxFormatDescriptor.toString());
            result.add(maxFormatDescriptor);
        }
        
    	for(AssetDescriptor a : result)
    	{
    		Log.i(LOG_TAG, "Chosen asset: " + a.toString());
    	}

        return result;
    }
}
