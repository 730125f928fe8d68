/*
 * Download service for expansion files that names EngineDownloaderReceiver as its alarm receiver
 * and builds its expansion policy reflectively from a class name in application meta-data.
 */
package com.belvavik.application;

import android.content.ComponentName;
import android.content.Context;

import com.google.android.vending.expansion.downloader.IExpansionPolicy;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.lang.reflect.Constructor;

/**
 * Expansion file download service; the expansion policy class is read from
 * the EXPANSION_POLICY application meta-data.
 */
public class EngineDownloaderService extends DownloaderService {
	@Override
	public String getAlarmReceiverClassName() {
		return EngineDownloaderReceiver.class.getName();
	}

	@Override
	public IExpansionPolicy getExpansionPolicy(Context context) {
		IExpansionPolicy example_policy = null;
		try {
			new ComponentName(this, getClass());
			String expansionPolicyName = EngineUtils
					.getApplicationMetaDataString(context, "EXPANSION_POLICY");
			// The class named by EXPANSION_POLICY must implement IExpansionPolicy and have a
			// public constructor taking a Context; any failure, including a missing entry, is
			// printed and null is returned.
			Class<?> example_policy_class = Class.forName(expansionPolicyName);
			Constructor<?> constructor = example_policy_class.getConstructor(Context.class);
			example_policy = (IExpansionPolicy) constructor.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return example_policy;
	}
}
