/*
 * A SurfaceView for video that takes its measured size from its EngineJNIVideo once both display
 * dimensions are known. While either dimension is -1, it falls back to normal measuring.
 */
package com.belvavik.application;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

public class EngineVideoView extends SurfaceView
{	
	private static String TAG = "EngineVideoView";
	private EngineJNIVideo mVideo;

	public EngineVideoView(EngineJNIVideo video, Context context)
	{
		super(context);
		mVideo = video;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The video layout is refreshed before its size is read, so the measured size reflects the
		// latest layout.
		if(mVideo.getVideoDisplayWidth() != -1 && mVideo.getVideoDisplayHeight() != -1)
		{
			mVideo.updateVideoLayout();
			setMeasuredDimension(mVideo.getVideoDisplayWidth(), mVideo.getVideoDisplayHeight());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
}
