/*
 * A suspend routine that reads the image sizes off the main thread, then updates the activity's
 * list and layout and closes the picker.
 */
package picker

import android.net.Uri
import com.pellania.fragments.ImagePickerFragment
import com.pellania.imagestovideo.ImageSizeReader
import com.pellania.imagestovideo.MainActivity
import com.pellania.imagestovideo.Segment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adds the images to the end of the project's images, with their sizes read, and leaves the picker.
 */
suspend fun addPickedImagesRoutine(fragment: ImagePickerFragment, uris: MutableList<Uri>) {
    val activity = fragment.requireActivity() as MainActivity
    val reader = ImageSizeReader(activity)
    // withContext returns to the caller's dispatcher, so the activity calls below run where the
    // routine started; map keeps the URI order.
    val segments = withContext(Dispatchers.IO) {
        uris.map { uri -> Segment(uri.toString(), MainActivity.secondsPerThumb).also { reader.loadImageSize(it) } }
    }
    activity.thumbs.addAll(segments)
    activity.syncThumbs()
    activity.recalcLayout()
    fragment.closeCameraScreen()
}
