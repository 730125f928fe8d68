/*
 * Drives Google Play Games sign-in and achievements through a GoogleApiClient built with the Plus
 * and Games APIs. login checks that Play Services is available and then connects. On connection,
 * onConnected reads the player's identity and reports it to native code through loggedIn; when a
 * web client ID is in the manifest, it first fetches an ID token on a worker thread. Connection
 * failures start a resolution activity, and its outcome returns to the delegate's onActivityResult
 * under RC_SIGN_IN. mWantToLogin lets onActivityStart reconnect after a stop, and mLoggedIn
 * records whether a session has been reported.
 */
package com.belvavik.gamereportservice;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belvavik.application.EngineJNIActivity;
import com.belvavik.application.EngineUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;

import java.io.IOException;

public class EngineGooglePlayGames extends EngineIGameReportService
	implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    private final String TAG = "EngineGooglePlayGames";
	
	/**
	 * Request codes for startActivityForResult; the delegate treats any result carrying one of
	 * these as its own.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 1950;
	private static final int RC_SIGN_IN = 1951;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 1952;
	
	private GoogleApiClient mGoogleApiClient;
	/**
	 * volatile, so a write on one thread is visible to reads on another, such as isLoggedIn
	 * reading mLoggedIn.
	 */
	private volatile boolean mWantToLogin;
	private boolean mAvailable;
    /**
     * True while a resolution or sign-in activity is open; it blocks a second resolution and keeps
     * onActivityStart from connecting underneath it.
     */
    private boolean mIntentInProgress = false;
    private volatile boolean mLoggedIn = false;
    private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {
    	@Override
        public void onResume() {
        }
    	@Override
        public void onPause() {
        }
    	@Override
        public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        	// Results with request codes not listed below are reported as not handled.
        	boolean handled = true;
        	if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST) {
        		// Only a cancelled error dialog shows a message; other results from that dialog
        		// are ignored, and no connect is retried here.
        		if (responseCode == Activity.RESULT_CANCELED) {
    	            Toast.makeText(mActivity,
	                    "Google Play Services must be installed.",
	                    Toast.LENGTH_SHORT).show();
                }
        	} else if (requestCode == REQUEST_ACHIEVEMENTS && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
        		// The achievements screen asked for a reconnect, so the session is dropped and
        		// native code receives loggedIn with all-null values, the same signal logout
        		// sends.
        		mGoogleApiClient.disconnect();
        		mLoggedIn = false;
        		mWantToLogin = false;
        		loggedIn(null, null, null);
        	} else if (requestCode == RC_SIGN_IN) {
                mIntentInProgress = false;
                switch (responseCode) {
	                case Activity.RESULT_OK:
	                	// Guarded so that a connect already under way from onActivityStart or
	                	// connect is not restarted.
	                	if (!mGoogleApiClient.isConnecting()) {
	                		mGoogleApiClient.connect();
		                }
	                    break;
	                case Activity.RESULT_CANCELED:
                		// Clearing the wish stops onActivityStart from reconnecting and reopening
                		// sign-in after the user cancels.
                		mWantToLogin = false;
                		loginCancelled();
                		break;
	                case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
	                case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
	                case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
	                case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
	                	// Result codes not listed here fall through and send nothing to native
	                	// code.
	                	loginFailed();
	                    break;
                }
            } else {
        		handled = false;
        	}
        	return handled;
        }
		@Override
		public void onActivityStart() {
            // Runs only after login and only while no resolution activity is open; availability is
            // checked again before connecting.
            if (mWantToLogin && !mIntentInProgress) {
                int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity.getApplicationContext());
                switch(result) {
			        case ConnectionResult.SUCCESS:
			            mAvailable = true;
			            connect();
			            break;
			        case ConnectionResult.SERVICE_MISSING:
			        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			        case ConnectionResult.SERVICE_DISABLED:
			        case ConnectionResult.SERVICE_INVALID:
			            // Result values not listed here leave mAvailable unchanged.
			            mAvailable = false;
			            break;
                }
            }
		}
		@Override
		public void onActivityStop() {
            // mWantToLogin stays set, so the next start connects again; onConnected then skips the
            // native callback if mLoggedIn is still true.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
		}    	
    };
    
    public EngineGooglePlayGames(EngineJNIActivity activity, long handle) {
        super(activity, handle);
        activity.registerActivityResultDelegate(mActivityResultDelegate);
        // setViewForPopups on the content view gives the Games API a view to anchor its popups
        // over the activity.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
    	    .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
    	    .addApi(Games.API).addScope(Games.SCOPE_GAMES)
    	    .addConnectionCallbacks(this)
    	    .addOnConnectionFailedListener(this)
            .setViewForPopups(mActivity.getWindow().getDecorView().findViewById(android.R.id.content))
    	    .build();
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
				// Other tab values do nothing; the achievements screen opens only with a
				// connected, logged-in session, and its result returns under REQUEST_ACHIEVEMENTS.
				if (tab == SOCIAL_TAB_ACHIEVEMENTS && mLoggedIn && mGoogleApiClient.isConnected()) {
					mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
				}
			}
		});
	}
	@Override
	public void sendAchievement(final String achievementID, final int steps) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAvailable) {
					if (mGoogleApiClient.isConnected()) {
						// steps acts as a code: above 0 sets the incremental step count, 0 sends
						// nothing, and below 0 unlocks. For example, steps = 5 sets 5 steps, while
						// steps = -1 unlocks the achievement outright.
						if (steps >= 0) {
							if (steps > 0) {
								Games.Achievements.setSteps(mGoogleApiClient, achievementID, steps);
							}
						} else {
							Games.Achievements.unlock(mGoogleApiClient, achievementID);
						}
					} else if (mLoggedIn) {
						// If the client dropped while still marked as logged in, this call only
						// starts reconnecting; this achievement is not sent.
						connect();
					}
				}
			}
		});
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        // Native code hears of the failure when a session was active; a failed first attempt goes
        // straight to resolution, and is reported only when that cannot start.
        if (mLoggedIn) {
            mLoggedIn = false;
            loginFailed();
        }
		// Only one resolution runs at a time; a first-attempt failure with no resolution sends
		// nothing to native code.
		if (!mIntentInProgress && result.hasResolution()) {
            try {
                mIntentInProgress = true;
                result.startResolutionForResult(mActivity, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // Resetting the flag lets a later failure try resolution again.
                mIntentInProgress = false;
                loginFailed();
            }
        }
	}
	@Override
	public void onConnected(Bundle connectionHint) {
		// Prevents a second onLoggedIn when the client reconnects, for example after
		// onActivityStop disconnected without clearing mLoggedIn.
		if (mLoggedIn) {
			Log.w(TAG, "Already logged in, not calling callback");
		} else {
			mLoggedIn = true;
			final String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
			final String playerId = Games.Players.getCurrentPlayerId(mGoogleApiClient);
			final String playerDisplayName = Games.Players.getCurrentPlayer(mGoogleApiClient).getDisplayName();
			
			// A token is requested only when the manifest has a web client ID; the scope is
			// audience:server:client_id: followed by that ID.
			String clientId = EngineUtils.getApplicationMetaDataStringOrNullIfNotFound(mActivity, "GMS_WEBAPP_CLIENT_ID");
			if (clientId == null) {
				Log.w(TAG, "'GMS_WEBAPP_CLIENT_ID' not found in AndroidManifest.xml, login token won't be available");
				loggedIn(playerId, playerDisplayName, null);
			} else {
				final String scopes = "audience:server:client_id:" + clientId;
				// GoogleAuthUtil.getToken blocks and must not run on the main thread, so a worker
				// thread fetches the token; on any of the caught errors the token stays null and
				// loggedIn is still sent.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String token = null;
						try {
							token = GoogleAuthUtil.getToken(mActivity.getApplicationContext(), accountName, scopes);
						} catch (UserRecoverableAuthException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (GoogleAuthException e) {
							e.printStackTrace();
						}
						loggedIn(playerId, playerDisplayName, token);
					}
				}).start();
			}
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
		// Only the flag is cleared; native code is not notified.
		mLoggedIn = false;
	}
	@Override
	public boolean isLoggedIn() {
		return mLoggedIn;
	}
	@Override
	public void login() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWantToLogin = true;
				
				int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity.getApplicationContext());

				// A recoverable error shows the Play Services dialog, whose result returns under
				// CONNECTION_FAILURE_RESOLUTION_REQUEST.
				if (result==ConnectionResult.SUCCESS){
					mAvailable = true;
					connect();
				} else if(GooglePlayServicesUtil.isUserRecoverableError(result)){
					GooglePlayServicesUtil.getErrorDialog(result, mActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST).show();
				} else{
					Toast.makeText(mActivity, "This device is not supported.", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	private void connect() {
		// Both checks keep repeated calls from login, onActivityStart and sendAchievement from
		// starting a second connection.
		if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
        }
	}
	@Override
	public void logout() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing the wish first keeps onActivityStart from connecting again; native code
				// always receives the all-null loggedIn, even when no session was connected.
				mWantToLogin = false;
				
				if (mGoogleApiClient.isConnected()) {
					mGoogleApiClient.disconnect();
	            }
				
				mLoggedIn = false;
				loggedIn(null, null, null);
			}
		});
	}
}
