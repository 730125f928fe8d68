package com.g5e;

import android.app.Activity;
import android.os.Handler;

/**
 * Base of the library's activities; holds the handler that posts work to the UI thread.
 */
public class KDActivity extends Activity {
    protected final Handler m_Handler = new Handler();
}
