/*
 * Runs HTTP requests for native code through an AsyncHttpClient. sendRequest turns the header map
 * and body bytes into the client's types and chooses the client call by method name. The response
 * handler posts every message and runnable to the GL thread through the activity, so progress,
 * success and failure reach the static native methods on that thread. Each of those calls carries
 * the stored handle and the caller's request id. done only zeroes the handle; requests already in
 * flight still call back.
 */
package com.belvavik.application;

import android.os.Message;

import com.belvavik.annotation.UsedByNativeCode;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

@UsedByNativeCode
public class EngineJNIHTTP
{
	// Create a client to perform networking.
    private AsyncHttpClient client = new AsyncHttpClient();
    private EngineJNIActivity mActivity;
    /**
     * Native pointer passed back on every callback; read when each callback runs, so it is 0 after
     * done.
     */
    private long mHandle;

    public EngineJNIHTTP(EngineJNIActivity activity, long handle)
    {
    	mActivity = activity;
    	mHandle = handle;
        
    }

    private static native void onProgress( long handle, int requestId, int bytesWritten, int totalSize );

    /**
     * Pending requests are not cancelled; their callbacks run with a handle of 0.
     */
    @UsedByNativeCode
    public void done()
    {
        mHandle = 0L;
    }

    private static native void onSuccess( long handle, int requestId, int statusCode, ArrayList<String> headers, byte[] responseBody );
    private static native void onFailed( long handle, int requestId, String errorMessage );

    @UsedByNativeCode
    public void sendRequest( final int requestId, String url, HashMap<String, String> headersMap, byte[] bodyData, String method ) throws Exception
    {
        // Headers follow the HashMap's iteration order, which is unspecified.
        Header[] headers = new Header[headersMap.size()];
        int headerIndex = 0;
        for( String key : headersMap.keySet() )
        {
            headers[headerIndex] = new BasicHeader( key, headersMap.get( key ) );
            headerIndex++;
        }

        // The content type defaults to text/plain unless the map has an exact "Content-Type" key.
        // A differently cased key is still sent as a header but is not used here.
        String contentType = "text/plain";
        if( headersMap.containsKey("Content-Type") )
            contentType = headersMap.get("Content-Type");

        // The body bytes go into one entity, shared by the RequestParams override and the PUT
        // call.
        final ByteArrayEntity entity = new ByteArrayEntity( bodyData );
        entity.setContentType( contentType );

        // This RequestParams returns the prebuilt entity instead of building one from parameters.
        // Any client call that asks the params for an entity therefore gets the raw body.
        RequestParams params = new RequestParams()
        {
            private static final long serialVersionUID = 1L;

            public String toString() { return entity.toString(); }
            public HttpEntity getEntity( ResponseHandlerInterface progressHandler ) throws IOException { return entity; }
        };

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler()
        {
            // Overriding sendMessage and postRunnable moves handling off the client's threads, so
            // the native callbacks below run on the GL thread.
            @Override
            protected void sendMessage( final Message msg )
            {
                mActivity.runOnGLThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handleMessage( msg );
                    }
                } );
            }

            @Override
            protected void postRunnable( Runnable runnable )
            {
                mActivity.runOnGLThread( runnable );
            }

            @Override
            public void onProgress( int bytesWritten, int totalSize )
            {
                EngineJNIHTTP.onProgress( mHandle, requestId, bytesWritten, totalSize );
            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[] responseBody )
            {
                // Headers are flattened into alternating names and values; for example, two
                // headers give [name0, value0, name1, value1].
                ArrayList<String> headerList = new ArrayList<String>( headers.length * 2 );

                for( int i = 0; i < headers.length; ++i )
                {
                    headerList.add( headers[i].getName() );
                    headerList.add( headers[i].getValue() );
                }

                EngineJNIHTTP.onSuccess( mHandle, requestId, statusCode, headerList, responseBody );
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, byte[] responseBody, Throwable error )
            {
                // Only the throwable's message is forwarded, and it can be null; the status code
                // and body are dropped.
                EngineJNIHTTP.onFailed( mHandle, requestId, error.getMessage() );
            }

            // Requests for synchronous mode are ignored, so delivery always goes through the
            // overridden sendMessage.
            @Override
            public void setUseSynchronousMode( boolean sync )
            {
                // always async
            }

        };

        // Method names must match exactly, so "post" throws. PUT passes the entity itself rather
        // than the params, and an unknown name throws before anything is sent.
        if (method.equals( "POST" ))
        {
            client.post(mActivity, url, headers, params, contentType, handler);
        }
        else
        if (method.equals( "HEAD" ))
        {
            client.head(mActivity, url, headers, params, handler);
        }
        else
        if (method.equals( "GET" ))
        {
            client.get(mActivity, url, headers, params, handler);
        }
        else
        if (method.equals( "DELETE" ))
        {
            client.delete(mActivity, url, headers, params, handler);
        }
        else
        if (method.equals( "PUT" ))
        {
            client.put(mActivity, url, headers, entity, contentType, handler);
        }
        else
        {
            throw new Exception("Unknown http method '" + method + "'");
        }
    }
}
