package com.g5e;

import android.content.Context;
import android.content.Intent;

/**
 * Java side of the native xpromo library. The library must be loaded before start() is called.
 */
public class KDNativeContext {

    private final Context m_Context;

    public KDNativeContext(Context _context) {
        m_Context = _context;
    }

    public void start() {
        onStartNative(m_Context);
    }

    public void stop() {
        onStopNative();
    }

    public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
        onActivityResultNative(_requestCode, _resultCode, _data);
    }

    private native void onStartNative(Context _context);
    private native void onStopNative();
    private native void onActivityResultNative(int _requestCode, int _resultCode, Intent _data);
}
