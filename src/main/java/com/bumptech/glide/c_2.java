package com.bumptech.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences (the render worker's store; not a Glide class): the default ones, which
 * FileUtils' and Prefs' helpers use too.
 */
public final class c_2
{
    public static SharedPreferences r(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
