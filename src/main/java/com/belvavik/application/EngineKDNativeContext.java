/*
 * Loads an optional class by reflection and drives it through the activity lifecycle. If the class
 * exists, the constructor resolves its constructor and its start, stop and onActivityResult
 * methods, creates an instance bound to the activity, registers a delegate that forwards activity
 * results to it, and starts it. If the lookup or any later reflective step fails, the instance
 * stays null and start, stop and result forwarding do nothing. done stops the instance and
 * unregisters the delegate.
 */
package com.belvavik.application;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// Reflection wrapper around the optional KDNativeContext class.
public class EngineKDNativeContext
{
    /**
     * Only activity results are forwarded, and the delegate returns false whether or not an
     * instance exists.
     */
    private EngineJNIActivity.ActivityResultDelegate mActivityDelegate =
        new EngineJNIActivity.ActivityResultDelegate()
    {
        @Override
        public void onActivityStart() {}
        
        @Override
        public void onActivityStop() {}
        
        @Override
        public void onResume() {}
        
        @Override
        public void onPause() {}
            
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data)
        {
            if (mKDNativeContext != null)
            {
                try
                {
                    mOnActivityResultMethod.invoke(mKDNativeContext, requestCode, resultCode, data);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return false;
        }
    };
    
    private EngineJNIActivity mActivity = null;
    
    private Class<?> mKDNativeContextClass = null;
    private Method mOnActivityResultMethod = null;
    private Method mStartMethod = null;
    private Method mStopMethod = null;    

    private Object mKDNativeContext = null;
    
    public EngineKDNativeContext(EngineJNIActivity activity)
    {
        mActivity = activity;
        
        try
        {
            mKDNativeContextClass = Class.forName("com.g5e.KDNativeContext");
        }
        catch (ClassNotFoundException e)
        {
            Log.i("engine", "KDNativeContext class not found");
            // Leaves every reflective field null, so isValid returns false.
            return;
        }
        
        Log.i("engine", "KDNativeContext class found");
        
        try
        {
            Constructor<?> constructor = mKDNativeContextClass.getConstructor(Context.class);
            mStartMethod = mKDNativeContextClass.getMethod("start");
            mStopMethod = mKDNativeContextClass.getMethod("stop");
            mOnActivityResultMethod = mKDNativeContextClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
                
            // The delegate is registered and start is called only after all lookups and
            // construction have succeeded.
            mKDNativeContext = constructor.newInstance(activity);
            mActivity.registerActivityResultDelegate(mActivityDelegate);

            start();                
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }        
    }
    
    public void done()
    {
        // Clearing mActivity makes a second done call do nothing.
        if (mActivity != null)
        {
            stop();

            mActivity.unregisterActivityResultDelegate(mActivityDelegate);
            
            mActivity = null;
        }
    }
    
    public boolean isValid()
    {
        return mKDNativeContext != null;
    }
    
    private void start()
    {
        if (mKDNativeContext != null)
        {
            try
            {
                // The native library is loaded before the instance's start method is invoked.
                System.loadLibrary("xpromo");
                mStartMethod.invoke(mKDNativeContext);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private void stop()
    {
        if (mKDNativeContext != null)
        {
            try
            {
                mStopMethod.invoke(mKDNativeContext);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
