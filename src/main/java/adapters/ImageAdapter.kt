/*
 * Shows the given image URIs as fixed-height, center-cropped tiles and keeps the selection as a
 * list in toggle order. The fragment sets onItemClick, which receives the tapped position. submit
 * swaps the images and rebinds everything. Binding reads the selection to paint each tile's frame.
 */
package adapters

import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pellania.fragments.ImagePickerFragment
import com.pellania.imagestovideo.R

/**
 * The picker's grid of device images; a tap selects or unselects one, and the selection keeps the
 * order of the taps.
 */
class ImageAdapter(val fragment: ImagePickerFragment) : RecyclerView.Adapter<ImageAdapter.ImageHolder>() {

    /**
     * It does nothing by default, so taps before the fragment sets it are ignored.
     */
    var onItemClick: (Int) -> Unit = {}
    var images: List<Uri> = emptyList()
    /**
     * Order follows the toggles: toggling A, then B, gives [A, B], and toggling A again leaves
     * [B].
     */
    val selected = mutableListOf<Uri>()

    class ImageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    fun submit(list: List<Uri>) {
        images = list
        // Keeps the remaining selection in its tap order but drops URIs missing from the new list,
        // so the selection names only shown images.
        selected.retainAll(list)
        notifyDataSetChanged()
    }

    fun toggle(position: Int) {
        val uri = images[position]
        // remove returns false when the URI wasn't selected, so this one call both unselects and
        // selects.
        if (!selected.remove(uri)) selected.add(uri)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val image = ImageView(parent.context)
        image.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent.resources.getDimensionPixelSize(R.dimen.picker_image_height)
        )
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        val frame = parent.resources.getDimensionPixelSize(R.dimen.picker_selection_frame)
        // The padding leaves a band around the picture where the background colour set when
        // binding shows as the frame.
        image.setPadding(frame, frame, frame, frame)
        val holder = ImageHolder(image)
        // The position is read when the tap happens, not at creation, because the holder is reused
        // for other positions.
        image.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
        return holder
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        val uri = images[position]
        // A selected image shows a coloured frame
        holder.image.setBackgroundColor(if (uri in selected) fragment.resources.getColor(R.color.picker_selected, null) else Color.TRANSPARENT)
        Glide.with(fragment).load(uri).into(holder.image)
    }

    override fun getItemCount() = images.size
}
