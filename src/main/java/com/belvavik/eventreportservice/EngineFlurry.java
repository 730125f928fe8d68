package com.belvavik.eventreportservice;

import java.util.HashMap;

import android.content.Intent;

import com.belvavik.application.EngineJNIActivity;
import com.flurry.android.FlurryAgent;

/**
 * Flurry analytics: a session for the api key runs while the activity is started.
 */
public class EngineFlurry extends EngineIEventReportService {
	private String mId;

	private EngineJNIActivity.ActivityResultDelegate mActivityResultDelegate = new EngineJNIActivity.ActivityResultDelegate() {
		@Override
		public void onResume() {
		}
		@Override
		public void onPause() {
		}
		@Override
		public void onActivityStart() {
			FlurryAgent.onStartSession(mActivity, mId);
		}
		@Override
		public void onActivityStop() {
			FlurryAgent.onEndSession(mActivity);
		}
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}
	};

	public EngineFlurry(EngineJNIActivity activity, String id) {
		super(activity);
		mId = id;
		activity.registerActivityResultDelegate(mActivityResultDelegate);
		// Created after onStart: no start callback will come, so the session starts now.
		if (activity.isStarted()) {
			FlurryAgent.onStartSession(activity, id);
		}
	}
	@Override
	public void logEvent(String eventName, HashMap<String, String> parameters) {
		FlurryAgent.logEvent(eventName, parameters);
	}
	@Override
	public void done() {
		// A started activity means a session is running.
		if (mActivity.isStarted()) {
			FlurryAgent.onEndSession(mActivity);
		}
		mActivity.unregisterActivityResultDelegate(mActivityResultDelegate);
	}
}
