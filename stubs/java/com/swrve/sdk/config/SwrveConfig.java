/* Stand-in for the Swrve SDK (not the real library): keeps the push sender id and the user id. */
package com.swrve.sdk.config;

public class SwrveConfig {
    private String mSenderId;
    private String mUserId;

    public static SwrveConfig withPush(String senderId) {
        SwrveConfig config = new SwrveConfig();
        config.mSenderId = senderId;
        return config;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
