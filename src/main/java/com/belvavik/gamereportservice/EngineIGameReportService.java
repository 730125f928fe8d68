/*
 * Abstract base that native code calls for game-service sign-in, achievements and the social UI.
 * Subclasses report sign-in outcomes back through loggedIn, loginFailed and loginCancelled. Each
 * of these posts to the GL thread and calls a native method with the handle given at construction.
 */
package com.belvavik.gamereportservice;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.application.EngineJNIActivity;

@UsedByNativeCode
abstract public class EngineIGameReportService {
    /**
     * Tab codes accepted by showUi; of these, the subclasses shown treat only
     * SOCIAL_TAB_ACHIEVEMENTS specially.
     */
    public static final int SOCIAL_TAB_DEFAULT = 0;
    public static final int SOCIAL_TAB_PROFILE = 1;
    public static final int SOCIAL_TAB_CHALLENGES = 2;
    public static final int SOCIAL_TAB_LEADERBOARDS = 3;
    public static final int SOCIAL_TAB_ACHIEVEMENTS = 4;
    public static final int SOCIAL_TAB_ADD_FRIENDS = 5;
    public static final int SOCIAL_TAB_SETTINGS = 6;
    
	private long mHandle;
	protected EngineJNIActivity mActivity;

    public EngineIGameReportService(EngineJNIActivity activity, long handle) {
    	mActivity = activity;
        mHandle = handle;
    }
	@UsedByNativeCode
	public abstract boolean isLoggedIn();
	@UsedByNativeCode
	public abstract void showUi(int tab);
	@UsedByNativeCode
	public abstract void login();
	@UsedByNativeCode
	public abstract void logout();
	@UsedByNativeCode
	public abstract void sendAchievement(String achievementId, int steps);
	@UsedByNativeCode
	public void done() {
		// Each runnable reads mHandle when it runs, not when it is queued, so a callback queued
		// before done but run after it passes handle 0.
		mHandle = 0;
	}
	protected void loggedIn(final String playerId, final String playerDisplayName, final String loginToken) {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onLoggedIn(mHandle, playerId, playerDisplayName, loginToken);
			}
		});
	}
	protected void loginFailed() {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onLoginFailed(mHandle);
			}
		});
	}
	protected void loginCancelled() {
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onLoginCancelled(mHandle);
			}
		});
	}
    
	private static native void onLoggedIn(long handle, String playerId, String playerDisplayName, String loginToken);
	private static native void onLoginFailed(long handle);
	private static native void onLoginCancelled(long handle);
}
