package com.belvavik.eventreportservice;

import java.util.HashMap;

import com.belvavik.annotation.UsedByNativeCode;
import com.belvavik.application.EngineJNIActivity;

/**
 * Bridge to native code: the engine reports analytics events through it and calls done() when it
 * drops the service.
 */
@UsedByNativeCode
abstract public class EngineIEventReportService {
	protected EngineJNIActivity mActivity;

	public EngineIEventReportService(EngineJNIActivity activity) {
		mActivity = activity;
	}
	@UsedByNativeCode
	public abstract void logEvent(String eventName, HashMap<String, String> parameters);
	@UsedByNativeCode
	public abstract void done();
}
