/*
 * Keeps the segment files in one cache subfolder, and cleanUp empties it together with the saved
 * "ccf" preference.
 */
package com.pellania.imagestovideo

import android.content.Context
import prefs.AppPreferences
import java.io.File

/**
 * The render worker's temporary files: the video's segments, encoded apart and then joined.
 */
object TempStorage {
    fun getVideoFolder(context: Context): File {
        val folder = File(context.cacheDir, "video_segments")
        // mkdirs' result is ignored, so the folder is returned whether or not it now exists.
        folder.mkdirs()
        return folder
    }

    /** Drops the segments and the record of the finished ones ("ccf"). */
    fun cleanUp(context: Context) {
        // listFiles gives null when the folder is missing, and then nothing is deleted.
        getVideoFolder(context).listFiles()?.forEach { it.delete() }
        // commit writes synchronously, so the key is gone before the method returns.
        AppPreferences.get(context).edit().remove("ccf").commit()
    }
}
