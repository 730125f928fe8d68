/* Stand-in for the Amazon GameCircle SDK (not the real library): the service comes up but nobody
 * is signed in, so every request is answered with an error on the main looper. */
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;

import java.util.EnumSet;

public class AmazonGamesClient {
	private static AmazonGamesClient sClient;

	/** The answer to every request: no player is signed in. */
	private static final UpdateProgressResponse NOT_SIGNED_IN = new UpdateProgressResponse() {
		@Override
		public boolean isError() {
			return true;
		}
	};

	private final AchievementsClient mAchievementsClient = new AchievementsClient() {
		@Override
		public AGResponseHandle<RequestResponse> showAchievementsOverlay() {
			return notSignedIn();
		}

		@Override
		public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete) {
			return notSignedIn();
		}
	};

	private AmazonGamesClient() {
	}

	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		final AmazonGamesClient client = sClient = new AmazonGamesClient();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onServiceReady(client);
			}
		});
	}

	public static void release() {
		sClient = null;
	}

	public static boolean isInitialized() {
		return sClient != null;
	}

	public AchievementsClient getAchievementsClient() {
		return mAchievementsClient;
	}

	public AGResponseHandle<RequestResponse> showGameCircle() {
		return notSignedIn();
	}

	/** Nobody signs in here, so the page closes with an error. */
	public AGResponseHandle<RequestResponse> showSignInPage() {
		return notSignedIn();
	}

	@SuppressWarnings("unchecked")
	private static <T extends RequestResponse> AGResponseHandle<T> notSignedIn() {
		return new AGResponseHandle<T>((T) NOT_SIGNED_IN);
	}
}
