package databinding

import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * The views of layout fr_image_picker.
 */
class ImagePickerBinding(
    val root: ConstraintLayout,
    val fabFromCamera: ImageButton,
    val fabFromGallery: ImageButton,
    val fabGooglePhotos: ImageButton,
    val fabOk: ImageButton,
    val grid: RecyclerView,
    val noImagesMessage: TextView
)
