/*
 * Picker helpers: the last camera path shared across the app, clearing a directory, and reading
 * the uris a picker returned.
 */
package utils

import android.content.Intent
import android.net.Uri
import java.io.File

/** Path of the last photo asked from the camera. */
var lastCameraPath = ""

/** Deletes the files in a directory. */
fun cleanDirectory(directory: File) {
    // listFiles is null for a missing path, so nothing happens then; only direct children are
    // removed.
    directory.listFiles()?.forEach { it.delete() }
}

/** The Uris of a picker's result: its clip data, else its data Uri. */
fun extractUris(intent: Intent): List<Uri> {
    val clipData = intent.clipData
    if (clipData != null) return (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
    return listOfNotNull(intent.data)
}
