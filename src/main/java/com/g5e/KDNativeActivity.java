/*
 * Hosts the native "main" library as an Android activity. onCreate loads the library, starts the
 * native context and passes an argument list to onCreateNative before the base class runs.
 * Lifecycle, memory and activity-result events are then forwarded to native code or to the
 * context. Destruction ends the native side, stops the context and exits the process. A pause
 * while finishing schedules that same teardown. Back presses and search requests are swallowed.
 */
package com.g5e;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KDNativeActivity extends KDActivity {

    protected void onCreate(Bundle icicle) {
        try {
            System.loadLibrary("main");
            m_NativeContext.start();
            KDNativeNotification.init(this);

            final List<String> arguments = new ArrayList<String>();
            arguments.add(getPackageName());
            // Screen size is tested on the longer and shorter sides, so orientation does not
            // matter: 800x480 qualifies, but 640x480 does not because 640 is under 720.
            final DisplayMetrics dm = KDUtils.getDisplayMetrics(this);

            // Pass "-2x" on large screens unless the board is listed as low-end.
            if (Math.max(dm.widthPixels, dm.heightPixels) >= 720 && Math.min(dm.widthPixels, dm.heightPixels) >= 480) {
                // When BOARD reports "unknown", the DEVICE name is checked against the list
                // instead.
                final String board;
                if (android.os.Build.BOARD.equals("unknown"))
                    board = android.os.Build.DEVICE;
                else
                    board = android.os.Build.BOARD;
                // A negative result means the name is absent. Matching is case sensitive, which is
                // why both "msm" and "MSM" are listed.
                if (Arrays.binarySearch(LOWEND_BOARDS, board) < 0) {
                    arguments.add("-2x");
                }
            }

            onCreateNative(arguments.toArray(new String[] {}));
        } catch (Throwable e) {
            // Any failure, including a library that cannot load, is printed and the activity
            // finishes; super.onCreate still runs afterwards.
            e.printStackTrace();
            finish();
        }

        super.onCreate(icicle);
    }

    protected void onDestroy() {
        // Native teardown runs before the base class and the context stop, and then the process
        // exits.
        onDestroyNative();
        super.onDestroy();
        m_NativeContext.stop();
        System.runFinalizersOnExit(true);
        System.exit(0);
    }

    protected void onResume() {
        onResumeNative();
        super.onResume();
    }

    protected void onPause() {
        onPauseNative();
        super.onPause();
        // When finishing, onDestroy is posted to the handler, so native teardown and process exit
        // happen soon after this pause returns.
        if (isFinishing())
            m_Handler.post( new Runnable() {
                @Override public void run() { onDestroy(); }
            });
        // Every pause tells the backup service that app data may have changed.
        m_BackupManager.dataChanged();
    }

    @Override public void onBackPressed() {}
    @Override public boolean onSearchRequested() { return false; }

    @Override public void onLowMemory() {
        onLowMemNative();
        super.onLowMemory();
    }

    @Override public void onTrimMemory(int level) {
        // Every trim level is handled the same way as a low-memory event.
        onLowMemNative();
        super.onTrimMemory(level);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_NativeContext.onActivityResult(requestCode, resultCode, data);
    }

    private native void onCreateNative(String[] arguments);
    private native void onPauseNative();
    private native void onResumeNative();
    private native void onDestroyNative();
    private native void onLowMemNative();

    private final KDNativeContext m_NativeContext = new KDNativeContext(this);
    private final BackupManager m_BackupManager = new BackupManager(this);

    // Must stay sorted: searched with Arrays.binarySearch.
    private static final String [] LOWEND_BOARDS =
    {
        "7x27", "8x50", "A10", "A101IT", "A50", "A853", "BOARDIO", "E10i", "E15i", "EVE", "GT-I5500", "GT-I5500B", "GT-I5503", "GT-I5503T",
        "GT-I5508", "GT-I5700", "GT-I5800", "GT-I5801", "GT-I7680", "GT-I9088", "Jive", "LUSHAN", "MID", "MSM", "MULBERRY", "N600", "N80",
        "OMAP", "OMAP_SS", "OMS_TTD", "P722G", "P726CU", "P729B", "Picasso", "QSD8650A_ST1X", "S7", "SCH-R880", "SHI03", "SO-01B", "SPH-D700",
        "SPH-M910", "SPH-M920", "SonyEricssonE10a", "SonyEricssonE10i", "SonyEricssonE15i", "SonyEricssonSO-01B", "SonyEricssonX10a",
        "SonyEricssonX10i", "SonyEricssonX10iv", "U20a", "U20i", "U810", "U8220", "WT18i", "X10a", "X10i", "X8", "a1", "a10", "a50", "alessi",
        "aloha", "blade", "bravo", "calgary", "choles", "delta", "dream", "es209ra", "espresso", "eve", "g7a", "hero", "heroc", "imx51_BBG",
        "imx51_bbg", "inc", "joecdma", "k4", "latte", "legend", "lepad_001b", "lepad_001n", "lephone_001w", "lephone_002e", "lephone_002w",
        "liberty", "liquid_a1", "mahimahi", "marvel", "mooncake", "morr", "morrison", "motus", "msm", "msm7201a_surf", "msm7627_ffa", "passion",
        "pecan", "qilin", "qsd8250_surf", "qsd8650a_st1x", "qsd8k_s7", "raise", "reepad", "s7", "salsa", "sapphire", "sholes", "sholest",
        "shooter", "smdk6410", "streak", "supersonic", "swift", "tcc8900", "tcc8900_evm", "tg03", "thunderc", "thunderg", "titanium", "trout",
        "ttu_skt", "umts_sholes", "v9", "venue", "woody", "zii_lushan"
    };
}
