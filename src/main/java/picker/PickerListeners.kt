/*
 * Two small adapters from the picker's callbacks to the fragment: one dispatches on kind to the
 * grid adapter, and the other maps a picker result onto the fragment's request codes.
 */
package picker

import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.pellania.fragments.ImagePickerFragment
import com.pellania.imagestovideo.MainActivity

/**
 * The picker's function objects: 0 selects or unselects the grid image at a position; 1 shows the
 * loaded images.
 */
class PickerListener(val fragment: ImagePickerFragment, val kind: Int) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        if (kind == 0) {
            // value must be an Int position here and a list of URIs otherwise; a wrong type throws
            // ClassCastException.
            fragment.adapter.toggle(value as Int)
        } else {
            val images = value as List<Uri>
            fragment.adapter.submit(images)
            // binding must still exist, or !! throws.
            fragment.binding!!.noImagesMessage.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
            (fragment.requireActivity() as MainActivity).hideProgress()
        }
    }
}

/**
 * Hands a picker app's result to the fragment's onActivityResult: 0 the gallery (request 10), 1
 * Google Photos (request 30).
 */
class PickResultCallback(val fragment: ImagePickerFragment, val kind: Int) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        // Any kind other than 0 reports as 30.
        fragment.onActivityResult(if (kind == 0) 10 else 30, result.resultCode, result.data)
    }
}
