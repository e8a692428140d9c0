/*
 * Thin forwarders that all end in the app's default preferences.
 */
package prefs

import android.content.Context
import com.pellania.imagestovideo.FileUtils

/**
 * The worker's preference helpers: FileUtils' on the app's preferences, and a string one.
 */
object Prefs {
    fun getBoolean(context: Context, key: String, default: Boolean) = FileUtils.getBooleanPref(context, key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) = FileUtils.putBooleanPref(context, key, value)

    /**
     * Takes value before key, unlike the call it forwards to.
     */
    fun putInt(context: Context, value: Int, key: String) = FileUtils.putIntPref(context, key, value)

    fun putString(context: Context, key: String, value: String?) {
        // commit writes to disk before it returns; a null value removes the key.
        AppPreferences.get(context).edit().putString(key, value).commit()
    }
}
