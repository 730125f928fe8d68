/* Stand-in for the Pushwoosh SDK (not the real library): keeps the SDK settings in its own preferences. */
package com.arellomobile.android.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils
{
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("com.arellomobile.android.push", Context.MODE_PRIVATE);
    }

    private static void set(Context context, String key, String value)
    {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void setApplicationId(Context context, String value)
    {
        set(context, "application_id", value);
    }

    public static String getApplicationId(Context context)
    {
        return getPrefs(context).getString("application_id", null);
    }

    public static void setProjectId(Context context, String value)
    {
        set(context, "project_id", value);
    }

    public static String getProjectId(Context context)
    {
        return getPrefs(context).getString("project_id", null);
    }

    public static void setBaseUrl(Context context, String value)
    {
        set(context, "base_url", value);
    }
}
