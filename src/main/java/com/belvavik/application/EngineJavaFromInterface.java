/*
 * Stands in for the engine's native side: most interface callbacks are empty, and only init and
 * run do work. init keeps the activity and GL thread, builds the square and asks the GL thread for
 * a configuration. run then loops on the GL thread, drawing a frame and swapping buffers each
 * pass. Each frame first creates or advances the video and then draws a green square under a
 * perspective projection. When the loop ends by an exception, the EGL surface and context are
 * released under the thread manager's lock.
 */
package com.belvavik.application;

import android.content.res.AssetManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class EngineJavaFromInterface implements EngineJavaCInterface
{
    private static final String TAG = "EngineJavaFromInterface";
    
    /**
     * Null until the first frame; onDrawFrame creates it there and uses it on every later frame.
     */
    private EngineJNIVideo  mVideo;
    private EngineJNIActivity mActivity;
    private EngineJNIGLThread  mGLThread;
    
    /**
     * Holds four corner vertices in a direct buffer that GL10 reads through glVertexPointer.
     */
    public class mySquare {

		private FloatBuffer vertexBuffer;  // buffer holding the vertices


			private float vertices[] = {
		        -1.0f, -1.0f,  0.0f,  // V1 - bottom left
		        -1.0f,  1.0f,  0.0f,  // V2 - top left
		         1.0f, -1.0f,  0.0f,  // V3 - bottom right
		         1.0f,  1.0f,  0.0f   // V4 - top right
		    };

	    // initialize vertex byte buffer for shape coordinates
	    public mySquare() {
	        // GL reads vertex memory outside the Java heap, so the buffer must be direct and in
	        // native byte order. Here 12 floats times 4 bytes gives 48 bytes.
	        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(
	                // (# of coordinate values * 4 bytes per float)
	                vertices.length * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        vertexBuffer = byteBuffer.asFloatBuffer();
	        vertexBuffer.put(vertices);
	        // After put the position is 12, so it is rewound to make glVertexPointer start at the
	        // first vertex.
	        vertexBuffer.position(0);
	    }

	    public void draw(GL10 gl) {
	    	
	    	 // The viewport is fixed at 500 by 500 whatever the surface size. vertices.length / 3
	    	 // gives 4 vertices, and a strip of 4 vertices gives two triangles that cover the
	    	 // square.
	    	 gl.glViewport(0, 0, 500, 500);

	        //enable vertex buffer
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        //set color
	        gl.glColor4f(0.0f, 1.0f, 0.0f, 0.5f);
	        //point to our vertex buffer
	        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

	        //Draw the vertices as triangle strip
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

	        //Disable the client state before leaving
	        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	    }
    }

    
    /**
     * Created in init, so getSquare returns null before init has run.
     */
    private mySquare mSquare;

    
    public mySquare getSquare () {
    	return mSquare;
    }

	@Override
    public void loadLibraries(){
    	
    }

	@Override
	public boolean init(EngineJNIActivity jniActivity, EngineJNIGLThread renderer, AssetManager assetManager, String zipPath, String zipFileNamesPrefix) {
		mActivity = jniActivity;
		mGLThread = renderer;
		
		// Must exist before run starts, because every frame calls getSquare().draw.
		mSquare = new mySquare();
		mGLThread.changeGLConfig(1, true, true, 0, 0);
		return true;
		
    }

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void done() {
		
	}

	@Override
	public void idle(boolean blockingMode) {
		
	}

	@Override
	public void setPause(boolean pause) {
		
	}

	@Override
	public void setActive(boolean active) {
		
	}

	@Override
	public void setInputEnabled(boolean enabled) {
		
	}

	@Override
	public void onNotificationReceived(int notificationType, String userData) {
		
	}

	@Override
	public void onPushNotificationDeviceTokenReceived(String token) {
		
	}

	@Override
	public void setCloseMessage() {
		
	}

	@Override
	public void queueKeyEvent(int key, int state, int unicodeChar) {
		
	}

	@Override
	public void queueMotionEvent(int action, float x, float y, float pressure,	int pointerId) {
		
	}

	public void queueFinishTextEdit(String text) {
		
	}

	@Override
	public void onOrientationChanged() {
		
	}

	@Override
	public void invalidateGraphicsDeviceObjects() {
		
	}

	/**
	 * The loop never breaks. The finally block runs only when an exception or error escapes a
	 * frame, and it stops the surface before the context while holding the manager lock.
	 */
	@Override
    public void run()
    {
		Log.d(TAG, "start processEvents() 1-st time");
		
		try
		{
			Log.d(TAG, "while(true)");	
		
			
	        while (true) 
			{
	            mGLThread.checkGLState();
	            onDrawFrame(mActivity.mGLView.getGl());
	            mActivity.mGLView.swapBuffers();
	       
	    	}
		}
		 finally { 
			 	synchronized(mGLThread.sGLThreadManager) {		        			
			 		mGLThread.stopEglSurfaceLocked();
			 		mGLThread.stopEglContextLocked();
			 	}	
	        }   
    }
     
	
	/**
	 * On the first call the video is only created and initialised, and nothing is rendered. Later
	 * calls update it and render it at 10,10 with a size of 200 by 200. Exceptions are printed and
	 * the frame goes on, and since mVideo stays non-null even when init throws, later frames still
	 * call update.
	 */
	private void onDrawFrame(GL10 gl) {
    
		// the video is created and initialised on the first frame, then updated and rendered on later frames
		if ( mVideo ==null ){
			 mVideo = mActivity.createVideo();
			   Log.d(TAG, "mGLThread.mVideo = mActivity.createVideo(); done ");
	
			
			   try {
				   Log.d(TAG, "mGLThread.mVideo.init(intro.mp4, 1.0f); start");
					
				    mVideo.init("intro.mp4", 1.0f);
				    Log.d(TAG, "mGLThread.mVideo.init(intro.mp4, 1.0f); done");	
				   
				} catch ( Exception e) {
					e.printStackTrace();
				}
		}else {
			   try {
				   mVideo.update();
				    mVideo.render(10, 10, 200, 200);
				   
				} catch ( Exception e) {
					e.printStackTrace();
				}	   
		}
		   
		gl.glClearColor(0.0f, 0.0f, 1.0f, 0.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// k is 256/145, about 1.766, so the near plane at distance 1 spans x from -1.766 to 1.766
		// and y from -1 to 1.
		float k = 256.0f / 145.0f;
		gl.glFrustumf(-k,  k,  -1.0f,  1.0f,  1.0f, 10.0f);
	
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// This moves the square from z 0 to z -2, between the near plane at 1 and the far plane at
		// 10. At depth 2 the visible half-height is 2, so the square's y range of ±1 fills half
		// the height.
		gl.glTranslatef(0.0f, 0.0f,  -2.0f);
	
		getSquare().draw(gl);
		
    } 

}
