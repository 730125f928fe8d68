/*
 * Connects an Android activity to an external SDK that is reached only through reflection, so this
 * class loads even when that SDK's jar is absent. init() looks up the SDK classes and the Method
 * handles once, initializes the manager and purchase singletons, registers a screen on/off
 * receiver and subscribes to cold and warm start notifications. If any of these steps fails,
 * init() reports through the activity and returns false. The lifecycle forwarders then relay to
 * the SDK, but they skip the SDK until onCreate() has set mInit, and mPaused and mShowAds decide
 * whether a resume also restarts ads. done() undoes the registrations and destroys the manager.
 */
package com.belvavik.application;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.belvavik.annotation.UsedByNativeCode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EngineBFGSdk {
	private static final String TAG = "EngineBFGSdk";
	
	/**
	 * Set only by onCreate(), not by init(). The lifecycle forwarders, done(), cleanup and
	 * observer removal all check it, so any SDK call before onCreate() is skipped.
	 */
	private boolean 					mInit;
	private Class<?>					mNSNotificationClass;
	/**
	 * Method handles are resolved in init() and stay null until then, so a wrapper called before a
	 * successful init() fails with an exception that it either catches or rethrows.
	 */
	private Method						mBfgSettingsGetStringMethod;
	private Method 						mBfgPurchaseStartUsingServiceMethod;
	private Method 						mBfgPurchaseStopUsingServiceMethod;
	private Method 						mBfgPurchaseResumeUsingServiceMethod;
	private Method						mBfgPurchaseRestorePurchaseMethod;
	private Method						mBfgPurchaseProductInformationMethod;
	private Method						mBfgPurchaseAcquireProductInformationMethod;
	private Method						mBfgPurchaseBeginPurchaseMethod;	
	private Method						mBfgPurchaseCompletePurchaseMethod;
	private Method						mBfgPurchaseCleanupServiceMethod;
	private Method						mBfgPurchaseIsPurchasedMethod;
	private Method						mBfgPurchaseSharedInstanceMethod;
	private Method						mBfgPurchaseSetupServiceMethod;
	private Method						mBfgPurchaseHandleActivityResultMethod;
	private Method						mEngineBFGManagerNotificationApplicationResignedMethod;
	private Method						mEngineBFGManagerStopAdsMethod;	
	private Method						mEngineBFGManagerStartAdsMethod;
	private Method						mEngineBFGManagerActivityFinishedMethod;
	private Method						mEngineBFGManagerShowSupportMethod;
	private Method						mEngineBFGManagerShowPrivacyMethod;
	private Method						mEngineBFGManagerShowTermsMethod;
	private Method						mEngineBFGManagerShowMoreGamesMethod;
	private Method						mEngineBFGManagerResumeMethod;
	private Method						mEngineBFGManagerStopMethod;
	private Method						mEngineBFGManagerInitializeWithActivityMethod;
	private Method						mEngineBFGManagerSharedInstanceMethod;
	private Method						mEngineBFGManagerActivityCreatedMethod;
	private Method						mEngineBFGManagerStartBrandingMethod;
	private Method						mEngineBFGManagerPauseMethod;
	private Method						mEngineBFGManagerDestroyMethod;
	private Method						mNSNotificationDefaultCenterMethod;
	private Method						mNSNotificationRemoveObserverMethod;
	private Method						mBfgRatingResetMethod;
	private Method						mBfgRatingMainMenuRateAppMethod;
	private Method						mBfgUtilsDisplayAlertWithTitleMethod;
	private Method						mBfgUtilsGetAppIdentifierMethod;
	private Method						mBfgSplashSetNewsletterSentMethod;
	private Method						mBfgSplashDisplayNewsletterMethod;
	private Method						mBfgSplashGetNewsletterSentMethod;
	private Method						mBfgGameReportingSharedInstanceMethod;
	private Method						mPlayHavenRewardGetTagMethod;

	/**
	 * Instance returned by the manager's sharedInstance() after initializeWithActivity; it is the
	 * target of every manager instance-method call.
	 */
	private Object						mEngineBFGManager;
	private Class<?> 					mEngineBFGManagerClass;
	private Class<?> 					mNSNotificationCenterClass;
	private Class<?> 					mBfgPurchaseClass;
	private Class<?> 					mBfgPlacementsClass;
	/**
	 * Purchase singleton. It stays null if its sharedInstance() throws in init().
	 */
	private Object						mBfgPurchase;
	private Class<?> 					mBfgSplashClass;
	private Class<?> 					mBfgUtilsClass;
	private Class<?> 					mBfgRatingClass;
	private Class<?> 					mBfgGameReportingClass;
	private Object						mNSNotificationDefaultCenter;
	/**
	 * Target object for the reporting methods that bfgLog() invokes.
	 */
	private Object						mBfgGameReporting;

	private Class<?> 					mBfgBrandingViewControllerClass;
	private Class<?> 					mBfgSettingsClass;
	private Class<?> 					mPlayHavenRewardClass;

	/**
	 * Used only to add observers; observers are removed directly through
	 * mNSNotificationRemoveObserverMethod on the default center.
	 */
	private EngineBFGSdkNotificationCenter mEngineBFGSdkNotificationCenter;
	
	private EngineJNIActivity 			mActivity;
	/**
	 * Set after startUsingService succeeds; onCreate() uses it to avoid starting the purchase
	 * service a second time.
	 */
	private boolean 					mBfgStarted;
	/**
	 * True between onPause() and onResume(); onCreate() resumes the SDK only while this is false.
	 */
	private boolean 					mPaused;
	/**
	 * Last requested ad visibility; the resume paths restart ads only when it is true.
	 */
	private boolean 					mShowAds;
	private int 						mAdsLayout;
	/**
	 * Public flag written outside this class; onCreate() starts the purchase service only when it
	 * is set.
	 */
	public boolean 							mJActivityStarted;

	private Class<?>					mBfgScreenReceiverClass;
	/**
	 * Created reflectively in init(), registered for screen on/off broadcasts there, and
	 * unregistered in done().
	 */
	private Object						mBfgScreenReceiver;

	private Bundle						mIcicle;
	
	/**
	 * Only stores its arguments; no SDK call happens until init().
	 */
	public EngineBFGSdk(EngineJNIActivity pActivity, Bundle savedInstanceState)
	{
		mIcicle = savedInstanceState;
		mShowAds = false;
		mActivity = pActivity;
		// Default layout value passed unchanged to startAds until setAdsLayout() replaces it.
		mAdsLayout = 2;
	}

    /**
     * Decides whether a value can be passed as-is for a reflective parameter type. For example,
     * Integer 5 against int.class is compatible through the wrapper check, and a String against
     * int.class is not.
     */
    private static boolean isCompatible (Object candidate, Class<?> methodParam) throws Exception {
    	boolean compatible = false;
        if (candidate == null) {
        	// Null fits any reference parameter but cannot be unboxed into a primitive.
        	compatible = !methodParam.isPrimitive();
        } else {
        	compatible = methodParam.isInstance(candidate);
        	if (!compatible) {
        		// isInstance is false for every primitive class, so a boxed value needs the
        		// wrapper check to match a primitive parameter.
        		compatible = methodParam.isPrimitive() && isWrapperTypeOf(candidate.getClass(), methodParam);
        	}
        }
        return compatible;
    }
    
    /**
     * Wrapper classes declare a static TYPE field holding their primitive class, so Integer.TYPE
     * equals int.class and the result is true. A class without a declared TYPE field, such as
     * String, throws NoSuchFieldException, which is swallowed here, and the result is false.
     */
    private static boolean isWrapperTypeOf (Class<?> candidate, Class<?> methodParam) throws Exception {
    	boolean wrapper = false;
    	try {
    		if (!candidate.isPrimitive()) {
    			wrapper = candidate.getDeclaredField("TYPE").get(null).equals(methodParam);
    		}
    	}
		catch (NoSuchFieldException nsfex) {
		}
		catch (Exception ex) {
    		throw ex;
    	}
    	return wrapper;
    }

    /**
     * Runs in three stages (class lookup, method lookup, SDK start-up), and each stage reports
     * through the activity and returns false on failure. It must succeed before the other methods
     * are usable, and it leaves mInit for onCreate() to set.
     */
    public boolean init()
	{
    	try {
			mEngineBFGManagerClass = Class.forName("com.bigfishgames.bfglib.bfgManager");
			mNSNotificationCenterClass = Class.forName("com.bigfishgames.bfglib.NSNotificationCenter");
			mBfgPurchaseClass = Class.forName("com.bigfishgames.bfglib.bfgPurchase");
			mBfgPlacementsClass = Class.forName("com.bigfishgames.bfglib.bfgPlacements");
			mBfgSplashClass = Class.forName("com.bigfishgames.bfglib.bfgSplash");
		
			mBfgUtilsClass = Class.forName("com.bigfishgames.bfglib.bfgUtils");
			mBfgRatingClass = Class.forName("com.bigfishgames.bfglib.bfgRating");
		
			mBfgGameReportingClass = Class.forName("com.bigfishgames.bfglib.bfgGameReporting");
			mNSNotificationClass		= Class.forName("com.bigfishgames.bfglib.NSNotification");
		
			mBfgBrandingViewControllerClass = Class.forName("com.bigfishgames.bfglib.bfgBrandingViewController");
			mBfgSettingsClass = Class.forName("com.bigfishgames.bfglib.bfgSettings");
			mPlayHavenRewardClass = Class.forName("com.playhaven.android.data.Reward");

            mBfgScreenReceiverClass = Class.forName("com.bigfishgames.bfglib.bfgScreenReceiver");
    	}
    	catch(ClassNotFoundException e) {
    		mActivity.reportException("Can't find BFG SDK class (missed bfgLib-*.jar?), but BFG activities found in AndroidManifest.xml", e);
    		return false;
    	}

		try {
            mBfgSettingsGetStringMethod = mBfgSettingsClass.getMethod("getString", new Class[]{String.class, String.class});
			mBfgPurchaseStartUsingServiceMethod = mBfgPurchaseClass.getMethod("startUsingService");
			mBfgPurchaseStopUsingServiceMethod = mBfgPurchaseClass.getMethod("stopUsingService");
			mBfgPurchaseResumeUsingServiceMethod = mBfgPurchaseClass.getMethod("resumeUsingService");
			mBfgPurchaseRestorePurchaseMethod = mBfgPurchaseClass.getMethod("restorePurchase");
			mBfgPurchaseProductInformationMethod = mBfgPurchaseClass.getMethod("productInformation", new Class[]{String.class});
			mBfgPurchaseAcquireProductInformationMethod = mBfgPurchaseClass.getMethod("acquireProductInformation", new Class[]{List.class});
			mBfgPurchaseBeginPurchaseMethod = mBfgPurchaseClass.getMethod("beginPurchase", new Class[]{String.class});
			mBfgPurchaseCompletePurchaseMethod = mBfgPurchaseClass.getMethod("completePurchase", new Class[]{String.class});
			mBfgPurchaseCleanupServiceMethod = mBfgPurchaseClass.getMethod("cleanupService");
			mBfgPurchaseIsPurchasedMethod = mBfgPurchaseClass.getMethod("isPurchased", new Class[]{String.class});
			mBfgPurchaseSharedInstanceMethod = mBfgPurchaseClass.getMethod("sharedInstance");
			mBfgPurchaseSetupServiceMethod = mBfgPurchaseClass.getMethod("setupService", new Class[]{Activity.class});
            mBfgPurchaseHandleActivityResultMethod = mBfgPurchaseClass.getMethod("handleActivityResult", new Class[]{Integer.TYPE, Integer.TYPE, Intent.class});
            mNSNotificationDefaultCenterMethod = mNSNotificationCenterClass.getMethod("defaultCenter");
            mNSNotificationRemoveObserverMethod = mNSNotificationCenterClass.getMethod("removeObserver", new Class[]{Object.class});
            mBfgRatingResetMethod = mBfgRatingClass.getMethod("reset");
            mBfgRatingMainMenuRateAppMethod = mBfgRatingClass.getMethod("mainMenuRateApp");
            mBfgUtilsDisplayAlertWithTitleMethod = mBfgUtilsClass.getMethod("displayAlertWithTitle", new Class[]{Activity.class, String.class, String.class});
            mBfgUtilsGetAppIdentifierMethod = mBfgUtilsClass.getMethod("getAppIdentifier");
            mBfgSplashSetNewsletterSentMethod = mBfgSplashClass.getMethod("setNewsletterSent", new Class[]{Boolean.TYPE});
            mBfgSplashDisplayNewsletterMethod = mBfgSplashClass.getMethod("displayNewsletter", new Class[]{Activity.class});
			mBfgSplashGetNewsletterSentMethod = mBfgSplashClass.getMethod("getNewsletterSent");
            mEngineBFGManagerNotificationApplicationResignedMethod = mEngineBFGManagerClass.getMethod("notification_application_resigned", new Class[]{mNSNotificationClass});
            mEngineBFGManagerStopAdsMethod = mEngineBFGManagerClass.getMethod("stopAds");
            mEngineBFGManagerStartAdsMethod = mEngineBFGManagerClass.getMethod("startAds", new Class[]{Integer.TYPE});
            mEngineBFGManagerActivityFinishedMethod = mEngineBFGManagerClass.getMethod("activityFinished", new Class[]{Activity.class});
            mEngineBFGManagerShowSupportMethod = mEngineBFGManagerClass.getMethod("showSupport");
            mEngineBFGManagerShowPrivacyMethod = mEngineBFGManagerClass.getMethod("showPrivacy");
            mEngineBFGManagerShowTermsMethod = mEngineBFGManagerClass.getMethod("showTerms");
            mEngineBFGManagerShowMoreGamesMethod = mEngineBFGManagerClass.getMethod("showMoreGames");
            mEngineBFGManagerResumeMethod = mEngineBFGManagerClass.getMethod("resume", new Class[]{Activity.class});
            mEngineBFGManagerStopMethod = mEngineBFGManagerClass.getMethod("stop", new Class[]{Activity.class});
            mEngineBFGManagerInitializeWithActivityMethod = mEngineBFGManagerClass.getMethod("initializeWithActivity", new Class[]{Activity.class, Bundle.class});
            mEngineBFGManagerSharedInstanceMethod = mEngineBFGManagerClass.getMethod("sharedInstance");
            mEngineBFGManagerActivityCreatedMethod = mEngineBFGManagerClass.getMethod("activityCreated", new Class[]{Activity.class});
            mEngineBFGManagerStartBrandingMethod = mEngineBFGManagerClass.getMethod("startBranding");
            mEngineBFGManagerPauseMethod = mEngineBFGManagerClass.getMethod("pause", new Class[]{Activity.class});
            mEngineBFGManagerDestroyMethod = mEngineBFGManagerClass.getMethod("destroy");
            mBfgGameReportingSharedInstanceMethod = mBfgGameReportingClass.getMethod("sharedInstance");
			mPlayHavenRewardGetTagMethod = mPlayHavenRewardClass.getMethod("getTag");
			// The receiver is created inside the method-lookup stage, so a failure to instantiate
			// it counts as a lookup failure.
			mBfgScreenReceiver = mBfgScreenReceiverClass.newInstance();
		}
    	catch (Exception e) {
    		mActivity.reportException("Can't find BFG SDK class methods (missed bfgLib-*.jar?), but BFG activities found in AndroidManifest.xml", e);
    		return false;
    	}

		try {
			// The static initializeWithActivity call takes the activity and its saved state and
			// comes before sharedInstance(), which supplies the manager for all later instance
			// calls.
			mEngineBFGManagerInitializeWithActivityMethod.invoke(null, mActivity, getBundle());
			mEngineBFGManager = mEngineBFGManagerSharedInstanceMethod.invoke(null);
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // The cast succeeds only if the SDK class extends BroadcastReceiver. Otherwise a
            // ClassCastException reaches the catch below and init() returns false.
            mActivity.registerReceiver((BroadcastReceiver)mBfgScreenReceiver, filter);
			mEngineBFGManagerActivityCreatedMethod.invoke(mEngineBFGManager, mActivity);

            // A failure here is only logged and leaves mBfgPurchase null. Invoking setupService on
            // a null target then throws NullPointerException, and init() returns false.
            try {
				mBfgPurchase = mBfgPurchaseSharedInstanceMethod.invoke(null);
			}
            catch (Exception ex) {
				Log.e(TAG, "BFGManager has not been initialized");
            }
            mBfgPurchaseSetupServiceMethod.invoke(mBfgPurchase, mActivity);
			mNSNotificationDefaultCenter = mNSNotificationDefaultCenterMethod.invoke(null);
			mBfgGameReporting = mBfgGameReportingSharedInstanceMethod.invoke(null);
			
			// Built only after the default center is known, because addNotificationObserver() goes
			// through it.
			mEngineBFGSdkNotificationCenter = new EngineBFGSdkNotificationCenter(mNSNotificationCenterClass, mNSNotificationDefaultCenter);
			
			// Each observer is named by a method on this object. The notification names come from
			// static String fields of the manager class.
			addNotificationObserver(this, "handleColdStart", getBfgManagerNotificationName("BFGPROMODASHBOARD_NOTIFICATION_COLDSTART"));
			addNotificationObserver(this, "handleWarmStart", getBfgManagerNotificationName("BFGPROMODASHBOARD_NOTIFICATION_WARMSTART"));
		}
		catch (Exception e1) {
			mActivity.reportException("Can't find BFG SDK methods (missed bfgLib-*.jar?), but BFG activities found in AndroidManifest.xml", e1);
			return false;
		}
		
    	return true;
	}
	
	/**
	 * Takes effect at the next startAds call, including runnables already posted by showAds(),
	 * because they read the field when they run.
	 */
	public void setAdsLayout(int pLayout)
	{
		mAdsLayout = pLayout;
	}

	public Bundle getBundle()
	{
		return mIcicle;
	}
	
	public boolean isShowAds()
	{
		return mShowAds;
	}
	
	/**
	 * Returns false on any failure. The unboxing of the result happens inside the try, so a null
	 * result also yields false.
	 */
	public boolean isPurchased(String productid) {
		boolean purchased = false;
		try {
			purchased = (Boolean) mBfgPurchaseIsPurchasedMethod.invoke(mBfgPurchase, productid);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return purchased;
	}

    /**
     * True only when the purchase service reports that it consumed the result. False if it did
     * not, or if the call failed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        try {
            handled = (Boolean)mBfgPurchaseHandleActivityResultMethod.invoke(mBfgPurchase, requestCode, resultCode, data);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return handled;
    }

	/**
	 * Stores the flag, then posts startAds or stopAds to the UI thread, so the SDK call happens
	 * after this method returns. Failures inside the runnable are reported through the activity
	 * and are not thrown to the caller.
	 */
	public void showAds(boolean needShow) throws Exception
	{
		mShowAds = needShow;
		if (!mShowAds)
		{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try {
						mEngineBFGManagerStopAdsMethod.invoke(mEngineBFGManager);
					}
					catch (Exception e1) {
						mActivity.reportException("EngineBFGSdk : showAds()", e1);
					}
				}
			});
		}
		else
		{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// mAdsLayout is read when the runnable runs, not when showAds() was
						// called.
						mEngineBFGManagerStartAdsMethod.invoke(mEngineBFGManager, mAdsLayout);
					}
					catch (Exception e1) {
						mActivity.reportException("EngineBFGSdk : startAds()", e1);
					}
				}
			});
		}
	}

    /**
     * Parse probe used by bfgLog(): "12" gives true, while "1.5" and "" give false.
     */
    private boolean isInteger(String source) {
        boolean rv = false;
        try {
            Integer.parseInt(source);
            rv = true;
        }
        catch (final Exception ignored) {}
        return rv;
    }

    private boolean isDouble(String source) {
        boolean rv = false;
        try {
            Double.parseDouble(source);
            rv = true;
        }
        catch (final Exception ignored) {}
        return rv;
    }

    /**
     * Accepts decimal forms such as "1.5" that isInteger() rejects.
     */
    private boolean isFloat(String source) {
        boolean rv = false;
        try {
            Float.parseFloat(source);
            rv = true;
        }
        catch (final Exception ex) {}
        return rv;
    }

    /**
     * Only the exact words true or false, in any case, pass: "TRUE" gives true, and "yes" or "1"
     * give false.
     */
    private boolean isBoolean(String source) {
        return "true".equalsIgnoreCase(source) || "false".equalsIgnoreCase(source);
    }

    /**
     * Returns the first method that getMethods() lists with this name and parameter count; that
     * order is not fixed, so same-count overloads are not told apart. A second pass runs only to
     * choose the error message: the name exists with another count, or it does not exist at all.
     */
    public Method getLogMethod(String name, int parameterCount) throws Exception {
        for (Method curMethod : mBfgGameReportingClass.getMethods()) {
            if (curMethod.getName().equals(name) && curMethod.getParameterTypes().length == parameterCount) {
                return curMethod;
            }
        }
		boolean methodFound = false;
		for (Method curMethod : mBfgGameReportingClass.getMethods()) {
			if (curMethod.getName().equals(name)) {
			    methodFound = true;
            }
        }
        if (methodFound) {
			throw new Exception("Wrong number of arguments in BFG Sdk log method " + name + ", expected " + parameterCount);
        }
        else {
            throw new Exception("Can't find BFG Sdk log method '" + name + "'");
        }
    }
    
    /**
     * The parameters object must be an ArrayList, or the cast fails. Its size selects the
     * reporting method, and each element is converted to fit that method's parameter type. For
     * example, ["42", "abc"] for (int, String) becomes Integer 42 and "abc".
     */
    public void bfgLog(String name, Object parameters) throws Exception {
    	ArrayList<String> params = (ArrayList<String>)parameters;
    	Method method = getLogMethod(name, params.size());
        Class<?>[] parameterTypes = method.getParameterTypes();
    	Object[] methodParams = new Object[params.size()];
    	for (int i = 0; i < params.size(); i++) {
    		Object param = params.get(i);
			Class<?> paramType = parameterTypes[i];
    		String stringValue = param.toString();
			// Compatible values are kept as-is. Otherwise the value's string form is tried as
			// integer, then boolean, then float, then double, so "true" becomes Boolean.TRUE and
			// "2.5" becomes Float 2.5.
			if (!isCompatible(param, paramType)) {
				if (isInteger(stringValue)) {
					param = Integer.parseInt(stringValue);
				} else if (isBoolean(stringValue)) {
					param = Boolean.parseBoolean(stringValue);
				} else if (isFloat(stringValue)) {
					param = Float.parseFloat(stringValue);
				} else if (isDouble(stringValue)) {
					param = Double.parseDouble(stringValue);
				} else if (!(param instanceof String)) {
					// A String that matched none of the parses is passed through unchanged. Any
					// other type whose text does not parse is rejected before the invoke.
					throw new Exception("Unknown type '" + param.getClass().getName() + "'");
				}
			}
    		methodParams[i] = param;
    	}
        // Exceptions from the invoke propagate to the caller. The log line is written only after a
        // successful call.
        method.invoke(mBfgGameReporting, methodParams);
    	Log.i(TAG + "::bfgLog(...) invoking method ", mBfgGameReportingClass.getName() + "." + method.getName());
    }
    
    /**
     * Reads a public static field of the manager class by name. It throws NoSuchFieldException if
     * the field is absent, and ClassCastException if the field is not a String.
     */
    public String getBfgManagerNotificationName(String name) throws Exception {
		return (String) mEngineBFGManagerClass.getField(name).get(null);
    }

	public String getBfgBrandingViewControllerString(String name) throws Exception {
		return (String) mBfgBrandingViewControllerClass.getField(name).get(null);
	}
    
    public String getBfgPurchaseNotificationName(String name) throws Exception {
		return (String) mBfgPurchaseClass.getField(name).get(null);
    }

	public String getBfgPlacementsNotificationName(String name) throws Exception {
		return (String) mBfgPlacementsClass.getField(name).get(null);
	}
	
	/**
	 * Unlike the name lookups above, this field is read as an Integer and unboxed to int.
	 */
	public int getBfgGameReportingNotificationName(String name) throws Exception {
		return (Integer)mBfgGameReportingClass.getField(name).get(null);
	}

    /**
     * Errors are reported and printed, never thrown. Before init() has created the notification
     * center wrapper, this call fails with a NullPointerException that is reported.
     */
    public void addNotificationObserver(Object pObject, String pName, String pObserve) {
		try{
			mEngineBFGSdkNotificationCenter.addObserver(pObject, pName, pObserve, null);
		}
		catch(Exception e) {
			mActivity.reportException("addNotificationObserver() exception:", e);
			e.printStackTrace();
		}
	} 
    
	/**
	 * Returns the reward's tag, or null if the call fails, for example when reward is not of the
	 * reward class or init() has not run.
	 */
	public String getTagFromPlayHavenReward(Object reward) {
		String tagObject = null;
		try {
			tagObject = (String) mPlayHavenRewardGetTagMethod.invoke(reward);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return tagObject;
	}

	/**
	 * Does its work only once. If already initialized, it returns true without doing anything. A
	 * failure to start the purchase service returns false with mInit still set, so the resume step
	 * is skipped, and a later call will not retry.
	 */
	public boolean onCreate() {
		boolean ok = true;

		if (!mInit) { 
			try {
				// Set before the SDK calls, so a repeated onCreate() does not redo them even after
				// a failure.
				mInit = true;
				
				if (mJActivityStarted)
				{
					if (!mBfgStarted) {
						try {
							mBfgPurchaseStartUsingServiceMethod.invoke(mBfgPurchase);
							mBfgStarted = true;
						}
						catch (Exception e1) {
							mActivity.reportException("EngineBFGSdk : startUsingService()", e1);
							return false;
						}
					}
				}
				// Resumes in the same order as onResume(): manager, then purchase service, then
				// ads if requested.
				if (!mPaused) {
					try {
						mEngineBFGManagerResumeMethod.invoke(mEngineBFGManager, mActivity);
						mBfgPurchaseResumeUsingServiceMethod.invoke(mBfgPurchase);
						if (mShowAds)
							mEngineBFGManagerStartAdsMethod.invoke(mEngineBFGManager, mAdsLayout);
					}
					catch (Exception e1) {
						mActivity.reportException("EngineBFGSdk : resumeUsingService()", e1);
						ok = false;
					}
				}
			} 
			catch (Exception e) {
				mActivity.reportException("Can't find BFG SDK methods (missed bfgLib-*.jar?), but BFG activities found in AndroidManifest.xml", e);
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Clears mPaused even before initialization, so a later onCreate() will resume the SDK.
	 */
	public void onResume() {
		mPaused = false;
		if (mInit) {
			try {
				mEngineBFGManagerResumeMethod.invoke(mEngineBFGManager, mActivity);
				mBfgPurchaseResumeUsingServiceMethod.invoke(mBfgPurchase);
				if (mShowAds) {
					mEngineBFGManagerStartAdsMethod.invoke(mEngineBFGManager, mAdsLayout);
				}
			} catch (Exception e) {
				mActivity.reportException("EngineBFGSdk : resumeUsingService(), startAds()", e);
			}
		}
	}

	/**
	 * Starts the purchase service on every start after initialization, without checking
	 * mBfgStarted.
	 */
	public void onStart() {
		if (mInit) {
            try {
                mBfgPurchaseStartUsingServiceMethod.invoke(mBfgPurchase);
                mBfgStarted = true;
            }
            catch (Exception e1) {
                mActivity.reportException("EngineBFGSdk : startUsingService()", e1);
            }
        }
	}

	public void onStop() {
		if (mInit) {
            try {
			    mEngineBFGManagerStopMethod.invoke(mEngineBFGManager, mActivity);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Only cleans up the purchase service. Unregistering and destroying the manager happen in
	 * done().
	 */
	public void onDestroy() {
        cleanupPurchaseService();
	}

	/**
	 * Sets mPaused before the mInit check. It stops ads first, then pauses the manager, then stops
	 * the purchase service, which is the reverse of the resume order.
	 */
	public void onPause() {
		mPaused = true;
		if (mInit) {
			try {
				if (mShowAds)
					mEngineBFGManagerStopAdsMethod.invoke(mEngineBFGManager);
				mEngineBFGManagerPauseMethod.invoke(mEngineBFGManager, mActivity);
				mBfgPurchaseStopUsingServiceMethod.invoke(mBfgPurchase);
			} catch (Exception e) {
				mActivity.reportException("EngineBFGSdk : stopAds(), pause(), stopUsingService()", e);
			}
		}
	}
    
	/**
	 * Called by name through the observer registered in init(). Branding starts on the UI thread,
	 * and a cold start that arrives before onCreate() is ignored.
	 */
	@UsedByNativeCode
	public void handleColdStart(Object aNotification)
	{ 
		if (mInit) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try {
						mEngineBFGManagerStartBrandingMethod.invoke(mEngineBFGManager);
					} catch (Exception e1) {
						mActivity.reportException("EngineBFGSdk : startBranding()", e1);
					}
				}
			});
			Log.d("AndroidActivity", "Cold Start");
		}
	}

	/**
	 * Only logs; no SDK call is made on a warm start.
	 */
	@UsedByNativeCode
	public void handleWarmStart(Object aNotification)
	{
		Log.d("AndroidActivity", "Warm Start");
	}
	
	/**
	 * Tear-down order: unregister the screen receiver, report the activity finished, remove
	 * pObject as an observer, optionally send a resigned notification, then destroy the manager.
	 * Any failure stops the remaining steps and is reported.
	 */
	public void done(Object pObject, boolean pForceSessionEnd) {
		if (mInit) {
			try {
                mActivity.unregisterReceiver((BroadcastReceiver)mBfgScreenReceiver);
				mEngineBFGManagerActivityFinishedMethod.invoke(mEngineBFGManager, mActivity);
				removeNotificationObserver(pObject);
				if (pForceSessionEnd) {
					// The notification passed in is built with its no-arg constructor, and it is
					// sent only when pForceSessionEnd is true.
					mEngineBFGManagerNotificationApplicationResignedMethod.invoke(mEngineBFGManager, mNSNotificationClass.getConstructor().newInstance());
				}
				mEngineBFGManagerDestroyMethod.invoke(mEngineBFGManager);
			} catch (Exception e) {
				mActivity.reportException("EngineBFGSdk : activityFinished(), destroy()", e);
			}
			Log.i(TAG, "BFGSdk done");
		}
	}
	
	/**
	 * Exceptions from the invoke propagate. A null result makes the unboxing throw
	 * NullPointerException.
	 */
	public boolean getNewsletterSent() throws Exception
	{
		return (Boolean) mBfgSplashGetNewsletterSentMethod.invoke(null);
	}
	
	/**
	 * Does nothing, and reports nothing, when EngineUtils.checkInternetConnection returns false.
	 */
	public void displayNewsletter() throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity))
			mBfgSplashDisplayNewsletterMethod.invoke(null, mActivity);
	}

	public void setNewsletterSent(boolean newValue) 
	{
		try {
			mBfgSplashSetNewsletterSentMethod.invoke(null, newValue);
		} catch (Exception e) {
			mActivity.reportException("EngineBFGSdk : setNewsletterSent()", e);
		}
	}

	public void displayAlertWithTitle(String title, String message)
	{
		try {
			mBfgUtilsDisplayAlertWithTitleMethod.invoke(null, mActivity, title, message);
		} catch (Exception e) {
			mActivity.reportException("EngineBFGSdk : displayAlertWithTitle()", e);
		}
	}
	
	/**
	 * No connectivity check is made here, unlike showTerms(), showPrivacy() and showSupport().
	 * Invoke failures propagate.
	 */
	public void showMoreGames() throws Exception
	{
		mEngineBFGManagerShowMoreGamesMethod.invoke(mEngineBFGManager);
	}
	
	public void mainMenuRateApp() throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity))
			mBfgRatingMainMenuRateAppMethod.invoke(null);
	}

	public void resetRating()
	{
		try {
			mBfgRatingResetMethod.invoke(null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Skipped before onCreate(). Failures are printed only.
	 */
	private void cleanupPurchaseService()
	{
		if (mInit) {
			try {
				mBfgPurchaseCleanupServiceMethod.invoke(mBfgPurchase);
			}
            catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The caller is not told whether completion succeeded; failures are printed only.
	 */
	public void completePurchase(String productId) {
		try {
			mBfgPurchaseCompletePurchaseMethod.invoke(mBfgPurchase, productId);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * False when the SDK declines the purchase or the call fails.
	 */
	public boolean beginPurchase(String productId) {
		boolean result = false;
		try {
			result = (Boolean) mBfgPurchaseBeginPurchaseMethod.invoke(mBfgPurchase, productId);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Acts only after onCreate(). It uses the raw default center, not
	 * mEngineBFGSdkNotificationCenter.
	 */
	public void removeNotificationObserver(Object pObject) {
		if (mInit) {
			try{
				mNSNotificationRemoveObserverMethod.invoke(mNSNotificationDefaultCenter, new Object[]{pObject});
			}
			catch(Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * getObject is looked up on the runtime class, so any notification type with a public no-arg
	 * getObject works. A null notification throws NullPointerException inside the try, and the
	 * method returns null.
	 */
	public Object getObjectFromNSNotification(Object notification) {
		Object obj = null;
		try {
			Method methodObject = notification.getClass().getMethod("getObject");
			obj = methodObject.invoke(notification);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * The cast is outside any try, so a non-String payload throws ClassCastException to the
	 * caller.
	 */
	public String getProductIdFromNSNotification(Object notification) {
		return (String) getObjectFromNSNotification(notification);
	}

	/**
	 * Null on failure. The cast is unchecked, so the entry types are checked only when they are
	 * used.
	 */
	public Hashtable<String, Object> getProductInformation(String productid) {
		Hashtable<String, Object> information = null;
		try {
			information = (Hashtable<String, Object>)mBfgPurchaseProductInformationMethod.invoke(mBfgPurchase, productid);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return information;
	}
	
    /**
     * False when the SDK returns false or the call fails.
     */
    public boolean acquireProductInformation(List<String> productids) {
    	boolean result = false;
    	try {
    		result = (Boolean) mBfgPurchaseAcquireProductInformationMethod.invoke(mBfgPurchase, productids);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }

	/**
	 * Opens the page only when EngineUtils.checkInternetConnection returns true. Invoke failures
	 * propagate.
	 */
	public void showTerms() throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity))
			mEngineBFGManagerShowTermsMethod.invoke(mEngineBFGManager);
	}

	public void showPrivacy() throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity))
			mEngineBFGManagerShowPrivacyMethod.invoke(mEngineBFGManager);
	}

	public void showSupport() throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity))
			mEngineBFGManagerShowSupportMethod.invoke(mEngineBFGManager);
	}

	/**
	 * Builds an ACTION_SEND chooser whose recipient array holds supportEmailDisplayName and whose
	 * body is converted from HTML, then starts it with request code 1001. With no matching app, it
	 * shows a toast instead of throwing. Without a connection, it does nothing.
	 */
	public void tellAFriend(String supportEmailSubject, String defaultSupportEmailBody, String supportEmailDisplayName) throws Exception
	{
		if (EngineUtils.checkInternetConnection(mActivity)) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {
				supportEmailDisplayName
			});
			i.putExtra(Intent.EXTRA_SUBJECT, supportEmailSubject);
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(defaultSupportEmailBody));
			i.setType("text/html");
			try {
				mActivity.startActivityForResult(Intent.createChooser(i, "Send mail..."), 1001);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(mActivity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Failures are printed only; the caller gets no result.
	 */
	public void restorePurchase()
	{
		try {
			mBfgPurchaseRestorePurchaseMethod.invoke(mBfgPurchase);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
