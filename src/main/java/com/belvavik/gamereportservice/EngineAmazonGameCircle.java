/*
 * Connects the engine's game-report interface to Amazon GameCircle, with only the achievements
 * feature requested. login marks the service as wanted and starts initialization on the UI thread
 * unless the activity is paused. After that, the lifecycle delegate initializes again on each
 * resume and releases the client on pause. mAgsCallback clears the in-progress flag and, on
 * success, stores the client that showUi, sendAchievement and isLoggedIn depend on. Until a client
 * has been delivered, those calls do nothing useful.
 */
package com.belvavik.gamereportservice;

import android.content.Intent;
import android.util.Log;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.RequestResponse;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.belvavik.application.EngineJNIActivity;

import java.util.EnumSet;

public class EngineAmazonGameCircle extends EngineIGameReportService {
	private final String TAG = "EngineGameCircle";
	AmazonGamesClient mAgsClient;
	/**
	 * Set once by login and never cleared; it gates onResume, so no initialization starts before
	 * login has been called.
	 */
	private boolean mInit;
	/**
	 * Stops a second initialize call while one is pending; both the ready and the not-ready
	 * callbacks clear it.
	 */
	private boolean mInitInProgress;
	private AmazonGamesCallback mAgsCallback = new AmazonGamesCallback() {
		@Override
		public void onServiceNotReady(AmazonGamesStatus status) {
			// mAgsClient is left as it was, so a client from an earlier successful start stays in
			// use.
			mInitInProgress = false;
			Log.i(TAG, "onServiceNotReady");
		}
		@Override
		public void onServiceReady(AmazonGamesClient amazonGamesClient) {
			mInitInProgress = false;
			mAgsClient = amazonGamesClient;
			Log.i(TAG, "onServiceReady");
			
		}
	};
	
	EnumSet<AmazonGamesFeature> mMyGameFeatures = EnumSet.of(
            AmazonGamesFeature.Achievements
    );
	
    /**
     * Registered with the activity in the constructor and removed in done; only onResume and
     * onPause do any work here.
     */
    private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {
        @Override
        public void onResume() {
        	if (mInit) {
        		if (mInitInProgress) {
        			Log.i(TAG, "init already in progress");
        		} else {
        			Log.i(TAG, "initializing from onResume...");
        			mInitInProgress = true;
        			// Initializing on every resume pairs with the release in onPause, so the
        			// client is set up again each time the activity returns to the foreground.
        			AmazonGamesClient.initialize(mActivity, mAgsCallback, mMyGameFeatures);
        		}
        	}
        }

        @Override
        public void onPause() {
        	// Release happens only after a client was delivered; the mAgsClient reference itself
        	// is not cleared here.
        	if (null != mAgsClient) {
	    		AmazonGamesClient.release();
	    		Log.i(TAG, "Releasing from onPause...");
        	}
        }
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}    	
		@Override
		public void onActivityStart() {
			
		}
		@Override
		public void onActivityStop() {
			
		}
    };
    
	public EngineAmazonGameCircle(EngineJNIActivity activity, long handle) {
		super(activity, handle);
		activity.registerActivityResultDelegate(mActivityResultDelegate);
	}
	@Override
	public void done() {
		super.done();
		mActivity.unregisterActivityResultDelegate(mActivityResultDelegate);
	}
	@Override
	public void showUi(final int tab) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != mAgsClient) {
					AGResponseHandle<RequestResponse> handle;
					Log.i(TAG, "GameCircle showUi...");
					// Only the achievements tab has its own overlay; every other tab value,
					// including the default, opens the general GameCircle screen.
					if (tab == SOCIAL_TAB_ACHIEVEMENTS) {
						handle = mAgsClient.getAchievementsClient().showAchievementsOverlay();
					} else {
						handle = mAgsClient.showGameCircle();
					}
			        // The callback only logs; native code receives no result from showUi.
			        handle.setCallback(new AGResponseCallback<RequestResponse>() {
			            @Override
			            public void onComplete(RequestResponse result) {
			                if (result.isError()) {
								Log.e(TAG, "GameCircle showUi failed");
			                    return;
			                }
							Log.i(TAG, "GameCircle showUi succeed");
			            }
			        });
				}
			}
		});
	}
	@Override
	public void sendAchievement(final String achievementId, final int steps) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null == mAgsClient) {
					Log.e(TAG, "agsClient isn't initialized, but achievement " + achievementId + " was tried to post already!");
					return;
				}
				Log.i(TAG, "Posting achievement " + achievementId);
				AchievementsClient acClient = mAgsClient.getAchievementsClient();
				// The steps argument is not used: each call reports 100.0 progress, so the
				// achievement is always posted as complete.
				AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievementId, 100.0f);
		        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {
		            @Override
		            public void onComplete(UpdateProgressResponse result) {
		                if (result.isError()) {
		                    Log.e(TAG, "Some error when we received callback from GameCircle::updateProgress(" + achievementId + ")");
		                    return;
		                }
		                Log.i(TAG, "Achievement " + achievementId + " posted successfully!");
		            }
		        });
			}
		});
	}
	@Override
	public boolean isLoggedIn() {
		// Both checks are required because onPause releases the library without clearing
		// mAgsClient, so the library's own initialized state decides.
		return (null != mAgsClient && AmazonGamesClient.isInitialized());
	}
	@Override
	public void login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (!mInit) {
            		mInit = true;
                	// When the activity is paused, only mInit is set; the next onResume sees it
                	// and performs the initialization.
                	if (mActivity.isPaused()) {
                		Log.i(TAG, "App is paused, not initialising now");
                	} else {
                		mInitInProgress = true;
                		Log.i(TAG, "initializing from constructor...");
                		AmazonGamesClient.initialize(mActivity, mAgsCallback, mMyGameFeatures);
                	}
            	}
            }
        });
	}
	@Override
	public void logout() {

	}
}
