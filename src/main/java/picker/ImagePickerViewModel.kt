/*
 * images must be set before loadImages, which fills it from a background thread; filter narrows
 * the query by file path.
 */
package picker

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import kotlin.concurrent.thread

/**
 * The device's images for the picker's grid.
 */
class ImagePickerViewModel(application: Application) : AndroidViewModel(application) {

    var images: MutableLiveData<List<Uri>>? = null
    /** Part of the path the images must hold; empty: all images. */
    var filter = ""

    /** Reads the images from MediaStore, newest first, and posts them to images. */
    fun loadImages() {
        // Read once before the thread starts, so the results go to the LiveData set at call time,
        // or nowhere when it is null.
        val liveData = images
        val selection = if (filter.isEmpty()) null else MediaStore.Images.Media.DATA + " LIKE ?"
        // A filter of "Camera" becomes %Camera%, which matches anywhere in the path.
        val selectionArgs = if (filter.isEmpty()) null else arrayOf("%$filter%")
        thread {
            val list = mutableListOf<Uri>()
            getApplication<Application>().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA),
                selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) list.add(Uri.fromFile(File(cursor.getString(0))))
            }
            // postValue hands the list to observers on the main thread; a null cursor posts an
            // empty list.
            liveData?.postValue(list)
        }
    }
}
