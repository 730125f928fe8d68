/* Stand-in for the Facebook SDK (not the real library). */
package com.facebook;

public final class AccessToken {
    private String mToken;

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return mToken;
    }
}
