/*
 * Implements EngineJavaCInterface by forwarding calls to EngineJNILib with one stored application
 * handle. init creates the handle and keeps it only if native init succeeds; otherwise it destroys
 * the handle and stores 0. Every other method except loadLibraries does nothing while the handle
 * is 0, so calls before init, after a failed init or after done have no effect.
 */
package com.belvavik.application;

import android.content.res.AssetManager;

public class EngineJNILibInterface implements EngineJavaCInterface
{
    /**
     * Native application handle; 0 means there is no live native application.
     */
    private long mApplication;

    @Override
    public void loadLibraries()
    {
        EngineJNILib.loadLibraries();
    };

    @Override
    public boolean init(EngineJNIActivity jniActivity, EngineJNIGLThread jniRenderer, AssetManager assetManager, String zipFileName, String zipNamesPrefix)
    {
        // The handle is created before init so that a failed init can still be destroyed.
        mApplication = EngineJNILib.create(jniActivity, jniRenderer, assetManager, zipFileName, zipNamesPrefix);

        boolean result = true;

        if (!EngineJNILib.init(mApplication))
        {
            EngineJNILib.destroy(mApplication);
            mApplication = 0;

            result = false;
        }

        return result;
    }

    @Override
    public void run()
    {
        if (mApplication != 0)
        {
            EngineJNILib.run(mApplication);
        }
    }

    @Override
    public void resize(int width, int height)
    {
        if (mApplication != 0)
        {
            EngineJNILib.resize(mApplication, width, height);
        }
    }

    @Override
    public void done()
    {
        if (mApplication != 0)
        {
            // Native shutdown runs before destroy on the same handle. Clearing the handle
            // afterwards turns a second done into a no-op.
            EngineJNILib.done(mApplication);
            EngineJNILib.destroy(mApplication);
            mApplication = 0;
        }
    }

    @Override
    public void onNotificationReceived(int notificationType, String userData)
    {
        if (mApplication != 0)
        {
            EngineJNILib.onNotificationReceived(mApplication, notificationType, userData);
        }
    }

    @Override
    public void onPushNotificationDeviceTokenReceived(String token)
    {
        if (mApplication != 0)
        {
            EngineJNILib.onPushNotificationDeviceTokenReceived(mApplication, token);
        }
    }

    @Override
    public void setCloseMessage()
    {
        if (mApplication != 0)
        {
            EngineJNILib.setCloseMessage(mApplication);
        }
    }

    @Override
    public void idle(boolean blockingMode)
    {
        if (mApplication != 0)
        {
            EngineJNILib.idle(mApplication, blockingMode);
        }
    }

    @Override
    public void queueKeyEvent(int keyCode, int state, int unicodeChar)
    {
        if (mApplication != 0)
        {
            EngineJNILib.queueKeyEvent(mApplication, keyCode, state, unicodeChar);
        }
    }

    @Override
    public void queueMotionEvent(int action, float x, float y, float pressure, int pointerId)
    {
        if (mApplication != 0)
        {
            EngineJNILib.queueMotionEvent(mApplication, action, x, y, pressure, pointerId);
        }
    }

    @Override
    public void setInputEnabled(boolean enable)
    {
        if (mApplication != 0)
        {
            EngineJNILib.setInputEnabled(mApplication, enable);
        }
    }

    @Override
    public void onOrientationChanged()
    {
        if (mApplication != 0)
        {
            EngineJNILib.onOrientationChanged(mApplication);
        }
    }

    @Override
    public void invalidateGraphicsDeviceObjects()
    {
        if (mApplication != 0)
        {
            EngineJNILib.invalidateGraphicsDeviceObjects(mApplication);
        }
    }

    @Override
    public void setPause(boolean pause)
    {
        if (mApplication != 0)
        {
            // Like the other forwarders, this does nothing while no native application exists.
            EngineJNILib.setPause(mApplication, pause);
        }
    }

    @Override
    public void setActive(boolean active)
    {
        if (mApplication != 0)
        {
            EngineJNILib.setActive(mApplication, active);
        }
    }
}
