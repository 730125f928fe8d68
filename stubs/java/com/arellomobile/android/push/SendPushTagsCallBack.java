/* Stand-in for the Pushwoosh SDK (not the real library). */
package com.arellomobile.android.push;

import java.util.Map;

public interface SendPushTagsCallBack
{
    void taskStarted();

    void onSentTagsSuccess(Map<String, String> tags);

    void onSentTagsError(Exception e);
}
