/*
 * Returns the default SharedPreferences of the context's package, so every caller passing any of
 * the app's contexts shares one store.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences (the render worker's store): the default ones, which
 * FileUtils' and Prefs' helpers use too.
 */
public final class AppPreferences
{
    public static SharedPreferences get(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
