/*
 * Declares the static native entry points of the engine library. loadLibraries loads the
 * "application" library and has to run before any native method is called. create returns a
 * handle, every other method takes that handle as its first argument, and destroy releases it.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public class EngineJNILib
{
    public static void loadLibraries()
    {
        System.loadLibrary( "application" );
    };

    /**
     * A non-zero handle still needs a successful init before use; callers destroy it if init
     * returns false.
     */
    public static native long create( EngineJNIActivity jniActivity, EngineJNIGLThread jniRenderer, AssetManager assetManager, String zipFileName, String zipNamesPrefix );
    public static native long destroy( long handle );

    public static native void resize( long handle, int width, int height );
    public static native boolean init( long handle );

    public static native void run( long handle );
    public static native void done( long handle );

    public static native void onNotificationReceived( long handle, int notificationType, String userData );
    public static native void onPushNotificationDeviceTokenReceived( long handle, String token );

    public static native void setCloseMessage( long handle );

    public static native void idle( long handle, boolean blockingMode );

    public static native void queueKeyEvent( long handle, int keyCode, int state, int unicodeChar );
    public static native void queueMotionEvent( long handle, int action, float x, float y, float pressure, int pointerId );
    public static native void setInputEnabled( long handle, boolean enable );

    public static native void onOrientationChanged( long handle );

    public static native void invalidateGraphicsDeviceObjects( long handle );

    public static native void setPause( long handle, boolean pause );
    public static native void setActive( long handle, boolean active );
}
