/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook;

public class GraphResponse {
    private final FacebookException mError;
    private final String mRawResponse;

    GraphResponse(FacebookException error, String rawResponse) {
        mError = error;
        mRawResponse = rawResponse;
    }

    public FacebookException getError() {
        return mError;
    }

    public String getRawResponse() {
        return mRawResponse;
    }
}
