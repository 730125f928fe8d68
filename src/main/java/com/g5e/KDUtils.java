/*
 * Static helpers for device and app facts: storage paths, a device identifier, raw file-descriptor
 * wrapping, URL query lookup and mail intents, screen metrics with per-device corrections,
 * manifest metadata and fullscreen flags. Most methods catch failures and fall back to another
 * source or return null rather than throwing. getDisplayMetrics keeps its result in the static
 * m_DisplayMetrics and is synchronized, so calls are serialized around that cache. isTabletDisplay
 * builds on getDisplayMetrics, and intentForURL builds on getQueryParameter.
 */
package com.g5e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class KDUtils {

    /**
     * Returns the app's private files directory; if the Context lookup throws, the path is built
     * from the data directory and package name instead, and that fallback ends with a separator
     * while the primary result does not.
     */
    public static String getInternalDataPath(Context _context) {
        String result = null;
        try {
            result = _context.getFilesDir().getAbsolutePath();
        }
        catch (Throwable t) {
            result = Environment.getDataDirectory().getAbsolutePath() + "/data/" + _context.getPackageName() + "/files/";
        }
        return result;
    }

    /**
     * Same scheme as getInternalDataPath, applied to the private cache directory.
     */
    public static String getInternalCachePath(Context _context) {
        String result = null;
        try {
            result = _context.getCacheDir().getAbsolutePath();
        }
        catch (Throwable t) {
            result = Environment.getDataDirectory().getAbsolutePath() + "/data/" + _context.getPackageName() + "/cache/";
        }
        return result;
    }

    public static String getExternalDataPath(Context _context) {
        String result = null;
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the
            // NullPointerException then lands in the catch, which assembles the conventional path
            // under the external storage root.
            result = _context.getExternalFilesDir(null).getAbsolutePath();
        }
        catch (Throwable t) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + _context.getPackageName() + "/files/";
        }
        return result;
    }

    public static String getExternalCachePath(Context _context) {
        String result = null;
        try {
            result = _context.getExternalCacheDir().getAbsolutePath();
        }
        catch (Throwable t) {
            // Falls back to the internal cache rather than building an external path, so the
            // result may point at internal storage.
            result = getInternalCachePath(_context);
        }
        return result;
    }

    /**
     * Returns the first usable identifier among the secure Android ID, the telephony device ID and
     * a "deviceid" string kept in shared preferences; returns null if all three are missing.
     */
    public static String getUDID(Context _context) {
        String result = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID or the single hard-coded value counts as unusable and triggers the fallbacks.
        if (result == null || result.equals("9774d56d682e549c")) {
            try {
                final TelephonyManager telephonyManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
                // Any throwable here, such as a missing phone-state permission, resets result to
                // null so the preference lookup runs next.
                result = telephonyManager.getDeviceId();
            }
            catch (Throwable t) {
                result = null;
            }
            if (result == null) {
                // Only reads the preference; it yields a value only if something has already
                // stored one under that key.
                SharedPreferences sharedPrefs = _context.getSharedPreferences("com.arellomobile.android.push.deviceid", Context.MODE_PRIVATE);
                result = sharedPrefs.getString("deviceid", null);
            }
        }
        return result;
    }

    /**
     * Wraps a raw descriptor number in a ParcelFileDescriptor that takes ownership of it. From API
     * 13 the public adoptFd does this; on earlier releases the private descriptor field of a fresh
     * FileDescriptor is set by reflection and the hidden one-argument constructor is invoked. Any
     * reflection failure is printed and null is returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static final ParcelFileDescriptor adoptParcelFd(int _fd) {
        ParcelFileDescriptor result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            result = ParcelFileDescriptor.adoptFd(_fd);
        }
        else {
            try {
                Field fdField = FileDescriptor.class.getDeclaredField("descriptor");
                fdField.setAccessible(true);

                FileDescriptor fd = new FileDescriptor();
                fdField.setInt(fd, _fd);

                Constructor<ParcelFileDescriptor> constructor = ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
                constructor.setAccessible(true);
                result = constructor.newInstance(fd);
            }
            catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Cache for getDisplayMetrics. It stays null until a call is made with an Activity whose
     * orientation needed no swap; afterwards that same object is returned to every caller,
     * whatever Context they pass.
     */
    private static DisplayMetrics m_DisplayMetrics;
    public static String getQueryParameter(String _uriString, String _key) {
		// Looks up a query parameter by scanning the raw query string instead of using Uri.getQueryParameter.
        String result = null;
        int queryIdx = _uriString.indexOf('?');
        if (queryIdx != -1)
        {
            // Take everything after the '?'.
            String queryString = _uriString.substring(queryIdx + 1);

            // The key is percent-encoded before searching, so a key such as "a b" is matched as
            // "a%20b" in the raw query.
            int keyLength;
            int keyIdx;

            // Include the '=' in the key length.
            keyLength = 1 + (_key = Uri.encode(_key, null)).length();
            keyIdx = 0;

            // Look for "key=" at the start of the query or right after an '&'.
            while (keyIdx <= queryString.length() - keyLength && (keyIdx = queryString.indexOf(_key, keyIdx)) != -1)
            {
                // Position where '=' must sit if this occurrence is a whole key; a hit inside
                // "xbody=" for key "body" fails the preceding-character check below, and the scan
                // resumes past it.
                int valueIdx = keyIdx + keyLength - 1;
                if (valueIdx < queryString.length() && queryString.charAt(valueIdx) == '=')
                {
                    if ((keyIdx == 0 || queryString.charAt(keyIdx - 1) == '&'))
                    {
                        // The value runs up to the next '&' or the end of the query.
                        valueIdx = queryString.indexOf('&', keyIdx);
                        if (valueIdx == -1)
                        {
                            valueIdx = queryString.length();
                        }

                        result = Uri.decode(queryString.substring(keyIdx + keyLength, valueIdx));
                        break;
                    }
                }
                // Resuming after the expected '=' position keeps the same occurrence from being
                // found again; once keyIdx passes the length limit, the loop condition ends the
                // scan.
                keyIdx = valueIdx + 1;
            }

        }
        return result;
    }

    /**
     * Returns screen size and density: the full physical display on API 19 and later, the
     * app-usable area before that. For an Activity that requests landscape or portrait, width and
     * height are swapped when they disagree with that request. A swapped result and any result for
     * a non-Activity Context are not cached, so later calls measure again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    synchronized public static DisplayMetrics getDisplayMetrics(Context _context) {
        if (m_DisplayMetrics != null) {
            return m_DisplayMetrics;
        }

        DisplayMetrics result = new DisplayMetrics();
        Display display = ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealMetrics(result);
        }
        else {
            display.getMetrics(result);
        }

        if (_context instanceof Activity) {
            int requestedOrientation = ((Activity)_context).getRequestedOrientation();
            boolean landscapeRequired = (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            boolean portraitRequired = (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if ((landscapeRequired && result.widthPixels < result.heightPixels) || (portraitRequired && result.widthPixels > result.heightPixels)) {
                int temp = result.widthPixels;
                result.widthPixels = result.heightPixels;
                result.heightPixels = temp;
            }
            else {
                // Caching happens before the device adjustments below, but they modify this same
                // object, so the cache holds the adjusted values and later calls return it without
                // adjusting again.
                m_DisplayMetrics = result;
            }
        }

        // Workaround for Honeycomb (API 11-12)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Subtracts 48 pixels from the shorter side; for example, 1280x800 becomes 1280x752.
            if (result.heightPixels < result.widthPixels) {
                result.heightPixels -= 48;
            }
            else {
                result.widthPixels -= 48;
            }
        }

        // Workaround for Kindle Fire
        else if (Build.MODEL.equals("Kindle Fire")) {
            // Same scheme with 20 pixels for one model string; for example, 1024x600 becomes
            // 1024x580.
            if (result.heightPixels < result.widthPixels) {
                result.heightPixels -= 20;
            }
            else {
                result.widthPixels -= 20;
            }
        }

        // Workaround for HTC One X
        else if (Build.MODEL.equals("HTC One X")) {
            // Only xdpi and ydpi change here, and those are the values isTabletDisplay divides by.
            result.xdpi = 312;
            result.ydpi = 312;
        }

        return result;
    }

    /**
     * Estimates the diagonal in inches from pixel size and density, rounded to the nearest whole
     * inch, and counts 7 or more as a tablet. Example: 1280x800 at 160 dpi on both axes gives
     * (1638400 + 640000) / 25600 = 89, whose root of 9.43 rounds to 9, so the result is true.
     */
    static public boolean isTabletDisplay(Context _context) {
        DisplayMetrics metrics = getDisplayMetrics(_context);
        double diagonalSquared = (metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels) / (metrics.xdpi * metrics.ydpi);
        int displayInches = (int)Math.floor(0.5 + Math.sqrt(diagonalSquared));
        return (displayInches >= 7);
    }

    /**
     * Implemented in native code; a call throws UnsatisfiedLinkError if the library providing it
     * has not been loaded.
     */
    static native String getLocalized(String _key);

    /**
     * Reads a manifest meta-data value as a string, trying the calling Activity's own entry first
     * and then the application's. Any failure is swallowed, including a missing key whose null
     * value throws on toString, so the result is null when neither level has the key.
     */
    public static String getMetaDataString(Context _context, String _key) {
        String result = null;
        if (_context instanceof Activity) {
            try {
                ActivityInfo activityInfo = _context.getPackageManager().getActivityInfo(((Activity)_context).getIntent().getComponent(),PackageManager.GET_META_DATA);
                Bundle metaData = activityInfo.metaData;
                Object metaDatum = metaData.get(_key);
                result = metaDatum.toString();
            }
            catch(Throwable t) {}
        }
        if (result == null) {
            try {
                ApplicationInfo applicationInfo = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = applicationInfo.metaData;
                Object metaDatum = metaData.get(_key);
                result = metaDatum.toString();
            }
            catch(Throwable t) {}
        }
        return result;
    }

    /**
     * Builds a VIEW intent for the URL. Only a mailto URL that carries a body parameter becomes a
     * SEND intent, with to, cc, subject and body extras taken from the URL.
     */
    public static Intent intentForURL(String _url) {
		Uri uri = Uri.parse(_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (MailTo.isMailTo(_url))
        {
            String body = KDUtils.getQueryParameter(_url, "body");
            if (body != null)
            {
                // A body counts as HTML only when it begins with the exact lowercase "<html>" tag.
                boolean isHTML = body.startsWith("<html>");
                // For one manufacturer name on API 16 and later, HTML bodies go out as raw markup:
                // the MIME type stays text/html, but the markup is put in EXTRA_TEXT and no
                // EXTRA_HTML_TEXT is added.
                boolean isBuggyHTML = isHTML && Build.MANUFACTURER.equalsIgnoreCase("amazon") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.setType(isHTML ? "text/html" : "text/plain");

                MailTo mailto = MailTo.parse(_url);
                String to = mailto.getTo();
                if (to != null && !to.isEmpty())
                {
                    // To and cc are each passed as a one-element array holding the whole string
                    // that MailTo returned, without splitting on commas.
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
                }

                String cc = mailto.getCc();
                if (cc != null && !cc.isEmpty())
                {
                    intent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
                }

                String subj = mailto.getSubject();
                if (subj != null && !subj.isEmpty())
                {
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
                }

                if (isHTML && !isBuggyHTML)
                {
                    // EXTRA_TEXT gets the rendered styled text, and EXTRA_HTML_TEXT keeps the
                    // original markup.
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
                    intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, body);
                } else
                {
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                }
            }
        }

        return intent;
    }

    /**
     * Hides the system bars as far as the running release allows. From API 19 it uses immersive
     * sticky mode with hidden navigation; from API 16, low profile plus fullscreen with a stable
     * layout; from API 14, low profile plus fullscreen; below that, nothing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setFullscreenUiVisibility(View _view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE );
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            _view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN );
        }
    }

}
