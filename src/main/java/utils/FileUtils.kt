/*
 * Small helpers: the projects folder under the app storage directory, and a toast built from a
 * string resource.
 */
package utils

import android.content.Context
import android.widget.Toast
import java.io.File

object FileUtils {
    /** Where the project files are kept. */
    fun projectsDirectory(context: Context) = File(com.pellania.imagestovideo.FileUtils.getAppStorageDir(context), "projects")

    fun showMessage(context: Context, message: Int, long: Boolean) {
        Toast.makeText(context, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
