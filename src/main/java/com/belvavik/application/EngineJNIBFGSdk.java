/*
 * Bridges native engine code to the activity's BFGSdk wrapper. Native code calls the methods here,
 * and most of them post the matching wrapper call to the UI thread through
 * EngineUtils.runOnUiThreadAndRethrow, so a failure there comes back to native code as an
 * exception. init must run first. It creates the wrapper, registers this object as the observer
 * for five notifications by method name, and stores the native pointer. Those notification
 * handlers later move to the GL thread and call back into native code with that stored pointer.
 */
package com.belvavik.application;

import android.util.Log;
import android.widget.Toast;

import com.belvavik.annotation.UsedByNativeCode;

import java.util.Hashtable;

@UsedByNativeCode
public class EngineJNIBFGSdk {
	
    private static final String TAG = "EngineJNIBFGSdk";
 
    private EngineJNIActivity mParent   = null;
    /**
     * Native handle that each ...Native callback receives unchanged. It stays 0 until init
     * finishes.
     */
    private long              mSocialPtr = 0;
    
	public EngineJNIBFGSdk( EngineJNIActivity parent )
	{
        mParent = parent;
	}
    
    @UsedByNativeCode
    public void init( final long socialPtr ) throws Exception
    {
        Log.i(TAG, "BFGSdk init");
        
        // The block runs on the UI thread. An exception thrown inside it leaves init as an
        // exception carrying this message.
        EngineUtils.runOnUiThreadAndRethrow( mParent, "BFGSdk.onCreate() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception {
                
                // On a false result the wrapper is cleared before the throw, so init fails with no
                // observers registered.
                if( !mParent.getBFGSdk().onCreate() )
                {
                    // Clear BFGSdk
                    mParent.clearBFGSDK();
                    throw new Exception( "BFGSdk.onCreate() exception" );
                }
                
                EngineBFGSdk bfgSDK = mParent.getBFGSdk();
                // Each observer is registered by its method name as a string. Renaming
                // onMoreGamesClosed, onMainMenu, onWebBrowserClosed, onBrandingComplete or
                // onPlayhavenReward therefore needs the matching string changed too.
                bfgSDK.addNotificationObserver( EngineJNIBFGSdk.this, "onMoreGamesClosed", bfgSDK.getBfgManagerNotificationName( "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED" ) );
                bfgSDK.addNotificationObserver( EngineJNIBFGSdk.this, "onMainMenu", bfgSDK.getBfgManagerNotificationName( "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU" ) );
                bfgSDK.addNotificationObserver( EngineJNIBFGSdk.this, "onWebBrowserClosed", bfgSDK.getBfgManagerNotificationName( "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED" ) );
                bfgSDK.addNotificationObserver( EngineJNIBFGSdk.this, "onBrandingComplete", bfgSDK.getBfgBrandingViewControllerString( "BFGBRANDING_NOTIFICATION_COMPLETED" ) );
                
                bfgSDK.addNotificationObserver( EngineJNIBFGSdk.this, "onPlayhavenReward", bfgSDK.getBfgPlacementsNotificationName( "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD" ) );
            }
        });
        
        // The pointer is assigned only after the UI-thread block returns without throwing. A
        // failed init leaves it at 0.
        mSocialPtr = socialPtr;
    }
    
    @UsedByNativeCode
    public void onPlayhavenReward( Object notification )
    {
        // The notification payload must be a Hashtable, or the cast throws ClassCastException. A
        // missing "rewardName" key gives null, which is passed on to getTagFromPlayHavenReward as
        // is.
        Object rewardInfo = ((Hashtable<?, ?>) mParent.getBFGSdk().getObjectFromNSNotification( notification )).get( "rewardName" );
        final String rewardText = "Got Reward: " + mParent.getBFGSdk().getTagFromPlayHavenReward( rewardInfo );
        // The reward text is built on the calling thread, and only showing the toast is posted to
        // the UI thread.
        mParent.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast.makeText( mParent.getApplicationContext(), rewardText, Toast.LENGTH_LONG ).show();
                    }
                }
            );
    }

    @UsedByNativeCode
    public void bfgLog( final String methodName, final Object params ) throws Exception
    {
        EngineUtils.runOnUiThreadAndRethrow( mParent, "bfgLog() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
                mParent.getBFGSdk().bfgLog( methodName, params );
            }
        });
    }
    
    @UsedByNativeCode
    public void checkLogMethodExists( String methodName, int parameterCount ) throws Exception
    {
        // The returned method is discarded. The only effect the caller sees is whatever
        // getLogMethod throws.
        mParent.getBFGSdk().getLogMethod( methodName, parameterCount );  
    }

    @UsedByNativeCode
    public void showMoreGames() throws Exception
    {
        EngineUtils.runOnUiThreadAndRethrow( mParent, "showMoreGames() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
                mParent.getBFGSdk().showMoreGames();
                
            }
        });
    }

    @UsedByNativeCode
    public void done() throws Exception
    {
        EngineUtils.runOnUiThreadAndRethrow( mParent, "EngineJNIBFGSDK::done() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
                Log.i(TAG, "BFGSdk done");
                // The log line sits inside the UI block, so it is written only when the teardown
                // call actually runs.
                mParent.getBFGSdk().done( EngineJNIBFGSdk.this, false );
            }
        });
    }

    @UsedByNativeCode
    private boolean getNewsletterSent() throws Exception
    {
        // Unlike the other wrapper calls, this reads the flag on the caller's thread without
        // posting to the UI thread.
        return mParent.getBFGSdk().getNewsletterSent();
    }
    
    @UsedByNativeCode
    private void startSplash() throws Exception
    {
        // Shows the same newsletter view as displayNewsletter, through the same UI-thread path.
        EngineUtils.runOnUiThreadAndRethrow( mParent, "startSplash() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
                mParent.getBFGSdk().displayNewsletter();
            }
        });
    }
    
    @UsedByNativeCode
    private void resetSplash() throws Exception
    {
        EngineUtils.runOnUiThreadAndRethrow( mParent, "resetSplash() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
                // The sent flag is cleared first, so a later getNewsletterSent returns false. The
                // alert then tells the user about the reset.
                mParent.getBFGSdk().setNewsletterSent( false );
                mParent.getBFGSdk().displayAlertWithTitle( "Newsletter Splash Reset", "The Newsletter Splash Flag has been reset." );
            }
        });
    }
    @UsedByNativeCode
    public void onMoreGamesClosed( Object notification )
    {
        // The native callback is posted with runOnGLThread rather than run here. Native code
        // therefore receives it on that thread, with the pointer stored by init.
        mParent.runOnGLThread( new Runnable() {
            public void run() {
                Log.i(TAG, "onMoreGamesClosed");                
                onMoreGamesClosedNative( mSocialPtr ); 
            }
        });
    }
    
    @UsedByNativeCode
    public void onWebBrowserClosed( Object notification )
    {
        // Only logs. This notification triggers no native callback.
        Log.i(TAG, "onWebBrowserClosed");
    }
    
    @UsedByNativeCode
    public void onMainMenu( Object notification )
    {
        // Logs the same tag twice: once when the notification arrives, and again when the posted
        // runnable runs on the GL thread.
        Log.i(TAG, "handleMainMenu");                    
        mParent.runOnGLThread( new Runnable() {
            public void run() {
                
                Log.i(TAG, "handleMainMenu");                   
                onMainMenuNative( mSocialPtr );
                
            }
        });
    }
    
    /**
     * These natives are called only from the runnables posted by the notification handlers, always
     * with mSocialPtr.
     */
    @UsedByNativeCode
    public native void onMoreGamesClosedNative( long socialPtr );

    @UsedByNativeCode
    public native void onMainMenuNative( long socialPtr );
 
    @UsedByNativeCode
    public native void onBrandingCompleteNative( long socialPtr );
  	    
	@UsedByNativeCode
	public void onBrandingComplete( Object notification )
	{
		// Same pattern as onMoreGamesClosed: the native call is deferred to the GL thread with the
		// pointer stored by init.
		mParent.runOnGLThread( new Runnable() {
			public void run() {
				Log.i(TAG, "onBrandingComplete");
				onBrandingCompleteNative( mSocialPtr );
			}
		});
	}

	@UsedByNativeCode
    public void rateApp() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "rateApp() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	// The UI-thread wrappers from here on differ only in which wrapper method they
            	// call and in the message attached to a rethrown failure.
            	mParent.getBFGSdk().mainMenuRateApp();
            }
		});
    }
    
    @UsedByNativeCode
    public void resetRating() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "resetRating() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	mParent.getBFGSdk().resetRating();
            }
		});
    }
    
    @UsedByNativeCode
    public void displayNewsletter() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "displayNewsletter() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	mParent.getBFGSdk().displayNewsletter();
            }
		});
    }
	
    @UsedByNativeCode
    public void showTerms() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "showTerms() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
          		mParent.getBFGSdk().showTerms();
            }
		});
    }
    
    @UsedByNativeCode
    public void showPrivacy() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "showPrivacy() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	mParent.getBFGSdk().showPrivacy();
            }
		});
    }

    @UsedByNativeCode
    public void showSupport() throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "showSupport() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	mParent.getBFGSdk().showSupport();
            }
		});
    }

    @UsedByNativeCode
    public void tellAFriend( final String subject, final String body, final String exampleEmail ) throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, " tellAFriend() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception 
            {
            	// The three strings are captured as finals and passed to the wrapper unchanged on
            	// the UI thread.
            	mParent.getBFGSdk().tellAFriend( subject, body, exampleEmail );
            }
		});
    }
    
    @UsedByNativeCode
    public void showAds( final boolean bShowAds ) throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "showAds() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception 
            {
            	// The flag is captured as final so the UI-thread runnable sees the value from the
            	// moment of the call.
            	mParent.getBFGSdk().showAds( bShowAds );
            }
		});
    }
    
    @UsedByNativeCode
    public void setAdsLayout( final int layout ) throws Exception
    {
    	EngineUtils.runOnUiThreadAndRethrow( mParent, "setAdsLayout() exception", new EngineUtils.RunnableWithThrows() {
            public void run() throws Exception
            {
            	// Logs the raw layout integer before passing it through, so the logcat shows the
            	// value native code sent.
            	Log.i(TAG, "setAdsLayout " + layout);
            	mParent.getBFGSdk().setAdsLayout( layout );
            }
		});
    }
}
